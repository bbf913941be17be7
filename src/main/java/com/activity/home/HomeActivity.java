/*
 * Startup screen. After a check from VerifySign, it deletes one stored position, reads the saved
 * User rows, and shows the last row's loadimg file from external storage as the splash image,
 * falling back to a bundled drawable. If that row's state is "yes", it opens MonitorActivity at
 * once with the row as loginData. Otherwise a delayed runnable sends Key_Done to the handler,
 * which opens LoginActivity with all rows. When the check fails, it shows a warning text and a
 * DrawHorse view, and it never navigates away.
 */
package com.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.data.QueryData;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.VerifySign;
import com.galravio.vmparty.R;
import com.galravio.widget.DrawHorse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动页
 */
public class HomeActivity extends Activity {

	private final Context context;
	private ImageView ivLoading;
	private TextView tvRemind;
	private LinearLayout layoutHorse;
	private final String TAG;
	/**
	 * Delay in milliseconds before runnable sends Key_Done and the handler moves on to
	 * LoginActivity.
	 */
	private final int Sleep_Loading = 1000;

	List<String> users;
	private JSONArray arrayUser;
	JSONObject jsonObject;

	public HomeActivity() {
		TAG = getClass().getSimpleName();
		context = this;
	}

	private boolean isGenuine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogSwitch.d(TAG, "onCreate", null);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initWidget();

		isGenuine = new VerifySign(context).isRight();
		if (isGenuine) {
			Drawable drawable = null;
			try {
				new QueryData(context).deletePosition("User", "LastPostion");
				users = new QueryData(context).select("User");
				if (users.size() > 0 && users != null) {
					// The last row drives both the splash image and the auto-login decision below.
					arrayUser = new JSONArray(users);

					String content = arrayUser.get(users.size() - 1)
							.toString();
					jsonObject = new JSONObject(content);
					String urlLoad = jsonObject.optString("loadimg");
					// Keeps only the text after the last '/'; "a/b/c.png" gives "c.png", and a
					// value with no '/' is kept whole because lastIndexOf returns -1.
					urlLoad = urlLoad.substring(urlLoad.lastIndexOf("/") + 1,
							urlLoad.length());

					String sdState = Environment.getExternalStorageState();
					if (sdState.equals(Environment.MEDIA_MOUNTED)) {
						String sdPath = Environment.getExternalStorageDirectory()
								.toString();
						sdPath = sdPath + "/" + context.getPackageName() + "/"
								+ "apk" + "/";
						drawable = BitmapDrawable.createFromPath(sdPath + urlLoad);
					}
				}
			} catch (Exception e) {
				// Any failure here leaves the default image; if it happens before jsonObject is
				// set, auto-login is skipped too.
				LogSwitch.e(TAG, "onCreate", "Exception", e);
			}

			if (drawable == null) {
				ivLoading.setImageResource(R.drawable.bg_advert);
			} else {
				ivLoading.setImageDrawable(drawable);
			}

			if (jsonObject != null && jsonObject.optString("state").equals("yes")) {
				Intent intent = new Intent();
				intent.putExtra("loginData", jsonObject.toString());
				intent.setClass(this, MonitorActivity.class);
				startActivity(intent);
				finish();
			} else {
				// Shows the splash for Sleep_Loading ms before runnable sends Key_Done.
				handler.postDelayed(runnable, Sleep_Loading);
			}
		} else {
			String remind = "健康生活,拒绝盗版\n该程序已被他人非法改装\n";
			remind = remind + "QQ:000000000";
			tvRemind.setText(remind); // 显示提示文本

			layoutHorse = (LinearLayout) findViewById(R.id.activity_home_layout_horse);
			layoutHorse.setLayoutParams(new LinearLayout.LayoutParams(410, 650));
			layoutHorse.addView(new DrawHorse(context));
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable keeps LoginActivity from being started after this activity
		// is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		LogSwitch.d(TAG, "onResume", null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogSwitch.d(TAG, "onPause", null);
		super.onPause();
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		layoutHorse = (LinearLayout) findViewById(R.id.activity_home_layout_horse);
		tvRemind = (TextView) findViewById(R.id.activity_home_textview_remind);
		ivLoading = (ImageView) findViewById(R.id.activity_home_imageview_loading);
	}

	/**
	 * 消息类型
	 */
	private final int Key_Done = 0x00;
	private final int Key_Monitor = 0x01;

	/**
	 * 页面跳转
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Key_Done:
				Intent intent = new Intent(context, LoginActivity.class);
				// arrayUser is null when no rows were read or parsing failed first; LoginActivity
				// then gets no "intent" extra.
				if (null != arrayUser) {
					intent.putExtra("intent", arrayUser.toString());
				}
				startActivity(intent);
				finish();
				break;

			case Key_Monitor:
				Intent intent2 = new Intent(context, MonitorActivity.class);
				intent2.putExtra("loginData", jsonObject.toString());
				startActivity(intent2);
				finish();
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(Key_Done);
		}
	};
}
