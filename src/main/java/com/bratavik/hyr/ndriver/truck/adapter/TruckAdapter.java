/*
 * Backs a list of Truck records in which each row's call area starts a phone call to that truck's
 * number. The list starts empty rather than null. setData swaps the list and requests a redraw.
 * getView caches row views in a ViewHolder stored in each view's tag, and its only per-row binding
 * is the click listener on the call area.
 */
package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.truck.entity.Truck;

import java.util.ArrayList;
import java.util.List;

public class TruckAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	/**
	 * The constructor sets this to an empty ArrayList, so getCount is 0 before setData. A null
	 * passed to setData is still treated as empty by getCount and getItem.
	 */
	private List<Truck> truckList = null;// 数据源

	public TruckAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		truckList = new ArrayList<Truck>();
	}

	@Override
	public int getCount() {
		return truckList == null ? 0 : truckList.size();
	}

	@Override
	public Object getItem(int position) {
		return truckList == null ? null : truckList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setData(List<Truck> truckList) {
		// The caller's list itself is kept, so later changes the caller makes to it appear on the
		// next redraw.
		this.truckList = truckList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Declared final so the click listener below can capture this row's truck.
		final Truck truck = truckList.get(position);
		if (truck == null) {
			return null;
		}
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_truck, null);
			
			viewHolder.tvLicense = (TextView) convertView.findViewById(R.id.tv_license);
			viewHolder.tvLength = (TextView) convertView.findViewById(R.id.tv_length);
			viewHolder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.tvDriver = (TextView) convertView.findViewById(R.id.tv_driver);
			viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
			viewHolder.llCall = (LinearLayout) convertView.findViewById(R.id.ll_call);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A new listener is attached on every bind and replaces the one from the row's previous
		// position. A recycled row therefore dials the truck it now shows.
		viewHolder.llCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel://" + truck.getPhone())));
			}
		});
		return convertView;
	};

	class ViewHolder {
		TextView tvLicense;
		TextView tvLength;
		TextView tvType;
		TextView tvTime;
		TextView tvAddress;
		TextView tvDriver;
		TextView tvComment;
		/**
		 * This is the only holder view that gets a listener, and tapping it calls that row's
		 * truck.
		 */
		LinearLayout llCall;//拨打电话
	}
}
