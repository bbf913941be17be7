/*
 * Fetches and lists a vehicle's track history for a chosen time range. The range comes from a
 * dropdown offering today or yesterday, or from a custom form limited by checkDate to about three
 * days. getNotes requests server pages one after another and calls itself with a rising index for
 * as long as addDataToArray returns null. builder carries the joined pages between those calls.
 * When a load ends, refreshListView adds one entry holding the plate, range, track JSON and
 * mileage to the top of the static listNotes, which PathAdapter displays.
 */
package com.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.adapter.PathAdapter;
import com.galravio.data.UserKey;
import com.galravio.interfas.HttpResult;
import com.galravio.interfas.ListListener;
import com.galravio.net.HttpRequest;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.ToastUtil;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轨迹界面
 */
@SuppressLint("InlinedApi")
public class PathActivity extends Activity implements OnClickListener {
	/**
	 * Tag passed to every LogSwitch call in this class.
	 */
	private final String TAG = getClass().getSimpleName();
	private final Context context = this;

	/**
	 * Both come from the launching intent in initData; vehicleid is sent as the ID query
	 * parameter, and plate is copied into each list entry.
	 */
	private String vehicleid, plate;
	private RelativeLayout layoutTitle;
	private TextView tvBack, tvTitle, tvStart, tvStartDate, tvStartTime, tvEnd, tvEndDate, tvEndTime;
	private ImageView ivDate, ivLoading;
	private ListView listView;

	/**
	 * Pages joined so far for the load in progress; null means no page has arrived yet. getNotes
	 * clears it at index 0, and addDataToArray clears it whenever a load ends.
	 */
	private StringBuilder builder;
	private HttpRequest httpRequest;
	/**
	 * windowDate is the quick-choice dropdown under ivDate; windowSelect is the custom start/end
	 * form shown centred.
	 */
	private PopupWindow windowDate, windowSelect;
	/**
	 * Shared scratch calendar; each use first resets it with setTime before shifting days.
	 */
	private Calendar calendar;
	/**
	 * Pattern "yyyy-MM-dd HH:mm"; splitting its output on the space yields the date part at 0 and
	 * the time part at 1.
	 */
	private SimpleDateFormat formatTime;
	private PathAdapter adapter;

	/**
	 * Screen size in pixels, used as a width at index 0 and as a height at index 1 everywhere in
	 * this class.
	 */
	private int[] displayPx;

	/**
	 * Static, so entries outlive this activity instance for as long as the class stays loaded;
	 * initData reuses a non-null list. Each map has the keys plate, from, to, path and mile.
	 */
	public static List<Map<String, String>> listNotes;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置沉浸式状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// initWidget must run before initData, which reads layoutTitle, ivDate and displayPx.
		setContentView(R.layout.activity_path);

		initWidget();

		initData();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Opens the dropdown automatically once, when the window gains focus and no tracks are
		// listed. The empty-string tag marks it as done, so later focus changes do not reopen it.
		if (hasFocus && (listNotes == null || listNotes.isEmpty()) && ivDate.getTag() == null) {
			windowDate.showAsDropDown(ivDate);
			ivDate.setTag("");
		}

		super.onWindowFocusChanged(hasFocus);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_path_textview_back:
			finish();
			break;
		case R.id.activity_path_imageview_date:
			if (!windowDate.isShowing()) {
				windowDate.showAsDropDown(ivDate);
			} else {
				windowDate.dismiss();
			}
			break;
		case R.id.layout_selectdate_today:
			// Today runs from midnight to the current minute; at 14:35 the range is
			// "<date>%2000:00" to "<date>%2014:35". The %20 is an encoded space, because these
			// strings go straight into the query.
			String[] timeT = formatTime.format(new Date()).split(" ");
			String startToday = timeT[0] + "%20" + "00:00";
			String endToday = timeT[0] + "%20" + timeT[1];
			getNotes(new String[] { startToday, endToday }, 0);
			windowDate.dismiss();
			break;
		case R.id.layout_selectdate_yestoday:
			// Yesterday covers the whole previous day, 00:00 to 23:59, and is not passed through
			// checkDate.
			calendar.setTime(new Date());
			calendar.add(Calendar.DAY_OF_MONTH, -1);

			String[] timeY = formatTime.format(calendar.getTime()).split(" ");
			String startYestoday = timeY[0] + "%20" + "00:00";
			String endYestoday = timeY[0] + "%20" + "23:59";
			getNotes(new String[] { startYestoday, endYestoday }, 0);
			windowDate.dismiss();
			break;
		case R.id.layout_selectdate_custom:
			// The dropdown is closed before the custom form opens, so only one popup shows at a
			// time.
			windowDate.dismiss();

			ViewGroup root = new LinearLayout(context);
			@SuppressWarnings("deprecation")
			View view = getLayoutInflater().inflate(R.layout.activity_path, root, false);
			windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}
	}

	/** 初始化控件 */
	private void initWidget() {
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_path_layout_title);
		tvBack = (TextView) findViewById(R.id.activity_path_textview_back);
		ivDate = (ImageView) findViewById(R.id.activity_path_imageview_date);
		ivLoading = (ImageView) findViewById(R.id.activity_path_imageview_loading);
		// Hidden until getNotes starts a load at index 0.
		ivLoading.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.activity_path_textview_title);
		listView = (ListView) findViewById(R.id.activity_path_listview_notes);

		// 获取屏幕分辨率
		displayPx = new Tools().getDisplayPxWithoutStateBar(context);
	}

	/** 初始化数据 */
	private void initData() {
		// Calendar in the default locale; initData and the yesterday choice both shift it from the
		// current time.
		calendar = Calendar.getInstance(Locale.getDefault());

		vehicleid = getIntent().getStringExtra("vehicleid");
		plate = getIntent().getStringExtra("plate");
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

		// 设置标题布局的高度
		LayoutParams linearParams = (LayoutParams) layoutTitle.getLayoutParams();
		linearParams.width = LayoutParams.MATCH_PARENT;
		// The title bar is one fifteenth of the height, and its text is half of that. With a
		// height of 1920 this gives a 128 px bar, 64 px title text, and 42 px back text after
		// integer division.
		linearParams.height = displayPx[1] / 15;
		layoutTitle.setLayoutParams(linearParams);

		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);

		tvBack.setOnClickListener(this);
		ivDate.setOnClickListener(this);

		// 设置字体大小
		tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);

		windowDate = new PopupWindow(context);
		View view = LinearLayout.inflate(context, R.layout.layout_selectdate, null);
		windowDate.setContentView(view);
		// 设值默认点击外界无效，弹窗不会消失
		windowDate.setOutsideTouchable(false);
		windowDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		// Two thirds of the width, using integer division first: 1080 / 3 * 2 = 720.
		windowDate.setWidth(displayPx[0] / 3 * 2);
		windowDate.setHeight(LayoutParams.WRAP_CONTENT);

		TextView tvToday = (TextView) view.findViewById(R.id.layout_selectdate_today);
		tvToday.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvToday.setOnClickListener(this);
		TextView tvYestoday = (TextView) view.findViewById(R.id.layout_selectdate_yestoday);
		tvYestoday.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvYestoday.setOnClickListener(this);
		TextView tvCustom = (TextView) view.findViewById(R.id.layout_selectdate_custom);
		tvCustom.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvCustom.setOnClickListener(this);

		// 列表地址数据
		if (listNotes == null) {
			listNotes = new ArrayList<Map<String, String>>();
		}
		adapter = new PathAdapter(context, listNotes);
		listView.setAdapter(adapter);
		// Delete removes the row at index from the shared list. Play opens PlayActivity and passes
		// only that index.
		adapter.setListener(new ListListener() {
			public void result(int state, int index) {
				if (state == PathAdapter.Type_Delete) {
					listNotes.remove(index);
					adapter.notifyDataSetChanged();
				} else if (state == PathAdapter.Type_Play) {
					Intent intent = new Intent(context, PlayActivity.class);
					try {
						intent.putExtra("index", index);
						startActivity(intent);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", "Exception", e);
					}
				}
			}
		});

		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date, null);
		windowSelect.setContentView(viewSelect);
		// 设值默认点击外界无效，弹窗不会消失
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		windowSelect.setWidth(LayoutParams.MATCH_PARENT);
		windowSelect.setHeight(LayoutParams.WRAP_CONTENT);

		tvStart = (TextView) viewSelect.findViewById(R.id.window_date_textview_start);
		tvStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvStartDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_startdate);
		tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvStartTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_starttime);
		tvStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEnd = (TextView) viewSelect.findViewById(R.id.window_date_textview_end);
		tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEndDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_enddate);
		tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEndTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_endtime);
		tvEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);

		TextView tvCancle = (TextView) viewSelect.findViewById(R.id.window_date_textview_cancel);
		// Cancel only hides the form; the picked start and end values stay for the next time it
		// opens.
		tvCancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				windowSelect.dismiss();
			}
		});
		TextView tvSure = (TextView) viewSelect.findViewById(R.id.window_date_textview_sure);
		tvSure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Builds the range in the same encoded form as the quick choices. Nothing is
				// fetched, and neither window closes, unless checkDate accepts it.
				String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
				String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();

				if (checkDate(startCustom, endCustom)) {
					getNotes(new String[] { startCustom, endCustom }, 0);
					windowDate.dismiss();
					windowSelect.dismiss();
				}
			}
		});

		// Default start is three days ago at 00:00. The end, set below, is one day ago at 23:59,
		// so the default span is 2 days 23:59 and passes checkDate.
		calendar.setTime(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, -3);
		String[] date = formatTime.format(calendar.getTime()).split(" ");
		tvStartDate.setText(date[0]);
		tvStartTime.setText("00:00");
		tvStartDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String date = tvStartDate.getText().toString();
				// Reads year, month and day back out of the yyyy-MM-dd text by dash position. The
				// month is passed as month - 1 because DatePickerDialog months start at 0.
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));

				new DatePickerDialog(context, new OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						String changeDate;
						// Pads month and day to two digits to keep the yyyy-MM-dd form. For
						// example, monthOfYear 2 and day 5 become "-03-05".
						if (monthOfYear + 1 <= 9 && dayOfMonth <= 9) {
							changeDate = year + "-0" + (monthOfYear + 1) + "-0" + dayOfMonth;
						} else if (monthOfYear + 1 > 9 && dayOfMonth <= 9) {
							changeDate = year + "-" + (monthOfYear + 1) + "-0" + dayOfMonth;
						} else if (monthOfYear + 1 <= 9 && dayOfMonth > 9) {
							changeDate = year + "-0" + (monthOfYear + 1) + "-" + dayOfMonth;
						} else {
							changeDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						}
						tvStartDate.setText(changeDate);

						String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						// Here checkDate only shows a warning toast; the chosen value stays in
						// place either way.
						checkDate(startCustom, endCustom);
					}
				}, year, month - 1, day).show();
			}
		});
		tvStartTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String time = tvStartTime.getText().toString();
				// Splits the HH:mm text at the colon to seed the 24-hour picker.
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));

				new TimePickerDialog(context, new OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String changeTime;
						// Pads hour and minute to two digits, so 7 and 5 become "07:05".
						if (hourOfDay <= 9 && minute <= 9) {
							changeTime = "0" + hourOfDay + ":0" + minute;
						} else if (hourOfDay <= 9 && minute > 9) {
							changeTime = "0" + hourOfDay + ":" + minute;
						} else if (hourOfDay > 9 && minute <= 9) {
							changeTime = hourOfDay + ":" + "0" + minute;
						} else {
							changeTime = hourOfDay + ":" + minute;
						}
						tvStartTime.setText(changeTime);

						String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, hour, mini, true).show();
			}
		});

		// The calendar is still three days back, so adding two gives yesterday's date for the
		// default end.
		calendar.add(Calendar.DAY_OF_MONTH, 2);
		date = formatTime.format(calendar.getTime()).split(" ");
		tvEndDate.setText(date[0]);
		tvEndTime.setText("23:59");
		tvEndDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String date = tvEndDate.getText().toString();
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));

				new DatePickerDialog(context, new OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						String changeDate;
						if (monthOfYear + 1 <= 9 && dayOfMonth <= 9) {
							changeDate = year + "-0" + (monthOfYear + 1) + "-0" + dayOfMonth;
						} else if (monthOfYear + 1 > 9 && dayOfMonth <= 9) {
							changeDate = year + "-" + (monthOfYear + 1) + "-0" + dayOfMonth;
						} else if (monthOfYear + 1 <= 9 && dayOfMonth > 9) {
							changeDate = year + "-0" + (monthOfYear + 1) + "-" + dayOfMonth;
						} else {
							changeDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						}
						tvEndDate.setText(changeDate);

						String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, year, month - 1, day).show();
			}
		});
		tvEndTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String time = tvEndTime.getText().toString();
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));

				new TimePickerDialog(context, new OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String changeTime;
						if (hourOfDay <= 9 && minute <= 9) {
							changeTime = "0" + hourOfDay + ":0" + minute;
						} else if (hourOfDay <= 9 && minute > 9) {
							changeTime = "0" + hourOfDay + ":" + minute;
						} else if (hourOfDay > 9 && minute <= 9) {
							changeTime = hourOfDay + ":" + "0" + minute;
						} else {
							changeTime = hourOfDay + ":" + minute;
						}
						// Unlike the other three pickers, this one sets the end time without
						// calling checkDate; the range is only checked when Sure is pressed.
						tvEndTime.setText(changeTime);
					}
				}, hour, mini, true).show();
			}
		});
	}

	/**
	 * 获取车辆轨迹数据
	 * 
	 * @param index
	 */
	private void getNotes(final String[] date, final int index) {
		// Uid and Token come from the logged-in user's JSON. date[0] and date[1] already contain
		// %20 in place of the space.
		JSONObject object = UserKey.JsonUser;
		// 拼接请求地址
		String address = UserKey.AddressLoginServer + "GetHistory?";
		address += "&uid=" + object.optString("Uid");
		address += "&from=" + date[0];
		address += "&to=" + date[1];
		address += "&ID=" + vehicleid;
		address += "&token=" + object.optString("Token");
		address += "&index=" + index;
		// The random value makes each request URL differ, even for repeated pages and ranges.
		address += "&r=" + Math.random();

		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		}

		// Index 0 starts a new load: it discards any earlier partial pages and shows the toast and
		// the rotating spinner.
		if (index == 0) {
			builder = null;
			ToastUtil.show(context, "正在获取数据");

			ivLoading.setAnimation(new Tools().getRotateAnimation(context));
			ivLoading.animate();
			ivLoading.setVisibility(View.VISIBLE);
		}

		httpRequest.doSend(address, new HttpResult() {

			public void result(int state, String content) {
				// Only HTTP_DONE is taken as a reply to parse. Any other state ends the whole load
				// with a failure toast and hides the spinner, even part way through paging.
				if (state == HttpRequest.HTTP_DONE) {
					String path = addDataToArray(content);

					// A null result means the end marker has not arrived yet, so the next page is
					// requested with the same range. The chain runs until a reply that is not a
					// page comes back or a request fails.
					if (path == null) {
						getNotes(date, index + 1);
					} else {// 返回数据
						refreshListView(date, path);

						ivLoading.clearAnimation();
						ivLoading.setVisibility(View.GONE);
					}
				} else {
					ToastUtil.show(context, "获取数据失败");

					ivLoading.clearAnimation();
					ivLoading.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 将服务器返回的数据添加到数组中
	 * 
	 * @param content
	 * @return
	 */
	private String addDataToArray(String content) {
		// The first reply, and every page after it, yields null, which makes getNotes ask for the
		// next page. The end marker ends the load with the pages joined so far; any other reply,
		// or one that throws, ends it with that reply.
		String result = null;

		try {
			// The first reply of a load is stored as it is and starts the array the later pages
			// join onto.
			if (builder == null) {
				builder = new StringBuilder();
				builder.append(content);
			} else if (content.startsWith("[") && content.endsWith("]")) {
				// Swaps the trailing "]" for "," and appends the page without its "[". Joining
				// "[a]" with "[b,c]" gives "[a,b,c]".
				builder.replace(builder.length() - 1, builder.length(), ",");
				builder.append(content.substring(1, content.length()));
			} else if (content.startsWith("{") && content.endsWith("}") && new JSONObject(content).has("IsOver")) {
				result = builder.toString();

				builder = null;
			} else {
				// Any other reply ends the load and is returned unchanged, so refreshListView
				// decides what to do with it.
				result = content;
				builder = null;
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "addDataToArray", "拼接车辆数组出错", e);
			result = content;
			builder = null;
		}

		return result;
	}

	/**
	 * 更新列表数据
	 * 
	 * @param content
	 */
	private void refreshListView(String[] date, String content) {
		try {
			// A reply in braces, such as a bare object from the server, holds no track array and
			// only produces a toast.
			if (!content.startsWith("{") || !content.endsWith("}")) {
				JSONArray array = new JSONArray(content);
				// Mileage is the last positive RunMile minus the first positive RunMile, with
				// absent values read as -1 and skipped. For the values 0, 1200, 1250, 0 this gives
				// 1250 - 1200 = 50. A negative difference is clamped to 0.
				int startMile = 0;
				int endMile = 0;

				for (int i = 0; i < array.length(); i++) {
					int dx = array.optJSONObject(i).optInt("RunMile", -1);
					if (dx > 0) {
						startMile = array.optJSONObject(i).optInt("RunMile");
						break;
					}
				}
				for (int i = array.length() - 1; i >= 0; i--) {
					int dx = array.optJSONObject(i).optInt("RunMile", -1);
					if (dx > 0) {
						endMile = array.optJSONObject(i).optInt("RunMile");
						break;
					}
				}

				int sumMile = endMile - startMile;
				if (sumMile < 0) {
					sumMile = 0;
				}

				Map<String, String> item = new HashMap<String, String>();
				item.put("plate", plate);
				item.put("from", date[0]);
				item.put("to", date[1]);
				item.put("path", array.toString());
				item.put("mile", "" + sumMile);
				// Inserted at position 0, so the newest load appears at the top of the list.
				listNotes.add(0, item);
				adapter.notifyDataSetChanged();
			} else {
				ToastUtil.show(context, "没有获取到轨迹信息");
			}
		} catch (Exception e) {
			// Parse failures are only logged; getNotes still hides the spinner afterwards.
			LogSwitch.e(TAG, "refreshListView", "Exception", e);
		}
	}

	/**
	 * 检测时间
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	private boolean checkDate(String startDate, String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

		try {
			Date dateStart = sdf.parse(startDate.replace("%20", " "));
			Date dateEnd = sdf.parse(endDate.replace("%20", " "));
			// Counts whole 24-hour periods, truncated. A span of 3 days 23 hours gives 3 and
			// passes the check below, while exactly 4 days fails it.
			int days = (int) ((dateEnd.getTime() - dateStart.getTime()) / (24 * 3600 * 1000));

			// A start equal to or after the end is rejected with a toast.
			if (dateStart.getTime() >= dateEnd.getTime()) {
				ToastUtil.show(context, "开始时间不能大于或等于结束时间");
				return false;
			}
			if (days > 3) {
				ToastUtil.show(context, "时间跨度不能超过3天");
				return false;
			}
		} catch (ParseException e) {
			LogSwitch.e(TAG, "onClick", "ParseException", e);
		}

		return true;
	}
}
