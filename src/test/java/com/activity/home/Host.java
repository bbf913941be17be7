package com.activity.home;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.galravio.data.DataProvider;
import com.galravio.service.DataService;
import com.galravio.service.DetailService;
import com.galravio.service.LoginService;
import com.galravio.service.VehicleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the device's part for the tests: external storage mounted, the manifest's provider created
 * at start, and each of the app's services created when a screen binds it.
 */
public class Host {

	public static void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(DataProvider.class, "com.galravio.vmparty");
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> type : new Class[] { LoginService.class, VehicleService.class,
				DataService.class, DetailService.class }) {
			Intent intent = new Intent(app, type);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), Robolectric.buildService(type, intent).create().get().onBind(intent));
		}
	}
}
