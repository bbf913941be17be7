/*
 * Loads vehicle groups and a paged vehicle list over HTTP for the session in UserKey.JsonUser.
 * setRespondListener stores both listeners and posts messages 0 and 1, so the handler calls
 * getEmuArray and then getVehiclesArray(0). Group data is parsed once and passed to EmuResult.
 * Vehicle pages are requested with an increasing index and merged by addToVehicleArray. The full
 * array reaches VehicleResult when the server answers with an object containing IsOver.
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
import com.galravio.interfas.EmuResult;
import com.galravio.interfas.HttpResult;
import com.galravio.interfas.VehicleResult;
import com.galravio.net.HttpRequest;
import com.galravio.utils.LogSwitch;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆列表 
 */
public class VehicleService extends Service {
	private JSONArray arrayEmus;
	private JSONArray arrayVehicles;
	private VehicleResult vehicleResult;
	private EmuResult emuResult;
	private Context context;
	private ScheduledExecutorService scheduledThreadPool;

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				getEmuArray();
			else if (msg.what == 1)
				getVehiclesArray(0);
		};
	};

	/** 获取车组信息 **/
	private void getEmuArray() {
		String addressGroup = UserKey.AddressLoginServer;
		JSONObject objectUser = UserKey.JsonUser;
		try {
			addressGroup += "VehGroup?token=" + objectUser.getString("Token");
			addressGroup += "&uid=" + objectUser.getString("Uid");
			// A random r value makes each request URL different.
			addressGroup += "&r=" + Math.random();
		} catch (Exception e) {
			LogSwitch.e("TAG", "getVehicle", "Exception", e);
			return;
		}

		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.doSend(addressGroup, new HttpResult() {

			@Override
			public void result(int which, String content) {

				switch (which) {
				case HttpRequest.HTTP_DONE:
					try {
						arrayEmus = new JSONArray(content);
						if (emuResult != null)
							emuResult.content(0, arrayEmus);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}

		});
	}

	/** 获取车辆信息 **/
	private void getVehiclesArray(final int index) {

		// Only the first page starts a fresh array; later pages keep adding to it.
		if (index == 0)
			arrayVehicles = new JSONArray();
		String addressGroup = UserKey.AddressLoginServer;
		JSONObject objectUser = UserKey.JsonUser;
		try {
			addressGroup += "Vehicle?token=" + objectUser.getString("Token");
			addressGroup += "&uid=" + objectUser.getString("Uid");
			addressGroup += "&index=" + index;
			addressGroup += "&r=" + Math.random();
		} catch (Exception e) {
			LogSwitch.e("TAG", "getVehicle", "Exception", e);
			return;
		}

		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.doSend(addressGroup, new HttpResult() {
			@Override
			public void result(int which, String content) {

				switch (which) {
				case HttpRequest.HTTP_DONE:
					// Paging continues until a reply parses as a JSON object. A page that fails to
					// parse also returns false and moves on to the next index.
					if (!addToVehicleArray(content))
						getVehiclesArray(index + 1);
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * 将传回来的数据集合在一起
	 */
	private boolean addToVehicleArray(String content) {

		// Returns true when the reply was an object, which ends paging; arrays and unparsable
		// replies return false.
		boolean haveNext = false;
		try {
			// While nothing has been collected, an array reply becomes the array outright. An
			// object reply ends paging and delivers the empty array if it carries IsOver.
			if (arrayVehicles == null || arrayVehicles.length() == 0) {

				if (content.startsWith("{") && content.endsWith("}")) {
					JSONObject json = new JSONObject(content);
					if (json.has("IsOver")) {
						if (vehicleResult != null)
							vehicleResult.content(0, arrayVehicles);
					}
					haveNext = true;
					return haveNext;
				}
				arrayVehicles = new JSONArray(content);
			} else {
				if (content.startsWith("[") && content.endsWith("]")) {// 数组
					// Splices two array texts. For example, collected "[1,2]" loses its last
					// bracket to become "[1,2", gains ",", then takes the reply "[3]" without its
					// first bracket, giving "[1,2,3]".
					String temp = arrayVehicles.toString();
					temp = temp.substring(0, temp.length() - 1);
					temp += ",";
					temp += content.substring(1, content.length());
					arrayVehicles = new JSONArray(temp);
				} else if (content.startsWith("{") && content.endsWith("}")) {// 字典
					JSONObject json = new JSONObject(content);
					// An object without IsOver still stops paging but never calls VehicleResult.
					if (json.has("IsOver")) {
						if (vehicleResult != null)
							vehicleResult.content(0, arrayVehicles);
					}
					haveNext = true;
				}
			}
		} catch (Exception e) {
			LogSwitch.e("TAG", "addToVehicleArray", "拼接车辆数组出错", e);
		}

		return haveNext;
	}

	public class VehicleBinder extends Binder {
		public VehicleService getService() {
			return VehicleService.this;
		}
	}

	public void setRespondListener(VehicleResult vehicleResult,
			EmuResult emuResult) {
		this.vehicleResult = vehicleResult;
		this.emuResult = emuResult;
		// 开始获取车辆组
		handler.sendEmptyMessage(0);
		// 刚进来获取一次车辆数据
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (scheduledThreadPool != null)
			scheduledThreadPool.shutdown();
		LogSwitch.d("TAG", "---onDestroy", "--->VehileService");
	}

	private VehicleBinder binder = new VehicleBinder();
}
