/*
 * Turns a JSONArray of mixed entries into rows of layout_vehicle, with each row sized from the
 * screen height. Entries with "VehGroupID" are groups: they show a group icon and "VehGroupName",
 * and a tap reports the group ID through EmuID. Other entries are vehicles: they show "C" as the
 * name, an icon chosen from the comma-separated "Status", and alarm or offline text. A tap on a
 * vehicle sends its "A" value and the array length through SelectReslut. The holder field is
 * overwritten on every getView call and only means anything within that call.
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

import com.galravio.interfas.EmuID;
import com.galravio.interfas.SelectReslut;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmuListAdapter extends BaseAdapter {
	private final JSONArray array;
	private final Context context;
	private ViewHolder holder;
	/**
	 * Index 1 is the height used for sizing. For a height of 1800 px, rows are 120 px, names are
	 * 40 px and state text is 30 px (integer division).
	 */
	private final int[] displayPx;
	public PopupWindow window;
	private SelectReslut selectReslut;
	private EmuID emuID;
	
	public EmuListAdapter(Context context,JSONArray array,SelectReslut selectReslut,EmuID emuID) {
		this.array = array;
		this.context = context;
		this.selectReslut = selectReslut;
		this.emuID = emuID;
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
		
		// Every element must be a JSON object, because the has calls below dereference it.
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
				// The entry is re-read at click time. The group test comes first, so an entry with
				// both keys counts as a group. Vehicle taps need "C" but send "A". An entry with
				// neither key does nothing.
				if(array.optJSONObject(position).has("VehGroupID")){
					emuID.state((array.optJSONObject(position).optString("VehGroupID")));
				}else if (array.optJSONObject(position).has("C")){
					selectReslut.result((array.optJSONObject(position).optString("A")),array.length());
					
				}
			}
		});
		// Each branch sets the icon and text, so a recycled row keeps nothing from its last entry,
		// except tvState visibility, which is never set back to visible.
		if(jsonObject.has("VehGroupID")){
			holder.ivState.setImageResource(R.drawable.ic_emu);
			holder.tvName.setText(jsonObject.optString("VehGroupName"));
			holder.tvState.setVisibility(View.GONE);
		}else{
			holder.tvName.setText(jsonObject.optString("C"));
			if(jsonObject.has("Status")){
				// Status needs at least two fields, and a third when field 1 is "1" and field 0 is
				// not. For example, "0,1,1" gives the online icon and "0,1,0" gives the parking
				// icon.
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
					// An empty "H" leaves the state text blank instead of showing a bare "离线:"
					// prefix.
					if(offlineTime!=null&&offlineTime.length()>0){
						holder.tvState.setText("离线:"+offlineTime);
					}else{
						holder.tvState.setText("");
					}
					// An alarm flag overrides the offline icon and text.
					if(mStatus[0].equals("1")){
						holder.ivState.setImageResource(R.drawable.ic_car_alarm);
						String alarm = jsonObject.optString("Alarm").replace("[", "").replace(",", "  ").replace("]", "");
						holder.tvState.setText(alarm);
					}
				}
			}else{
				// With no Status, the offline icon is shown with the raw "H" text, which is empty
				// when "H" is absent.
				holder.ivState.setImageResource(R.drawable.ic_car_offline);
				holder.tvState.setText(""+jsonObject.optString("H"));
			}

		}
		
		return view;
	}

	/**
	 * Kept in each row's tag so that recycled rows skip the findViewById lookups.
	 */
	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName,tvState;
	}

}
