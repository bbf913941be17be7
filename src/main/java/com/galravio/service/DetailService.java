/*
 * Fetches one vehicle's detail over a one-shot TCP exchange with UserKey.AddressRealServer.
 * setDetailListener stores the listener and vehicle id, then opens the socket. On event 0 the
 * request for that id is sent. The reply (event 3) closes the socket and its parsed text goes to
 * content(0, ...). Events 1 and 4 report content(1, "") until onDestroy clears isSend.
 */
package com.galravio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galravio.data.UserKey;
import com.galravio.interfas.DetailResult;
import com.galravio.interfas.SocketResult;
import com.galravio.net.MakePackage;
import com.galravio.net.SocketTCP;
import com.galravio.utils.LogSwitch;

/**
 * 车辆详细信息 
 */
public class DetailService extends Service {
	private SocketTCP socketTCP;
	DetailResult detailResult;
	private String vehicleid;// 车辆id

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

	}

	private void initData() {
		// 连接到服务器
		socketTCP = new SocketTCP(UserKey.AddressRealServer, socketResult);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (socketTCP != null) {
			socketTCP.closeSocket();
			isSend = false;
		}
		LogSwitch.d("TAG", "---onDestroy", "--->DateilService");
	}

	public class DetailBinder extends Binder {
		public DetailService getService() {
			return DetailService.this;
		}
	}

	public void setDetailListener(DetailResult detailResult, String vehicleid) {
		this.detailResult = detailResult;
		this.vehicleid = vehicleid;
		initData();
	}

	private boolean isSend = true;

	/** 详细信息返回结果 **/
	SocketResult socketResult = new SocketResult() {

		@Override
		public void content(int which, byte[] bytes) {
			switch (which) {
			case 0:// 连接
				// vehicleid must be set by setDetailListener before the socket opens; it is the
				// only payload of package type 3.
				byte[] data = new MakePackage().generalPackage(3, vehicleid);
				socketTCP.sendPkg(data);
				break;
			case 3:// 有结果返回
				// The socket is closed before parsing, so each setDetailListener call yields one
				// reply.
				socketTCP.closeSocket();
				MakePackage mkage = new MakePackage();
				String result = mkage.parseBytes(bytes);
				if (detailResult != null)
					detailResult.content(0, result);
				break;

			case 1:
			case 4:
				if (detailResult != null && isSend == true)
					detailResult.content(1, "");
				break;
			default:
				break;
			}
		}
	};

	private DetailBinder binder = new DetailBinder();

}
