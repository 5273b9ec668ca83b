package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.City;

import java.util.List;

/**
 * Cities of the chosen province for the right list, with the row at selectedPosition highlighted.
 */
public class CityAdapter extends BaseAdapter {
	LayoutInflater layoutInflater;
	List<City> list;
	private int selectedPosition = -1;//选中的position
	Context context;

	public CityAdapter(Context context, List<City> list) {
		super();
		this.context = context;
		this.list = list;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_sublist, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tv);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//设置选中状态的颜色
		if (selectedPosition == position) {
			holder.textView.setTextColor(context.getResources().getColor(R.color.blue));
			holder.layout.setBackgroundResource(R.drawable.bg_item_pressed);
		} else {
			holder.textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
			holder.layout.setBackgroundResource(R.drawable.bg_item_normal);
		}
		holder.textView.setText(list.get(position).getName());

		return convertView;
	}

	//变色
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	class ViewHolder {
		TextView textView;
		LinearLayout layout;
	}

}
