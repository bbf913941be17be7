/*
 * Shows a list of track records, each a string map holding "plate", "from", "to" and "mile", as
 * rows of layout_path with text sized from the screen height. Each row's delete and play icons
 * call the ListListener set through setListener. The call passes Type_Delete or Type_Play and the
 * row position, and the handling is left to that listener. Clicks are ignored while no listener is
 * set.
 */
package com.galravio.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.interfas.ListListener;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import java.util.List;
import java.util.Map;

public class PathAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Every map needs "from" and "to", because getView calls replaceAll on them; a missing "plate"
	 * or "mile" just prints "null".
	 */
	private final List<Map<String, String>> listNotes;
	private LayoutInflater inflater;
	private ViewHolder holder;
	private final int[] displayPx;
	private ListListener listListener;
	/**
	 * Passed as the first argument to ListListener.result to say which icon was tapped.
	 */
	public static final int Type_Delete = 0;
	public static final int Type_Play = 1;

	public PathAdapter(Context context,List<Map<String, String>> list) {
		this.listNotes = list;
		inflater = LayoutInflater.from(context);
		Tools t = new Tools();
		displayPx = t.getDisplayPxWithoutStateBar(context);
	}

	@Override
	public int getCount() {
		return listNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return listNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		LogSwitch.v(TAG, "getView", null);
		Map<String, String> data = listNotes.get(position);
		if(view==null){
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.layout_path, parent, false);
			holder.tvPlate = (TextView)view.findViewById(R.id.layout_path_textview_plate);
			// For a height of 1800 px: 1800/15 gives 120, divided by 2.5 gives 48 px for the
			// plate; the other labels get 120/3, which is 40 px.
			holder.tvPlate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (displayPx[1]/15/2.5));
			holder.ivDelete = (ImageView)view.findViewById(R.id.layout_path_imageview_delete);
			holder.tvFrom = (TextView)view.findViewById(R.id.layout_path_textview_from);
			holder.tvFrom.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/3);
			holder.tvTo = (TextView)view.findViewById(R.id.layout_path_textview_to);
			holder.tvTo.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/3);
			holder.tvMile = (TextView)view.findViewById(R.id.layout_path_textview_mile);
			holder.tvMile.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/3);
			holder.ivPlay = (ImageView)view.findViewById(R.id.layout_path_imageview_play);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		
		holder.tvPlate.setText("车牌:"+data.get("plate"));
		// Encoded spaces are decoded for display, e.g. "a%20b" becomes "a b".
		holder.tvFrom.setText("起始时间:"+data.get("from").replaceAll("%20", " "));
		holder.tvTo.setText("结束时间:"+data.get("to").replaceAll("%20", " "));
		holder.tvMile.setText("行驶里程:"+data.get("mile")+"公里");
		
		// Both listeners are rebound on every bind so that a recycled row reports its current
		// position.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the rows are drawn still
				// receives later clicks.
				if (listListener != null) {
					listListener.result(Type_Delete,position);
				}
			}
		});
		holder.ivPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listListener != null) {
					listListener.result(Type_Play,position);
				}
			}
		});
		return view;
	}

	final class ViewHolder {
		private ImageView ivDelete,ivPlay;
		private TextView tvPlate,tvFrom,tvTo,tvMile;
	}

	/**
	 * Can be called at any time, and the new listener is used on the next click. Passing null
	 * disables the callbacks.
	 */
	public void setListener(ListListener listListener) {
		this.listListener = listListener;
	}
}
