/*
 * Feeds DictModel entries to a list widget as radio-button rows, each showing the entry's value
 * beside a selected or unselected icon. The list arrives through the constructor or setData, and
 * setData also asks attached views to redraw. getView reuses recycled rows through a ViewHolder
 * kept in the view tag. Only the row whose index equals selectedPosition gets the selected icon.
 */
package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.DictModel;

import java.util.List;

public class CmptAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<DictModel> dictList;
	/**
	 * -1 matches no row index, so no radio starts checked.
	 */
	private int selectedPosition = -1;//选中的position
	
	/**
	 * 构造器
	 * @param context
	 */
	public CmptAdapter(Context context){
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 构造器
	 * @param context
	 * @param dictList:数据源
	 */
	public CmptAdapter(Context context, List<DictModel> dictList) {
		super();
		this.context = context;
		this.dictList = dictList;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 设置数据源
	 * @param dictList
	 */
	public void setData(List<DictModel> dictList){
		this.dictList = dictList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the widget asks getView for no rows while dictList is
		// null.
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
		
		DictModel dict = dictList.get(position);
		
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_cmpt, null);
			
			viewHolder = new ViewHolder();
			viewHolder.ivReason = (ImageView) convertView.findViewById(R.id.iv_reason);
			viewHolder.tvReason = (TextView) convertView.findViewById(R.id.tv_reason);
			viewHolder.llReason = (LinearLayout) convertView.findViewById(R.id.ll_reason);
			
			// Keeping the holder in the tag lets a recycled row skip the findViewById lookups in
			// the else branch.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//设置选中状态的图标
		if(selectedPosition  == position){
			// Both branches set an icon, so a recycled row that was selected at another index is
			// reset here.
			viewHolder.ivReason.setImageResource(R.drawable.icon_radio_selected);
		}else{
			viewHolder.ivReason.setImageResource(R.drawable.icon_radio_normal);
		}
		
		viewHolder.tvReason.setText(dict.getValue());
		
		return convertView;
	}
	
	class ViewHolder{
		ImageView ivReason;
		TextView tvReason;
		LinearLayout llReason;
	}
	
	//设置选中项
	public void setSelectedPosition(int position){
		// Only stores the index. Icons change when getView binds the rows again, for example after
		// notifyDataSetChanged.
		selectedPosition = position;
	}
	
}
