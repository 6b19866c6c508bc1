/*
 * Binds a list of common addresses to rows, each showing province and city joined by a space on
 * one line and the detail on the next. Rows are recycled with a Holder kept in the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.elletra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elletra.activity.R;
import com.elletra.entity.Address;
import com.elletra.entity.User;

import java.util.List;

/**
 * Rows of common addresses: province and city above, the detail below.
 */
public class AddressAdapter extends BaseAdapter {
	private Context context;
	private List<Address> list;
	private User user;

	static class Holder {
		TextView tv_address;
		TextView tv_info;
	}

	public AddressAdapter(Context context, List<Address> list, User user) {
		super();
		this.context = context;
		this.list = list;
		this.user = user;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.adapter_address, null);
			holder = new Holder();
			holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
			holder.tv_info = (TextView) view.findViewById(R.id.tv_info);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		Address address = list.get(position);
		// A space always separates the two parts, so an address with an empty city shows as the
		// province followed by a space.
		holder.tv_address.setText(address.getSheng() + " " + address.getShi());
		holder.tv_info.setText(address.getDetail());
		return view;
	}
}
