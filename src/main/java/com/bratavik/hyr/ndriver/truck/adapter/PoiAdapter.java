/*
 * Shows Baidu map PoiInfo results as a list of addresses. The row at selectedPosition gets blue
 * text and the pressed background, and every other row gets dark gray text and the normal
 * background. Data comes from the constructor or setData and is read by index in getView, which
 * recycles rows through a ViewHolder stored in each view's tag.
 */
package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.bratavik.hyr.ndriver.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<PoiInfo> poiInfoList;
	private int selectedPosition = -1;//选中的position
	
	public PoiAdapter(Context context){
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public PoiAdapter(Context context, List<PoiInfo> poiInfo){
		super();
		this.context = context;
		this.poiInfoList = poiInfo;
		inflater = LayoutInflater.from(context);
	}
	
	public void setData(List<PoiInfo> poiInfoList){
		// Replaces the list reference without calling notifyDataSetChanged. The widget sees the
		// new rows when it next asks for the count and views.
		this.poiInfoList = poiInfoList;
	}
	
	@Override
	public int getCount() {
		return poiInfoList == null ? 0 : poiInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return poiInfoList == null ? null : poiInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PoiInfo poiInfo = poiInfoList.get(position);
		
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_mylist, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tv);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
			convertView.setTag(holder);
		}else{
			holder	= (ViewHolder) convertView.getTag();
		}
		
		//设置选中状态的颜色
		if(selectedPosition == position){
			holder.textView.setTextColor(context.getResources().getColor(R.color.blue));
			holder.layout.setBackgroundResource(R.drawable.bg_item_pressed);
		}else{
			holder.textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
			holder.layout.setBackgroundResource(R.drawable.bg_item_normal);
		}
		
		// Only the address field of each PoiInfo is shown.
		holder.textView.setText(poiInfo.address);
		
		return convertView;
	}
	
	//变色
	public void setSelectedPosition(int position){
		// For example, after setSelectedPosition(2), row 2 is painted blue and the others gray
		// once those rows are bound again.
		selectedPosition = position;
	}
	
	class ViewHolder {
		TextView textView;
		LinearLayout layout;
	}

}
