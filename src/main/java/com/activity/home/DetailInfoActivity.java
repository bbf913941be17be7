/*
 * Shows one vehicle's details: the plate and an optional ele value come from the launching Intent,
 * and everything else comes from a bound DetailService. onCreate builds the views, groups their
 * TextViews into four arrays, then binds the service; once connected, the activity registers
 * detailResult with the vehicle id, and the service answers through content(state, result). A
 * successful result is a JSON array of arrays whose positions map onto those groups; a failure
 * with no earlier data opens a prompt that either leaves the screen or registers the listener
 * again. onDestroy unbinds and stops the service.
 */
package com.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.interfas.DetailResult;
import com.galravio.service.DetailService;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DetailInfoActivity extends Activity implements View.OnClickListener{

	private Context context;
	/**
	 * Screen dimensions from Tools; only index 1 is read, to scale text sizes and the prompt
	 * dialog.
	 */
	private int[] displayPx;

	private TextView detail_textview_back;

	private String vehicleid, plate, ele;
	private TextView detail_plate, detail_vehicle_number, detail_vehicle_type,
	detail_vehicle_terminal, detail_vehicle_name, detail_termainl_number,
	detail_location_time, detail_location_lon, detail_location_lat,
	detail_location_speed, detail_location_direction,
	detail_location_mileage, detail_location_altitude,
	detail_location_drivingstate, detail_state_acc, detail_state_location,
	detail_state_function, detail_state_vehicle, detail_state_locationtype,
	detail_state_vehicleload, detail_state_vehicleoil,
	detail_state_vehiclecircuit, detail_alarm_info, location_ele;
private TextView[] textVehicle, textLocation, textState, textAlarm;
/**
 * Holds vehicle, location, state and alarm arrays in that order; content writes inner JSON array i
 * into group.get(i), so this order must match the order of the result.
 */
private List<TextView[]> group;

	private DetailService detailService;
	/**
	 * Last successfully parsed result; it stays null until a success, and the failure prompt only
	 * appears while it is null.
	 */
	JSONArray jsonArray;
	//Loading窗口
	private ImageView isLoading;
	/**
	 * Records whether bindService succeeded, so onDestroy only unbinds a connection that was made.
	 */
	private boolean isBindDetailService;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Translucent status and navigation bars need API 19 (KITKAT) or later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// context must be set before initView, which passes it to Tools.
		context = this;
		setContentView(R.layout.activity_detail);
		initView();
		
		vehicleid = getIntent().getStringExtra("vehicleid");
		plate = getIntent().getStringExtra("plate");
		ele = getIntent().getStringExtra("ele");
		
		// A missing or empty ele extra shows "--" instead of blank text.
		if (ele != null && ele.length() > 0) {
			location_ele.setText(ele);
		} else {
			location_ele.setText("--");
		}
		
		detail_plate.setText(plate);
		
		// Binding happens after vehicleid is read, because onServiceConnected passes vehicleid to
		// the service.
		getBindService();
	}

	private void getBindService() {
		Intent intentVehicle = new Intent(context, DetailService.class);
		isBindDetailService = context.bindService(intentVehicle, detailConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void initView() {
		displayPx = new Tools().getDisplayPxWithoutStateBar(context);
		isLoading = (ImageView)findViewById(R.id.activity_detail_img_loading);
		// The rotation runs until content clears it, which happens on every result, success or
		// failure.
		isLoading.setAnimation(new Tools().getRotateAnimation(context));
		isLoading.animate();
		
		detail_textview_back = (TextView) findViewById(R.id.detail_textview_back);
		detail_textview_back.setOnClickListener(this);

		detail_plate = (TextView) findViewById(R.id.detail_plate);
		// Integer division, for example 1920 / 15 / 2 = 64 px.
		detail_plate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);

		detail_vehicle_number = (TextView) findViewById(R.id.detail_vehicle_number);
		detail_vehicle_type = (TextView) findViewById(R.id.detail_vehicle_type);
		detail_vehicle_terminal = (TextView) findViewById(R.id.detail_vehicle_terminal);
		detail_vehicle_name = (TextView) findViewById(R.id.detail_vehicle_name);
		detail_termainl_number = (TextView) findViewById(R.id.detail_termainl_number);

		detail_location_time = (TextView) findViewById(R.id.detail_location_time);
		detail_location_lon = (TextView) findViewById(R.id.detail_location_lon);
		detail_location_lat = (TextView) findViewById(R.id.detail_location_lat);
		detail_location_speed = (TextView) findViewById(R.id.detail_location_speed);
		detail_location_direction = (TextView) findViewById(R.id.detail_location_direction);
		detail_location_mileage = (TextView) findViewById(R.id.detail_location_mileage);
		detail_location_altitude = (TextView) findViewById(R.id.detail_location_altitude);
		detail_location_drivingstate = (TextView) findViewById(R.id.detail_location_drivingstate);

		detail_state_acc = (TextView) findViewById(R.id.detail_state_acc);
		detail_state_location = (TextView) findViewById(R.id.detail_state_location);
		detail_state_function = (TextView) findViewById(R.id.detail_state_function);
		detail_state_vehicle = (TextView) findViewById(R.id.detail_state_vehicle);
		detail_state_locationtype = (TextView) findViewById(R.id.detail_state_locationtype);
		detail_state_vehicleload = (TextView) findViewById(R.id.detail_state_vehicleload);
		detail_state_vehicleoil = (TextView) findViewById(R.id.detail_state_vehicleoil);
		detail_state_vehiclecircuit = (TextView) findViewById(R.id.detail_state_vehiclecircuit);

		detail_alarm_info = (TextView) findViewById(R.id.detail_alarm_info);
		// Element order in each array must match the entry order in the matching inner JSON array,
		// since content writes entry j into element j.
		textVehicle = new TextView[] { detail_vehicle_number, detail_vehicle_type,
				detail_vehicle_terminal, detail_vehicle_name, detail_termainl_number };
		textLocation = new TextView[] { detail_location_time, detail_location_lon,
				detail_location_lat, detail_location_speed,
				detail_location_direction, detail_location_mileage,
				detail_location_altitude, detail_location_drivingstate };
		textState = new TextView[] { detail_state_acc, detail_state_location,
				detail_state_function, detail_state_vehicle,
				detail_state_locationtype, detail_state_vehicleload,
				detail_state_vehicleoil, detail_state_vehiclecircuit };
		textAlarm = new TextView[] { detail_alarm_info };
		group = new ArrayList<TextView[]>();
		group.add(textVehicle);
		group.add(textLocation);
		group.add(textState);
		group.add(textAlarm);
		
		// Not part of group, so it only ever shows the Intent value or "--".
		location_ele = (TextView)findViewById(R.id.detail_state_location_ele);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isBindDetailService){
			context.unbindService(detailConnection);
		}
		// Requests the service to stop whether or not the bind succeeded.
		stopService(new Intent(context, DetailService.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_textview_back:
			finish();
			break;
		}
	}
	
	private ServiceConnection detailConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the binder to be DetailService.DetailBinder; registering
			// detailResult here is what lets the service deliver results to content.
			detailService = ((DetailService.DetailBinder) service).getService();
			detailService.setDetailListener(detailResult, vehicleid);
			LogSwitch.v("TAG", "---onServiceConnected", "----DetailService已绑定");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			detailService = null;
			LogSwitch.v("TAG", "---onServiceDisconnected", "----DetailService已断开");
		}
	};
	
	@SuppressLint("NewApi")
	DetailResult detailResult = new DetailResult() {

		// The spinner is hidden first, for every state, before the result is examined.
		@Override
		public void content(int state, String result) {
			isLoading.clearAnimation();
			isLoading.setVisibility(View.GONE);
			
			if (state == 0) {// 请求成功
				try {
					// Example: [["a=1","b"],…,["x=p","y=q"]] sets the first vehicle view to "1",
					// the second to "--", and the alarm view to " p q".
					jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray mArray = jsonArray.getJSONArray(i);
						
						// The last inner array is always read as alarms, whatever the outer
						// length, and is written to group.get(i)[0], so the result must have
						// exactly four inner arrays for i to reach the alarm group.
						if (i == jsonArray.length() - 1) {// 报警信息
							String alarm = "";
							JSONArray mAlarm = jsonArray.getJSONArray(i);

							for (int k = 0; k < mAlarm.length(); k++) {
								String[] divisionAlarm = mAlarm.getString(k)
										.split("=");
								// Entries without '=' are skipped; split breaks on every '=', so
								// only the text between the first and second '=' is kept.
								if (divisionAlarm.length > 1) {
									alarm = alarm + " " + divisionAlarm[1];
								}
							}

							if (alarm.length() > 0) {
								group.get(i)[0].setText(alarm + "");
							} else {
								group.get(i)[0].setText("--");
							}
						} else {

							for (int j = 0; j < mArray.length(); j++) {
								String[] divisionStr = mArray.getString(j)
										.split("=");
								// Both "a" and "a=" give length 1, because split drops trailing
								// empty strings, so either shows "--".
								if (divisionStr.length == 1) {
									group.get(i)[j].setText("--");
								} else {
									group.get(i)[j].setText(divisionStr[1]);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {// 请求失败
				// Only state 1 with no earlier success opens the prompt; any other non-zero state,
				// or a failure after data is already shown, leaves the current values on screen.
				if (state == 1 && jsonArray == null) {
					promptDialog();
				}
			}
		}
	};	

	private TextView prompt_goback, prompt_request, prompt, prompt_content;

	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	private void promptDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View view = getLayoutInflater().inflate(R.layout.layout_prompt, null);
		dialog.setView(view);
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_prompt);
		// Example: with displayPx[1] = 1920 the window is 800 x 384 px, and the divider line gets
		// the same 800 px width at 1 px high.
		window.setLayout((int) (displayPx[1] / 2.4), displayPx[1] / 5);
		View line = window.findViewById(R.id.line);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (displayPx[1] / 2.4), 1);
		line.setLayoutParams(params);
		line.setBackgroundColor(getResources().getColor(R.color.black));
		
		prompt_goback = (TextView) window.findViewById(R.id.prompt_goback);
		prompt_request = (TextView) window.findViewById(R.id.prompt_request);
		prompt = (TextView) window.findViewById(R.id.prompt);
		prompt_content = (TextView) window.findViewById(R.id.prompt_content);

		prompt_goback.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 18 / 2);
		prompt_request.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 18 / 2);
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 12 / 2);
		prompt_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);

		prompt_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		// Retry restarts the spinner and registers detailResult and vehicleid with the service
		// again, as onServiceConnected does.
		prompt_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isLoading.setVisibility(View.VISIBLE);
				isLoading.setAnimation(new Tools().getRotateAnimation(context));
				isLoading.animate();
				detailService.setDetailListener(detailResult, vehicleid);
			}
		});
	}
}
