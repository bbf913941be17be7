/*
 * Shows vehicles on an AMap map beside a list filtered by tab, plus an info panel for the chosen
 * vehicle. With a non-empty loginData extra, onCreate binds LoginService first and starts
 * VehicleService and DataService on the first "loginSuccess"; otherwise it starts them at once.
 * One ServiceConnection receives all three binders and registers a result listener on each.
 * Vehicle lists land in arrayVehicles, groups in arrayEmus, and real-time records in mapReal and
 * mapMarker. showList rebuilds the list from these whenever a tab, a group toggle or new data
 * calls for it. Choosing a row fills selectedId, which the detail, path and street buttons read.
 */
package com.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.adapter.EmuListAdapter;
import com.galravio.adapter.ListAdapter;
import com.galravio.data.QueryData;
import com.galravio.data.UserKey;
import com.galravio.interfas.DataResult;
import com.galravio.interfas.EmuID;
import com.galravio.interfas.EmuResult;
import com.galravio.interfas.LoginResult;
import com.galravio.interfas.SelectReslut;
import com.galravio.interfas.VehicleResult;
import com.galravio.service.DataService;
import com.galravio.service.LoginService;
import com.galravio.service.VehicleService;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.ToastUtil;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 监控页面：地图、车辆列表、实时位置
 */
@SuppressLint("InlinedApi")
public class MonitorActivity extends Activity implements OnClickListener {
	/** 车辆id -> 车辆类型 (PlayActivity reads it) */
	public static Map<String, String> mapType = new HashMap<>();
	private final String TAG = getClass().getSimpleName();
	private final Context context = this;
	private final Tools tools = new Tools();

	private RelativeLayout layoutTitle;
	private TextView tvTitle, tvList, tvInfo;
	private LinearLayout layoutVehicle, layoutTab, layoutMarker;
	/**
	 * Indexed like tab: slot i is the i-th id in initWidget's tabIds, so clicking slot 3 selects
	 * the alarm tab.
	 */
	private final TextView[] tvTabs = new TextView[5];
	private ListView listView;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Built once in initMap and scaled to displayPx[0]; a marker shows carOnline when its speed is
	 * above zero and carParking otherwise.
	 */
	private BitmapDescriptor carOnline, carParking;
	/**
	 * Set in initWidget and read again by initMap, so initWidget must run first. Index 1 sizes the
	 * bars and index 0 scales the marker icons.
	 */
	private int[] displayPx;

	/** The stored user (HomeActivity's auto-login), or empty after LoginActivity. */
	private String loginData;
	private VehicleService vehicleService;
	/**
	 * isBind becomes true once any bindService call succeeds, and onDestroy unbinds only then.
	 * isStarted keeps startServices from running twice.
	 */
	private boolean isBind, isStarted;
	/** 0 全部, 1 在线, 2 离线, 3 报警 (ListAdapter's typeid), 4 分组 */
	private int tab;
	/**
	 * Replaced whole by each VehicleService report; showList reads each element's "A" (vehicle id)
	 * and "Status".
	 */
	private JSONArray arrayVehicles = new JSONArray();
	private JSONArray arrayEmus = new JSONArray();
	/**
	 * Group ids expanded in tab 4; emuID adds or removes one per tap.
	 */
	private final Set<String> openEmus = new HashSet<>();
	/** 车辆id -> 实时数据 (Tools.infoToJson) */
	private final Map<String, JSONObject> mapReal = new HashMap<>();
	/**
	 * One marker per vehicle id, created on that vehicle's first real-time record and moved on
	 * later ones.
	 */
	final Map<String, Marker> mapMarker = new HashMap<>();
	/**
	 * Set only by choose, and only for a vehicle that has a real-time record; showInfo refreshes
	 * and open() read it.
	 */
	private String selectedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_monitor);
		// initWidget's selectTab(0) already builds an empty list here, before any service has
		// reported.
		initWidget();
		initMap(savedInstanceState);

		loginData = getIntent().getStringExtra("loginData");
		if (loginData != null && loginData.length() > 0) {
			// 自动登陆：先初始化服务器地址，登陆验证成功后再取车辆
			try {
				JSONObject user = new JSONObject(loginData);
				UserKey.AddressLoginServer = user.optString("web");
				UserKey.AddressRealServer = user.optString("center");
			} catch (Exception e) {
				LogSwitch.e(TAG, "onCreate", "Exception", e);
			}
			// VehicleService and DataService wait for loginResult to see "loginSuccess".
			bind(LoginService.class);
		} else {
			startServices();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView has to be driven by the activity's lifecycle calls: onResume, onPause,
		// onSaveInstanceState and onDestroy are each forwarded.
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
		// Unbinding without a successful bind would throw, hence the flag.
		if (isBind) {
			unbindService(connection);
		}
		// All three services are stopped, whether or not this screen bound or started each one.
		for (Class<?> type : new Class<?>[] { LoginService.class, VehicleService.class, DataService.class }) {
			stopService(new Intent(context, type));
		}
		mapView.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Tabs are matched by identity before the id switch, so their ids need no case below.
		for (int i = 0; i < tvTabs.length; i++) {
			if (v == tvTabs[i]) {
				selectTab(i);
				return;
			}
		}
		switch (v.getId()) {
		case R.id.activity_monitor_textview_list:
			// Showing the list hides the info panel, just as choose does the reverse; hiding the
			// list leaves the info panel as it was.
			boolean show = layoutVehicle.getVisibility() != View.VISIBLE;
			layoutVehicle.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				layoutMarker.setVisibility(View.GONE);
			}
			break;
		case R.id.layout_marker_textview_detail:
			open(DetailInfoActivity.class);
			break;
		case R.id.layout_marker_textview_path:
			open(PathActivity.class);
			break;
		case R.id.layout_marker_textview_street:
			open(StreetActivity.class);
			break;
		default:
			break;
		}
	}

	private void initWidget() {
		displayPx = tools.getDisplayPxWithoutStateBar(context);
		// Bars are one fifteenth of displayPx[1]: for 1800 that gives 120 px bars, 60 px title
		// text and 40 px tab and button text.
		int bar = displayPx[1] / 15;
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_monitor_layout_title);
		tvTitle = (TextView) findViewById(R.id.activity_monitor_textview_title);
		tvList = (TextView) findViewById(R.id.activity_monitor_textview_list);
		mapView = (MapView) findViewById(R.id.activity_monitor_mapview);
		layoutVehicle = (LinearLayout) findViewById(R.id.activity_monitor_layout_left);
		layoutTab = (LinearLayout) findViewById(R.id.window_vehicle_layout_tab);
		listView = (ListView) findViewById(R.id.window_vehicle_listview);
		layoutMarker = (LinearLayout) findViewById(R.id.activity_monitor_layout_marker);
		tvInfo = (TextView) findViewById(R.id.layout_marker_textview_info);
		int[] tabIds = { R.id.window_vehicle_textview_tab_all, R.id.window_vehicle_textview_tab_online,
				R.id.window_vehicle_textview_tab_offline, R.id.window_vehicle_textview_tab_alarm,
				R.id.window_vehicle_textview_tab_group };
		for (int i = 0; i < tabIds.length; i++) {
			tvTabs[i] = (TextView) findViewById(tabIds[i]);
			tvTabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, bar / 3);
			tvTabs[i].setOnClickListener(this);
		}
		for (int id : new int[] { R.id.layout_marker_textview_detail, R.id.layout_marker_textview_path,
				R.id.layout_marker_textview_street }) {
			TextView tvAction = (TextView) findViewById(id);
			tvAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, bar / 3);
			tvAction.setOnClickListener(this);
		}
		setHeight(layoutTitle, bar);
		setHeight(layoutTab, bar);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, bar / 2);
		tvList.setTextSize(TypedValue.COMPLEX_UNIT_PX, bar / 3);
		tvList.setOnClickListener(this);
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, bar / 3);
		// Hidden until choose shows it.
		layoutMarker.setVisibility(View.GONE);
		selectTab(0);
	}

	private void setHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	private void initMap(Bundle savedInstanceState) {
		// MapView.onCreate must come before getMap.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		carOnline = BitmapDescriptorFactory.fromBitmap(tools.fitMarker(
				(BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline), displayPx[0]));
		carParking = BitmapDescriptorFactory.fromBitmap(tools.fitMarker(
				(BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark), displayPx[0]));
	}

	private void bind(Class<?> type) {
		// The |= keeps the flag true after a later bind fails.
		isBind |= bindService(new Intent(context, type), connection, Context.BIND_AUTO_CREATE);
	}

	/** 车辆列表和实时数据 */
	private void startServices() {
		// Set before binding, so a loginSuccess arriving before VehicleService connects does not
		// bind again.
		isStarted = true;
		bind(VehicleService.class);
		bind(DataService.class);
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A single connection serves all three services, so each is told apart by its binder
			// class.
			if (service instanceof LoginService.LoginBinder) {
				((LoginService.LoginBinder) service).getService().setRespondListener(loginResult, loginData);
			} else if (service instanceof VehicleService.VehicleBinder) {
				// Kept so that loginResult can register its listeners again on every later login
				// success.
				vehicleService = ((VehicleService.VehicleBinder) service).getService();
				vehicleService.setRespondListener(vehicleResult, emuResult);
			} else if (service instanceof DataService.DataBinder) {
				((DataService.DataBinder) service).getService().setRespondListener(dataResult);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** LoginService验证成功（每30秒一次）：重新获取车辆列表，第一次时开始实时数据 */
	private LoginResult loginResult = new LoginResult() {
		@Override
		public void result(String result) {
			// Any other result string is ignored, and the services stay as they are.
			if (!"loginSuccess".equals(result)) {
				return;
			}
			if (vehicleService != null) {
				vehicleService.setRespondListener(vehicleResult, emuResult);
			} else if (!isStarted) {
				startServices();
			}
		}
	};

	private VehicleResult vehicleResult = new VehicleResult() {
		@Override
		public void content(int code, JSONArray array) {
			// The code is ignored; the list is rebuilt for the current tab.
			arrayVehicles = array;
			showList();
		}
	};

	private EmuResult emuResult = new EmuResult() {
		@Override
		public void content(int mode, JSONArray array) {
			arrayEmus = array;
			// Groups are shown only in tab 4.
			if (tab == 4) {
				showList();
			}
		}
	};

	/** 实时数据：每个元素一辆车 */
	private DataResult dataResult = new DataResult() {
		@Override
		public void content(int code, JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = tools.infoToJson(array.optString(i));
				// Records that infoToJson cannot turn into JSON are skipped.
				if (json == null) {
					continue;
				}
				// The same vehid keys mapReal, mapType and mapMarker, and showList matches it
				// against a vehicle's "A".
				String id = json.optString("vehid");
				mapReal.put(id, json);
				mapType.put(id, json.optString("vehtype"));
				LatLng latLng = new LatLng(json.optDouble("lat"), json.optDouble("lon"));
				Marker marker = mapMarker.get(id);
				if (marker == null) {
					// A centre anchor makes the icon turn about the vehicle's point; the plate
					// title is set only when the marker is created.
					marker = aMap.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f)
							.title(json.optString("plate")));
					mapMarker.put(id, marker);
				}
				marker.setPosition(latLng);
				// A heading of 90 gives 270 and a heading of 0 gives 360.
				marker.setRotateAngle(360 - json.optInt("angle"));
				// A missing speed makes optDouble return NaN, and NaN > 0 is false, so the vehicle
				// shows as parked.
				marker.setIcon(json.optDouble("speed") > 0 ? carOnline : carParking);
			}
			// Group membership comes from mapReal's groupid, so new data can change tab 4.
			if (tab == 4) {
				showList();
			}
			// The panel is refreshed only while it is shown.
			if (selectedId != null && layoutMarker.getVisibility() == View.VISIBLE) {
				showInfo(mapReal.get(selectedId));
			}
		}
	};

	private void selectTab(int index) {
		tab = index;
		for (int i = 0; i < tvTabs.length; i++) {
			tvTabs[i].setTextColor(getResources().getColor(i == index ? R.color.thememain : R.color.gray));
		}
		showList();
		// Runs after showList, so it overrides the scroll position showList restores and a new tab
		// opens at the top.
		listView.setSelection(0);
	}

	/** 当前标签的列表；分组时打开的车组后面跟着它的车辆 */
	private void showList() {
		JSONArray array = new JSONArray();
		if (tab == 4) {
			for (int i = 0; i < arrayEmus.length(); i++) {
				JSONObject emu = arrayEmus.optJSONObject(i);
				// Each group row comes first; if the group is open, its vehicles follow.
				String emuId = emu.optString("VehGroupID");
				array.put(emu);
				// A vehicle belongs to the group when its real-time record's groupid equals
				// VehGroupID, so a vehicle with no real-time record appears under no group.
				for (int j = 0; openEmus.contains(emuId) && j < arrayVehicles.length(); j++) {
					JSONObject real = mapReal.get(arrayVehicles.optJSONObject(j).optString("A"));
					if (real != null && emuId.equals(real.optString("groupid"))) {
						array.put(arrayVehicles.optJSONObject(j));
					}
				}
			}
		} else {
			for (int i = 0; i < arrayVehicles.length(); i++) {
				// A Status of "1,0" means alarm and offline. An empty Status splits to one empty
				// part and counts as offline without alarm.
				String[] status = arrayVehicles.optJSONObject(i).optString("Status").split(",");
				boolean alarm = status[0].equals("1");
				boolean online = status.length > 1 && status[1].equals("1");
				if (tab == 0 || (tab == 1 && online) || (tab == 2 && !online) || (tab == 3 && alarm)) {
					array.put(arrayVehicles.optJSONObject(i));
				}
			}
		}
		// Keeps the scroll position across rebuilds, but only while it still fits: at position 12
		// with a new list of 5, the list stays at the top.
		int first = listView.getFirstVisiblePosition();
		listView.setAdapter(tab == 4 ? new EmuListAdapter(context, array, selectReslut, emuID)
				: new ListAdapter(context, array, selectReslut, tab));
		if (first < array.length()) {
			listView.setSelection(first);
		}
	}

	private EmuID emuID = new EmuID() {
		@Override
		public void state(String id) {
			// remove returns false when the id is absent, so a tap opens a closed group and closes
			// an open one.
			if (!openEmus.remove(id)) {
				openEmus.add(id);
			}
			showList();
		}
	};

	private SelectReslut selectReslut = new SelectReslut() {
		@Override
		public void result(String id, int number) {
			// The row number is ignored; only the id is used.
			choose(id);
		}
	};

	/** 选中车辆：地图移到它的最新位置并保存，显示它的信息 */
	private void choose(String id) {
		JSONObject json = mapReal.get(id);
		// A vehicle with no real-time record yet only gets a toast, and the previous selection
		// stays.
		if (json == null) {
			ToastUtil.show(context, "该车辆暂无实时位置");
			return;
		}
		selectedId = id;
		LatLng latLng = new LatLng(json.optDouble("lat"), json.optDouble("lon"));
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		try {
			// Stored as {"Lat":..,"Lon":..} in User.LastPostion. A failure here is only logged,
			// and the panel is still shown.
			JSONObject lastPostion = new JSONObject().put("Lat", latLng.latitude).put("Lon", latLng.longitude);
			new QueryData(context).update("User", "LastPostion", lastPostion.toString());
		} catch (Exception e) {
			LogSwitch.e(TAG, "choose", "Exception", e);
		}
		showInfo(json);
		layoutVehicle.setVisibility(View.GONE);
		layoutMarker.setVisibility(View.VISIBLE);
	}

	private void showInfo(JSONObject json) {
		String info = "车牌:" + json.optString("plate") + "\n时间:" + json.optString("gpstime") + "\n速度:"
				+ json.optString("speed") + "km/h";
		// If either helper throws, the panel keeps the plate, time and speed lines.
		try {
			info += "\n方向:" + tools.getAngleDecribe(json.optString("angle"));
			String alarm = tools.getAlarmInfo(json.optString("alarm")).trim();
			info += "\n报警:" + (alarm.length() > 0 ? alarm : "无");
		} catch (Exception e) {
			LogSwitch.e(TAG, "showInfo", "Exception", e);
		}
		tvInfo.setText(info);
	}

	/** 详情、轨迹、街景 */
	private void open(Class<?> type) {
		JSONObject json = mapReal.get(selectedId);
		Intent intent = new Intent(context, type);
		// The street screen gets coordinates, the others the vehicle id, and every screen gets the
		// plate.
		if (type == StreetActivity.class) {
			intent.putExtra("lat", json.optString("lat"));
			intent.putExtra("lon", json.optString("lon"));
		} else {
			intent.putExtra("vehicleid", selectedId);
		}
		intent.putExtra("plate", json.optString("plate"));
		startActivity(intent);
	}
}
