package com.activity.home;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.MapView;
import com.galravio.vmparty.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 监控页面：地图
 */
public class MonitorActivity extends Activity {
	/** 车辆id -> 车辆类型 (PlayActivity reads it) */
	public static Map<String, String> mapType = new HashMap<>();
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);
		mapView = (MapView) findViewById(R.id.activity_monitor_mapview);
		mapView.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		mapView.onSaveInstanceState(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
