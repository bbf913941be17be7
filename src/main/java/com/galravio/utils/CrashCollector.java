/*
 * A singleton that, once init runs, handles every uncaught exception in the process. It writes a
 * report, starts CollapseActvcity in a new task from the application context, and then kills the
 * process. Failures while reporting or launching are only logged, so the process is killed either
 * way.
 */
package com.galravio.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.activity.home.CollapseActvcity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 异常捕获器：未捕获异常写入 <外部存储>/<包名>/crash/ 下的日志文件(SendMail.sendException 读取并清空该目录)，
 * 然后打开崩溃页面并结束进程
 */
public class CrashCollector implements Thread.UncaughtExceptionHandler {
	private final String TAG = getClass().getSimpleName();
	private static CrashCollector instance;
	private Context context;

	private CrashCollector() {
	}

	public static synchronized CrashCollector getInstance() {
		if (instance == null) {
			instance = new CrashCollector();
		}
		return instance;
	}

	/**
	 * 注册为默认的未捕获异常处理器
	 */
	public void init(Context context) {
		// The application context keeps the handler from holding an activity; before init, context
		// is null and a crash skips straight to the kill.
		this.context = context.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveReport(ex);
			Intent intent = new Intent(context, CollapseActvcity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Throwable e) {
			LogSwitch.e(TAG, "uncaughtException", "Throwable", e);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * One file per crash, named by its time; nothing is written when storage is not mounted.
	 */
	private void saveReport(Throwable ex) throws Exception {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		Date now = new Date();
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// The time and device fields use the default locale, with the app version and the full
		// stack trace last.
		String report = "时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now) + "\n"
				+ "手机品牌:" + Build.BRAND + "\n"
				+ "手机型号:" + Build.MODEL + "\n"
				+ "制造商:" + Build.MANUFACTURER + "\n"
				+ "系统版本:" + Build.VERSION.RELEASE + " (SDK:" + Build.VERSION.SDK_INT + ")\n"
				+ "软件版本:" + new Tools().getSoftVersion(context) + "\n"
				+ "异常:\n" + trace;
		// Must be the folder SendMail.getCrashFile reads and clears.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/"
				+ context.getPackageName() + "/crash/");
		// If mkdirs fails, the FileOutputStream below throws, and uncaughtException logs it.
		dir.mkdirs();
		// The file name has the pattern crash-yyyyMMdd-HHmmss-N.log, where N is epoch milliseconds
		// modulo 1000 (0 to 999, not zero-padded); Locale.US keeps the digits ASCII.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)
				+ "-" + now.getTime() % 1000 + ".log";
		FileOutputStream fos = new FileOutputStream(new File(dir, name));
		try {
			fos.write(report.getBytes("UTF-8"));
		} finally {
			// The stream is closed even when the write throws.
			fos.close();
		}
	}
}
