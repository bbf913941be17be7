/*
 * Turns a JSONArray of vehicle entries into rows of layout_vehicle, with each row sized from the
 * screen height. The name comes from "C", and the icon and state text come from the
 * comma-separated "Status" plus the "Alarm" and "H" fields. A tap sends the entry's "A" value and
 * the array length through SelectReslut. typeid, fixed at construction, decides whether alarms
 * also override the look of offline vehicles.
 */
package com.galravio.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.interfas.SelectReslut;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {
	private final JSONArray array;
	private final Context context;
	private ViewHolder holder;
	/**
	 * Index 1 is the height used for sizing. For a height of 1800 px, rows are 120 px, names 40 px
	 * and state text 30 px (integer division).
	 */
	private final int[] displayPx;
	public PopupWindow window;
	private SelectReslut selectReslut;
	/**
	 * Only the value 3 changes behaviour: it lets an alarm flag override an offline row.
	 */
	private int typeid;
	
	public ListAdapter(Context context,JSONArray array,SelectReslut selectReslut,int typeid) {
		this.array = array;
		this.context = context;
		this.selectReslut = selectReslut;
		this.typeid = typeid;
		Tools t = new Tools();
		displayPx = t.getDisplayPxWithoutStateBar(context);
	}
	
	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		// Every element must be a JSON object, because the has and optString calls below
		// dereference it.
		JSONObject jsonObject = array.optJSONObject(position);
		if(view==null){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.layout_vehicle, parent, false);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,displayPx[1]/15);
			view.setLayoutParams(param);
			holder.ivState = (ImageView)view.findViewById(R.id.layout_vehicle_imageview_state);
			holder.tvName = (TextView)view.findViewById(R.id.layout_vehicle_textview_plate);
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX,displayPx[1]/15/3);
			holder.tvState = (TextView)view.findViewById(R.id.layout_vehicle_textview_state);
			holder.tvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/4);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		//对每一个item添加一个点击事件
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Entries without "A" ignore taps; the length sent is the whole array's, not the
				// index.
				if(array.optJSONObject(position).has("A")){
					selectReslut.result((array.optJSONObject(position).optString("A")),array.length());
				}
			}
		});
		holder.tvName.setText(jsonObject.optString("C"));
		if(jsonObject.has("Status")){
			// Status needs two fields, and a third when field 1 is "1" and field 0 is not. For
			// example, "0,1,1" gives the online icon and "1,1" gives the alarm icon.
			String[] mStatus = jsonObject.optString("Status").split(",");
			if(mStatus[1].equals("1")){
				if(mStatus[0].equals("1")){
					holder.ivState.setImageResource(R.drawable.ic_car_alarm);
					// Formats an array-like string, e.g. "[a,b]" becomes "a  b".
					String alarm = jsonObject.optString("Alarm").replace("[", "").replace(",", "  ").replace("]", "");
					holder.tvState.setText(alarm);
				}else{
					if(mStatus[2].equals("1")){
						holder.ivState.setImageResource(R.drawable.ic_car_online);
					}else{
						holder.ivState.setImageResource(R.drawable.ic_car_parking);
					}
					holder.tvState.setText("");
				}
			}else{
				holder.ivState.setImageResource(R.drawable.ic_car_offline);
				String offlineTime = jsonObject.optString("H");
				// An empty "H" leaves the state text blank instead of showing a bare "离线:" prefix.
				if(offlineTime!=null&&offlineTime.length()>0){
					holder.tvState.setText("离线:"+offlineTime);
				}else{
					holder.tvState.setText("");
				}
				// For other typeid values, an offline vehicle keeps the offline icon even when
				// field 0 is "1".
				if(typeid==3){
					if(mStatus[0].equals("1")){
						holder.ivState.setImageResource(R.drawable.ic_car_alarm);
						String alarm = jsonObject.optString("Alarm").replace("[", "").replace(",", "  ").replace("]", "");
						holder.tvState.setText(alarm);
					}
				}
			}
		}else{
			// With no Status, the offline icon is shown with the raw "H" text, which is empty when
			// "H" is absent.
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
			holder.tvState.setText(""+jsonObject.optString("H"));
		}

		return view;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName,tvState;
	}

}
