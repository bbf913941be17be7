/*
 * Runs a signature check when the application starts. Only when UserKey.isDeveloping is false does
 * it set the LogSwitch level to 0 and register the crash collector with the application context.
 */
package com.galravio.application;

import android.app.Application;
import android.content.Context;

import com.galravio.data.UserKey;
import com.galravio.utils.CrashCollector;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.VerifySign;

/**
 * 程序级别监听（Application）
 */
public class DiyApplication extends Application
{
	// 当前应用程序信息
	private final String TAG = getClass().getSimpleName();
	private Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
		new VerifySign(context).isRight();

		// UserKey sets isDeveloping to true by default, so this branch runs only when something
		// sets the flag to false first.
		if (UserKey.isDeveloping == false)
		{
			// 关闭log打印
			LogSwitch.log = 0;
			// 异常捕获器
			CrashCollector crashHandler = CrashCollector.getInstance();
			// 初始化注册
			crashHandler.init(context);

			LogSwitch.i(TAG, "onCreate", "让我们荡起双桨~");
		}
	}

	/** 程序资源位于低级别 */
	@Override
	public void onLowMemory()
	{
		// Logs an error and then passes the event on to the framework.
		LogSwitch.e(TAG, "onLowMemory", "---运存不足,程序自动退出");
		super.onLowMemory();
	}
}
