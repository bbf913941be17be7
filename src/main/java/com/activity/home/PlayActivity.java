/*
 * Replays one recorded vehicle track on an AMap map, stepping a vehicle marker through the track's
 * points. The track is taken from the static list on PathActivity at the intent's "index" extra,
 * and its "path" JSON array becomes arrayPath. initPath draws the whole route once and fits the
 * camera to it. A self-reposting Runnable then sends Play_Doing to the Handler every TimeCycle ms,
 * and each message makes playPath show the point at playIndex. The play button's tag ("Stop",
 * "Play" or "Pause") is the playback state that onClick, onPause and playPath all read or write.
 */
package com.activity.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.data.QueryData;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.ToastUtil;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class PlayActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Only used for the label before playback starts; afterwards playPath recomputes the label as
	 * 2000 / TimeCycle, which at the initial 1000 ms also gives 2.
	 */
	private int playMultiple = 2;
	/**
	 * Delay between playback steps. Slow doubles it only while it is <= 1000 and fast halves it
	 * only while it is >= 250, so from 1000 it stays between 125 and 2000.
	 */
	private int TimeCycle = 1000;// ms
	/**
	 * Index into arrayPath of the next point to show; playPath resets it to 0 once it passes the
	 * end.
	 */
	private int playIndex;
	/**
	 * Handler message codes; Play_Finish is sent at the end of playback but handled as a no-op.
	 */
	private final int Play_Doing = 0;
	private final int Play_Finish = 3;
	private final int Play_Init = 4;
	private Map<String, String> mapPlay;
	/**
	 * Starts empty so that, when no track is loaded, playPath finds playIndex >= 0 == length and
	 * stops at once.
	 */
	private JSONArray arrayPath = new JSONArray();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Sends a step, then reschedules itself, so the loop runs until
			// handler.removeCallbacks(runnable) is called.
			handler.sendEmptyMessage(Play_Doing);
			handler.postDelayed(this, TimeCycle);
		}
	};
	/**
	 * Created during activity construction, so its messages and the posted runnable run on the
	 * main thread, where view and map updates are made.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Play_Doing:
				playPath();
				break;
			case Play_Finish:
				break;
			case Play_Init:
				initPath(true);
				break;
			}
		}
	};
	private TextView tvBack;
	private TextView tvTitle;
	private MapView mapView;
	private UiSettings uiSettings;
	private AMap aMap;
	private ImageView ivMapType;
	private ImageView ivSlow;
	private ImageView ivPlay;
	private ImageView ivFast;
	private TextView tvInfoTime;
	private TextView tvInfoVelocity;
	private TextView tvInfoMile;
	private TextView tvInfoState;
	private TextView tvSkProgreass;
	private TextView tvSkMultiple;
	private LinearLayout layoutTitle;
	private LinearLayout layoutBottom;
	/**
	 * Index 1 is used for layout heights and text sizes, index 0 is passed to fitMarker for the
	 * car icons.
	 */
	private int[] displayPx;
	private BitmapDescriptor iconStart;
	private BitmapDescriptor iconEnd;
	private BitmapDescriptor iconspot;
	private final Context context = this;
	private final String TAG = this.getClass().getSimpleName();
	private BitmapDescriptor carParking;
	private BitmapDescriptor carOnline;
	private PolylineOptions polylineOptions;
	/**
	 * A value <= 0 in any slot is treated as unset and replaced by the next located point.
	 */
	private double[] locaitonBounds;// 0-minLat,1-minLon,2-maxLat,3-maxLon
	/**
	 * Created on the first located point shown and reused for the rest of the activity's life.
	 */
	private Marker markerVehicle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_play);
		// Order matters: initWidget fills displayPx, which initBitmap and initData read, and
		// initData assigns aMap, which animToLastPostion checks.
		initWidget();
		initBitmap();
		initData(savedInstanceState);
		animToLastPostion();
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
		// Stopping the runnable here and tagging "Pause" lets the play button resume from the
		// current playIndex after the activity returns.
		handler.removeCallbacks(runnable);
		ivPlay.setImageResource(R.drawable.ic_play_play);
		ivPlay.setTag("Pause");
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_play_textview_back:
			finish();
			break;
		case R.id.activity_play_imageview_slow:
			// Slow and fast act only while playing; restarting the runnable applies the new
			// TimeCycle at once instead of after the pending delay.
			if (ivPlay.getTag().equals("Play") && TimeCycle <= 1000) {
				TimeCycle *= 2;
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
			break;
		case R.id.activity_play_imageview_play:
			Object tagPlay = ivPlay.getTag();
			// Callbacks are removed before posting so a second tap never leaves two runnables
			// doubling the step rate.
			if (tagPlay.equals("Stop") || tagPlay.equals("Pause")) {
				handler.removeCallbacks(runnable);
				handler.post(runnable);
				ivPlay.setImageResource(R.drawable.ic_play_pause);
				ivPlay.setTag("Play");
			} else {
				handler.removeCallbacks(runnable);
				ivPlay.setImageResource(R.drawable.ic_play_play);
				ivPlay.setTag("Pause");
			}
			break;
		case R.id.activity_play_imageview_fast:
			if (ivPlay.getTag().equals("Play") && TimeCycle >= 250) {
				TimeCycle /= 2;
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
			break;
		case R.id.activity_play_imageview_maptype:
			// Only toggles between satellite and normal; any other map type is left unchanged.
			if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.show(context, "正在切换为普通地图");
			} else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				ToastUtil.show(context, "正在切换为卫星地图");
			}
			break;
		}
	}

	private void initWidget() {
		layoutTitle = (LinearLayout) findViewById(R.id.activity_play_layout_title);
		tvBack = (TextView) findViewById(R.id.activity_play_textview_back);
		tvTitle = (TextView) findViewById(R.id.activity_play_textview_title);
		mapView = (MapView) findViewById(R.id.activity_play_mapview);
		tvInfoTime = (TextView) findViewById(R.id.activity_play_textview_info_time);
		tvInfoVelocity = (TextView) findViewById(R.id.activity_play_textview_info_velocity);
		tvInfoMile = (TextView) findViewById(R.id.activity_play_textview_info_mile);
		tvInfoState = (TextView) findViewById(R.id.activity_play_textview_info_state);
		tvSkProgreass = (TextView) findViewById(R.id.activity_play_textview_seekbar_progress);
		tvSkMultiple = (TextView) findViewById(R.id.activity_play_textview_seekbar_multiple);
		layoutBottom = (LinearLayout) findViewById(R.id.activity_play_layout_bottom);
		ivSlow = (ImageView) findViewById(R.id.activity_play_imageview_slow);
		ivPlay = (ImageView) findViewById(R.id.activity_play_imageview_play);
		ivMapType = (ImageView) findViewById(R.id.activity_play_imageview_maptype);
		// onClick calls equals on this tag, so it must be set before any click can arrive.
		ivPlay.setTag("Stop");
		ivFast = (ImageView) findViewById(R.id.activity_play_imageview_fast);
		displayPx = new Tools().getDisplayPxWithoutStateBar(context);
	}

	private void initData(Bundle savedInstanceState) {
		mapPlay = PathActivity.listNotes
				.get(getIntent().getIntExtra("index", 0));
		// A missing or empty entry is replaced by an empty map so the later get("plate") call has
		// a map to read from.
		if (mapPlay == null || mapPlay.size() == 0) {
			ToastUtil.show(context, "没有轨迹信息");
			mapPlay = new HashMap<String, String>();
		} else {
			try {
				// If parsing fails the exception is only logged and arrayPath stays empty, so
				// playback finishes on its first step.
				arrayPath = new JSONArray(mapPlay.get("path"));
				// Queued rather than calling initPath directly: the message runs after onCreate
				// returns, when aMap has been assigned further down this method.
				handler.sendEmptyMessage(Play_Init);
			} catch (Exception e) {
				LogSwitch.e(TAG, "initData", "Exception", e);
			}
		}
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle
				.getLayoutParams();
		linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		// Example with displayPx[1] = 1920: title height 160, title text 1920/15/2 = 64 px, back
		// text 42 px and bottom bar height 128, all by integer division.
		linearParams.height = displayPx[1] / 12;
		layoutTitle.setLayoutParams(linearParams);
		tvTitle.setText(mapPlay.get("plate"));
		tvTitle.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				displayPx[1] / 15 / 2);
		tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				displayPx[1] / 15 / 3);
		tvBack.setOnClickListener(this);
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) layoutBottom
				.getLayoutParams();
		linearParams1.height = displayPx[1] / 15;
		layoutBottom.setLayoutParams(linearParams1);
		// The MapView must receive onCreate before getMap is called on it.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setTiltGesturesEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		ivSlow.setOnClickListener(this);
		ivPlay.setOnClickListener(this);
		ivFast.setOnClickListener(this);
		ivMapType.setOnClickListener(this);
	}

	private void initBitmap() {
		iconStart = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_mk_start);
		iconEnd = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_end);
		iconspot = BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_1);
		// Car icons are scaled by fitMarker using displayPx[0] so their size follows the screen.
		Bitmap bmpCarParking = new Tools().fitMarker((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_carpark), displayPx[0]);
		carParking = BitmapDescriptorFactory.fromBitmap(bmpCarParking);
		Bitmap bmpCarOnline = new Tools().fitMarker((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_caronline), displayPx[0]);
		carOnline = BitmapDescriptorFactory.fromBitmap(bmpCarOnline);
	}

	/**
	 * Centres on the last stored position at zoom 12; when a track exists the later Play_Init
	 * message animates the camera again to the track bounds. Any failure, including bad JSON, is
	 * only logged.
	 */
	private void animToLastPostion() {
		try {
			QueryData queryData = new QueryData(context);
			String strLastPostion = queryData.selectLast("User",
					"LastPostion");
			if (aMap != null && strLastPostion != null) {
				JSONObject lastPostion = new JSONObject(strLastPostion);
				LatLng tpLatLng = new LatLng(lastPostion.getDouble("Lat"),
						lastPostion.getDouble("Lon"));
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tpLatLng,
						12));
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "animToLastPostion", e);
		}
	}

	/**
	 * Returns false if any space-separated token of the Component text equals "未定位", and true
	 * otherwise, including for an empty string.
	 */
	private boolean isLocated(String component) {
		boolean show = true;
		String[] sourceStrArray = component.split(" ");
		for (int j = 0; j < sourceStrArray.length; j++) {
			if (sourceStrArray[j].equals("未定位")) {
				show = false;
				break;
			}
		}
		return show;
	}

	private void initPath(boolean isClear) {
		if (isClear) {
			locaitonBounds = new double[4];
			polylineOptions = new PolylineOptions();
			// Builds both the bounding box and the polyline from located points only, in track
			// order.
			for (int i = 0; i < arrayPath.length(); i++) {
				JSONObject map = arrayPath.optJSONObject(i);
				if (isLocated(map.optString("Component"))) {
					double tpLat = map.optDouble("Latitude");
					double tpLon = map.optDouble("Longitude");
					if (locaitonBounds[0] <= 0) {
						locaitonBounds[0] = tpLat;
					} else {
						if (locaitonBounds[0] > tpLat) {
							locaitonBounds[0] = tpLat;
						}
					}
					if (locaitonBounds[1] <= 0) {
						locaitonBounds[1] = tpLon;
					} else {
						if (locaitonBounds[1] > tpLon) {
							locaitonBounds[1] = tpLon;
						}
					}

					if (locaitonBounds[2] <= 0) {
						locaitonBounds[2] = tpLat;
					} else {
						if (locaitonBounds[2] < tpLat) {
							locaitonBounds[2] = tpLat;
						}
					}
					if (locaitonBounds[3] <= 0) {
						locaitonBounds[3] = tpLon;
					} else {
						if (locaitonBounds[3] < tpLon) {
							locaitonBounds[3] = tpLon;
						}
					}
					polylineOptions.add(new LatLng(tpLat, tpLon));
				}
			}
			// The same located points drive the start and end markers, the spot markers and the
			// bounds.
			List<LatLng> listLatLon = polylineOptions.getPoints();
			if (listLatLon != null && listLatLon.size() > 0) {
				// Start and end markers need at least two located points; anchor (0.5, 1.0) puts
				// the icon's bottom centre on the point.
				if (listLatLon.size() >= 2) {
					MarkerOptions markerOptionsStart = new MarkerOptions();
					markerOptionsStart.anchor(0.5f, 1.0f);
					markerOptionsStart.position(listLatLon.get(0));
					markerOptionsStart.icon(iconStart);
					aMap.addMarker(markerOptionsStart);
					MarkerOptions markerOptionsEnd = new MarkerOptions();
					markerOptionsEnd.anchor(0.5f, 1.0f);
					markerOptionsEnd
							.position(listLatLon.get(listLatLon.size() - 1));
					markerOptionsEnd.icon(iconEnd);
					aMap.addMarker(markerOptionsEnd);
				}
				try {
					// The type is looked up by the "Id" of the first raw point, even if that point
					// is unlocated. Types A5B, A5C and A5D get a spot marker at every point
					// between start and end instead of a line; all other types get a red polyline,
					// rgb(255, 43, 48).
					String vehicleType = MonitorActivity.mapType
							.get(arrayPath.getJSONObject(0).getString("Id"));
					if (vehicleType.equals("A5B") || vehicleType.equals("A5C")
							|| vehicleType.equals("A5D")) {
						if (listLatLon.size() > 2) {
							for (int i = 1; i < listLatLon.size() - 1; i++) {
								MarkerOptions markerOptionsAdd = new MarkerOptions();
								markerOptionsAdd.anchor(0.5f, 1.0f);
								markerOptionsAdd.position(listLatLon.get(i));
								markerOptionsAdd.icon(iconspot);
								aMap.addMarker(markerOptionsAdd);
							}
						}
					} else {
						aMap.addPolyline(polylineOptions.color(Color.rgb(255,
								43, 48)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Corners are built from the min and max latitude and longitude gathered in the
				// loop above.
				LatLng minLatlon = new LatLng(locaitonBounds[0],
						locaitonBounds[1]);
				LatLng maxLatlon = new LatLng(locaitonBounds[2],
						locaitonBounds[3]);
				LatLngBounds latlng = new LatLngBounds(minLatlon, maxLatlon);
				int[] displaypx = new Tools().getDisplayPx(context);
				// Fits the route into the full display size with 21 as the padding argument.
				aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlng,
						displaypx[0], displaypx[1], 21));
			}
		}
		// Labels are reset on every call, whether or not isClear redrew the route.
		tvInfoTime.setText("时间:--");
		tvInfoTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]
				/ 15 / 3);
		tvInfoVelocity.setText("速度:--");
		tvInfoVelocity.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				displayPx[1] / 15 / 3);
		tvInfoMile.setText("里程:--");
		tvInfoMile.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]
				/ 15 / 3);
		tvInfoState.setText("状态:--");
		tvInfoState.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				displayPx[1] / 15 / 3);
		// Math.max keeps an empty track from dividing by zero; at start playIndex is 0, so this
		// shows 0%.
		tvSkProgreass.setText("播放进度:" + (playIndex * 100) / Math.max(1, arrayPath.length())
				+ "%");
		tvSkProgreass.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				displayPx[1] / 15 / 3);
		tvSkMultiple.setText("播放速度:" + playMultiple + "倍");
		tvSkMultiple.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				displayPx[1] / 15 / 3);
	}

	private void playPath() {
		// Past the last point: stops the loop, rewinds playIndex and tags "Stop", so the next play
		// tap replays from the beginning.
		if (playIndex >= arrayPath.length()) {
			handler.removeCallbacks(runnable);
			handler.sendEmptyMessage(Play_Finish);
			playIndex = 0;
			ivPlay.setImageResource(R.drawable.ic_play_play);
			tvSkProgreass.setText("播放进度:100%");
			ivPlay.setTag("Stop");
		} else {
			JSONObject mapGps = arrayPath.optJSONObject(playIndex);
			// Unlocated points are skipped without waiting a cycle by queuing another Play_Doing,
			// so a run of them is passed through in consecutive messages.
			if (!isLocated(mapGps.optString("Component"))) {
				playIndex++;
				handler.sendEmptyMessage(Play_Doing);
			} else {
				// Counts the shown point as done: with 10 points and playIndex 4 this gives (5 *
				// 100) / 10 = 50%.
				tvSkProgreass.setText("播放进度:"
						+ ((playIndex + 1) * 100) / arrayPath.length() + "%");
				// With TimeCycle 500 this shows 2000 / 500 = 4; the range 125 to 2000 ms maps to
				// 16 down to 1.
				tvSkMultiple.setText("播放倍数:" + 2000 / TimeCycle + "倍");
				tvInfoTime.setText("时间:" + mapGps.optString("Time"));
				tvInfoVelocity
						.setText("速度:" + mapGps.optString("Velocity") + "km/h");
				tvInfoMile.setText("里程:" + mapGps.optString("RunMile") + "km");
				tvInfoState.setText("状态:" + mapGps.optString("Component"));
				int Angle = mapGps.optInt("Angle");
				float Velocity = (float) mapGps.optDouble("Velocity");
				double mapLat = mapGps.optDouble("Latitude");
				double mapLon = mapGps.optDouble("Longitude");
				LatLng latlonNew = new LatLng(mapLat, mapLon);
				// Pans to each shown point without changing zoom, so the vehicle stays centred.
				aMap.animateCamera(CameraUpdateFactory
						.changeLatLng(latlonNew));
				if (markerVehicle == null) {
					markerVehicle = aMap
							.addMarker(new MarkerOptions().position(latlonNew)
									.anchor(0.5f, 0.5f));
				}
				markerVehicle.setPosition(latlonNew);
				// Rotates by 360 minus the recorded angle, so an Angle of 90 sets 270 degrees.
				markerVehicle.setRotateAngle(360 - Angle);
				// A positive speed shows the moving-car icon; zero, a negative value or a missing
				// speed shows the parked icon.
				if (Velocity > 0) {
					markerVehicle.setIcon(carOnline);
				} else {
					markerVehicle.setIcon(carParking);
				}
				playIndex++;
			}
		}
	}
}
