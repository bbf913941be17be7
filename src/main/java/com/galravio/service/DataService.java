/*
 * Keeps a TCP connection to UserKey.AddressRealServer and hands each parsed vehicle list to the
 * DataResult listener. A client binds through DataBinder and calls setRespondListener, which
 * stores the listener and opens the socket via initData. Socket events arrive in socketResult and
 * become handler messages: 1 reopens the socket, 2 sends the data request, and 3 sends the
 * periodic package. Because of this, every send runs on the handler's thread. onDestroy clears
 * isCreate, which stops the disconnect cases from scheduling new reconnects.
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
import com.galravio.interfas.DataResult;
import com.galravio.interfas.SocketResult;
import com.galravio.net.MakePackage;
import com.galravio.net.SocketTCP;
import com.galravio.utils.ToastUtil;
import com.galravio.utils.Tools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 实时数据服务类 注意：socket由外部调用setRespondListener打开，服务销毁时关闭
 */
public class DataService extends Service {
	private Context context;
	private SocketTCP socketTCP;
	private JSONArray arrayVehicles;
	private DataResult dataResult;
	/** 设置循环发送心跳的周期单位(s) **/
	private int CycleSend = 20;
	/** 当数组为空时重新请求数据的延时（ms） **/
	private int delayedSend = 30 * 1000;
	/** 当网络可用时重连时间 **/
	private int delayedcreate = 10 * 1000;
	/** 当网络不可用时重连时间 **/
	private int noNetdelayedcreate = 30 * 1000;
	/** 心跳是否已启动 **/
	private boolean isJudge = false;
	/**
	 * Cleared only in onDestroy; cases 1 and 4 of socketResult reconnect only while it is true.
	 */
	private boolean isCreate = true;

	/**********下面开始服务***********/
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

	public void initData() {
		socketTCP = new SocketTCP(UserKey.AddressRealServer, socketResult);
	}

	/** 数据返回接口 **/
	SocketResult socketResult = new SocketResult() {

		@Override
		public void content(int which, byte[] data) {
			switch (which) {
			case 0:
				handler.sendEmptyMessage(2);
				// isJudge is never reset, so later connect events resend the request but start no
				// second heartbeat schedule.
				if (!isJudge) {
					isJudge = true;
					startHeartBeat();
				}
				break;
			case 1:
				if (isCreate) {
					socketTCP.closeSocket();
					onNetWork();
				}
				break;
			case 3:
				// Masking with 0xff turns the signed byte into 0 to 255. For example, a byte 0xF1
				// reads as -15 signed but 241 after masking, so the comparison with 0xf1 can
				// match.
				byte hexByte = data[5];
				int type = hexByte & 0xff;
				byte hexByte1 = data[6];
				int id = hexByte1 & 0xff;
				if (type == 0xf1 && id == 0x02) {
					try {
						MakePackage mkage = new MakePackage();
						String result = mkage.parseBytes(data);
						if (result != null && result.length() > 0) {
							// Each matching reply replaces the previous array instead of adding to
							// it.
							arrayVehicles = null;
							// 处理返回的数据
							if (arrayVehicles == null) {
								arrayVehicles = new JSONArray(result);
							}
							if (dataResult != null)
								dataResult.content(0, arrayVehicles);
						} else {
							// An empty payload yields an empty array, which is reported with code
							// 1, and the request is retried after delayedSend, 30000 ms.
							arrayVehicles = new JSONArray();
							handler.postDelayed(runnable, delayedSend);
							dataResult.content(1, arrayVehicles);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 4:
				if (isCreate) {
					// 网络断开重新连接
					socketTCP.closeSocket();
					onNetWork();
				}
				break;
			default:
				break;
			}

		}
	};

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	};

	Runnable createTCP = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initData();
				break;
			case 2:
				try {
					// The request body is "1," followed by the user's Uid, so it relies on
					// UserKey.JsonUser being filled by LoginService. If Uid is missing, this
					// throws JSONException and nothing is sent.
					byte[] data = new MakePackage().generalPackage(2, 1
							+ "," + UserKey.JsonUser.getString("Uid"));
					socketTCP.sendPkg(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				byte[] xintiao = new MakePackage().generalPackage(0, "");
				socketTCP.sendPkg(xintiao);
				break;
			}
		};
	};

	/**
	 * Waits before reopening: 30000 ms with a toast when getNetWorkType returns null, otherwise
	 * 10000 ms. createTCP then posts message 1, which calls initData.
	 */
	public void onNetWork() {
		Tools tool=new Tools();
		String nettype=tool.getNetWorkType(context);
		if(nettype==null){//网络不可用
			ToastUtil.show(context, "网络不可用,请检查...");
			handler.postDelayed(createTCP, noNetdelayedcreate);
		}else{
			handler.postDelayed(createTCP, delayedcreate);
		}
		
	}

	private ScheduledExecutorService scheduledThreadPool;

	/** 心跳状态 **/
	private void startHeartBeat() {
		if (scheduledThreadPool == null) {
			scheduledThreadPool = Executors.newScheduledThreadPool(5);
		} else {
			scheduledThreadPool.shutdown();

		}
		// Posts message 3 first after 1 s, then CycleSend (20 s) after each previous run ends.
		scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(3);
			}
		}, 1, CycleSend, TimeUnit.SECONDS);

	}

	public class DataBinder extends Binder {
		public DataService getService() {
			return DataService.this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isCreate = false;
		if (socketTCP != null)
			socketTCP.closeSocket();
		if (scheduledThreadPool != null)
			scheduledThreadPool.shutdownNow();
		// Drops pending posts so neither a delayed reconnect nor a delayed request runs after
		// destruction.
		handler.removeCallbacks(createTCP);
		handler.removeCallbacks(runnable);
	}

	public void setRespondListener(DataResult dataResult) {
		this.dataResult = dataResult;
		initData();
	}

	private DataBinder binder = new DataBinder();
}
