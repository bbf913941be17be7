/*
 * Shows account strings in rows inflated from username_list_item, reusing rows through a
 * ViewHolder kept in each row's tag. Tapping a row passes that row's string to the LoginResult
 * given at construction, and a null LoginResult makes taps do nothing. The list is held by
 * reference, so changes to it appear after notifyDataSetChanged.
 */
package com.galravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.interfas.LoginResult;
import com.galravio.vmparty.R;

import java.util.List;

/**
 * 已保存账号的下拉列表，点击一行把该账号交给LoginResult
 */
public class LoginAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> list;
	private final LoginResult loginResult;

	public LoginAdapter(Context context, List<String> list, LoginResult loginResult) {
		this.context = context;
		this.list = list;
		this.loginResult = loginResult;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the position.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// With attachToRoot false the row gets layout params from the parent, and the ListView
			// attaches it later.
			view = LayoutInflater.from(context).inflate(R.layout.username_list_item, parent, false);
			holder.tvName = (TextView) view.findViewById(R.id.username);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tvName.setText(list.get(position));
		// Rebound on every call, so a recycled row hands over its current account.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginResult != null) {
					loginResult.result(list.get(position));
				}
			}
		});
		return view;
	}

	final class ViewHolder {
		private TextView tvName;
	}
}
