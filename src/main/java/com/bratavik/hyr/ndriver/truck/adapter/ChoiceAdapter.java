/*
 * Base adapter for single-choice lists. It inflates the layout passed to the constructor, which
 * must contain views with ids tv and ll_layout, and keeps those views in a ViewHolder. The row at
 * selectedPosition is painted blue on the pressed background and every other row gray on the
 * normal one. Subclasses supply only getText for each row's label.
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

import java.util.List;

/**
 * Single-choice list of named items for the pickers, with the row at selectedPosition highlighted
 * as SubAdapter does; subclasses give the row layout and each item's text.
 */
public abstract class ChoiceAdapter<T> extends BaseAdapter {
	LayoutInflater layoutInflater;
	List<T> list;
	/**
	 * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;//选中的position
	Context context;
	private int layout;

	public ChoiceAdapter(Context context, List<T> list, int layout) {
		super();
		this.context = context;
		this.list = list;
		this.layout = layout;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Called from getView for each row shown, so it runs again on every scroll and refresh.
	 */
	protected abstract String getText(T item);

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never asked for a row of a null list.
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
		// Recycled rows reuse the holder stored in the tag instead of looking the views up again.
		if (convertView == null) {
			convertView = layoutInflater.inflate(layout, null);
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
		holder.textView.setText(getText(list.get(position)));

		return convertView;
	}

	//变色
	public void setSelectedPosition(int position) {
		// Only stores the index; the caller must call notifyDataSetChanged for the highlight to
		// move.
		selectedPosition = position;
	}

	class ViewHolder {
		TextView textView;
		LinearLayout layout;
	}

}
