/*
 * Lists DictModel values as distance choices and highlights the row at selectedPosition. Each
 * value gets a " 米" unit suffix, except the literal "其他" entry. The list is fixed at construction.
 * getView recycles rows with a ViewHolder kept in the view tag and restyles every row on each
 * bind.
 */
package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.DictModel;

import java.util.List;

public class SubAdapter extends BaseAdapter {
	LayoutInflater layoutInflater;
	List<DictModel> dictList;
	private int selectedPosition = -1;//选中的position
	Context context;

	public SubAdapter(Context context, List<DictModel> dictList) {
		super();
		this.context = context;
		this.dictList = dictList;
		// LayoutInflater.from performs this same system-service lookup, so this matches how the
		// sibling adapters get their inflater.
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return dictList == null ? 0 : dictList.size();
	}

	@Override
	public Object getItem(int position) {
		return dictList == null ? null : dictList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// getCount returns 0 for a null list, so this read is reached only when dictList is
		// non-null.
		DictModel dict = dictList.get(position);
		
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.item_sublist, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tv);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		//设置选中状态的颜色
		if(selectedPosition == position){
			holder.textView.setTextColor(context.getResources().getColor(R.color.blue));
			holder.layout.setBackgroundResource(R.drawable.bg_item_pressed);
		}else{
			holder.textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
			holder.layout.setBackgroundResource(R.drawable.bg_item_normal);
		}
		
		// For example, a value of "500" shows as "500 米", while "其他" shows unchanged. A null value
		// throws here, so every entry needs one.
		if(!dict.getValue().equals("其他")){
			holder.textView.setText(dict.getValue()+" 米");
		}else{
			holder.textView.setText(dict.getValue());
		}
		
		return convertView;
	}
	
	//变色
	public void setSelectedPosition(int position){
		// Stores the index only. The highlight moves when rows are bound again.
		selectedPosition = position;
	}
	
	class ViewHolder {
		TextView textView;
		LinearLayout layout;
	}

}
