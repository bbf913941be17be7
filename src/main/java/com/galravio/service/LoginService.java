/*
 * Validates the stored account against an HTTP endpoint and repeats the check on a fixed schedule.
 * setRespondListener keeps the listener and a JSON string holding web, account and pwd. It then
 * calls getVehicleCycle, which schedules message 0 every delayedSend seconds. Any message makes
 * the handler call getLogin, which builds the validate URL and sends it through HttpRequest. A
 * successful reply is stored in UserKey.JsonUser for the other services and reported as
 * "loginSuccess". The schedule runs until onDestroy stops it.
 */
package com.galravio.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galravio.data.UserKey;
import com.galravio.interfas.HttpResult;
import com.galravio.interfas.LoginResult;
import com.galravio.net.HttpRequest;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.ToastUtil;

import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 登陆验证 
 */
public class LoginService extends Service {
	private LoginResult loginResult;
	private Context context;
	private ScheduledExecutorService scheduledThreadPool;
	/**
	 * Seconds, not milliseconds: the first check runs 1 s after scheduling and later ones 30 s
	 * after each previous run ends.
	 */
	private int delayedSend = 30;
	private String content;
	private JSONObject jsonObject;

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/** 返回当前service的结果 **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	/***
	 * 设置循环发送 30秒一次
	 */
	private void getVehicleCycle() {
		if (scheduledThreadPool == null) {
			scheduledThreadPool = Executors.newScheduledThreadPool(5);
		} else {
			// Shutting down and replacing the pool means a repeated setRespondListener call keeps
			// one schedule instead of stacking two.
			scheduledThreadPool.shutdown();
			scheduledThreadPool = Executors.newScheduledThreadPool(5);
		}
		scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}

		}, 1, delayedSend, TimeUnit.SECONDS);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			getLogin();
		};
	};

	private void getLogin() {
		try {
			jsonObject = new JSONObject(content);
			String address = jsonObject.optString("web");
			// Encoding keeps reserved characters out of the query; for example, an account "a b&c"
			// becomes "a+b%26c".
			String transcodingname = URLEncoder.encode(jsonObject.optString("account"));
			String transcodingpwd = URLEncoder.encode(jsonObject.optString("pwd"));
			
			// web must already end with its path separator, since "validate?" is appended with
			// nothing between.
			address += "validate?";
			address += "user=" + transcodingname;
			address += "&psw=" + transcodingpwd;
			HttpRequest httpRequest = new HttpRequest(context);
			httpRequest.doSend(address, httpResult);
		} catch (Exception e) {
		}

	}

	HttpResult httpResult = new HttpResult() {

		@Override
		public void result(int which, String content) {
			switch (which) {
			case HttpRequest.HTTP_DONE:
				if (getLoginResult(content)) {//如果服务器验证成功
					if (loginResult != null)
						loginResult.result("loginSuccess");
				}
				
				break;
			default:
				ToastUtil.show(context, "网络连接失败");
				break;
			}

		}
	};

	public class LoginBinder extends Binder {
		public LoginService getService() {
			return LoginService.this;
		}
	}

	private LoginBinder binder = new LoginBinder();

	/***
	 * 停止计时器
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (scheduledThreadPool != null)
			scheduledThreadPool.shutdownNow();
		LogSwitch.d("TAG", "---onDestroy", "--->LoginService");
	}

	/**
	 * 解析登录验证后的数据
	 * 
	 * @param content
	 *            服务器返回的数据
	 * @return 返回解析后的结果 true 解析成功  false解析失败
	 */
	private boolean getLoginResult(String content) {
		boolean isSuccess = true;
		JSONObject result;
		try {
			result = new JSONObject(content);

			// Any reply carrying ErrorCode counts as failure and shows its Detail text. Every
			// other object that parses becomes the session user, including one without Token or
			// Uid.
			if (result.has("ErrorCode")) {
				isSuccess = false;
				ToastUtil.show(context, result.optString("Detail"));
			}else{
				UserKey.JsonUser = result;
			}
		} catch (Exception e) {
			isSuccess = false;
			LogSwitch.e("TAG", "getLoginResult", e);
		}
		return isSuccess;
	}

	public void setRespondListener(LoginResult loginResult, String content) {
		this.loginResult = loginResult;
		this.content = content;
		// 调用登陆验证
		getVehicleCycle();
	}
}
