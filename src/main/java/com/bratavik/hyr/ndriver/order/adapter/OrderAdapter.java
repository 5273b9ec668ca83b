/*
 * Binds Order rows into the item_order layout for a list in which each row has a grab button. Rows
 * come from setData, which also rebuilds flagList, a per-position list of "no" or "click" marks
 * kept in step with orderList; setFlag changes one mark and redraws. getView first picks the
 * button's look from the order's status, then lets a "click" mark and then isSnatched == 1
 * override it with the disabled taken look. A click on the status area posts a message with what =
 * 5 and the row position to the Handler given to setHandler, which decides what happens next.
 */
package com.bratavik.hyr.ndriver.order.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.order.entity.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private Handler mHandler = null;

    /**
     * Holds the list passed to setData without copying it; getView indexes it directly.
     */
    private List<Order> orderList = null;
    /**
     * One entry per row of orderList, matched by position. "click" forces the taken look in
     * getView.
     */
    private List<String> flagList = new ArrayList<String>();

    public OrderAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        orderList = new ArrayList<Order>();
    }

    @Override
    public int getCount() {
        return orderList == null ? 0 : orderList.size();
    }

    @Override
    public Object getItem(int position) {
        return orderList == null ? null : orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Starts one "no" flag for each row in the new list. Flags are indexed by position, so the
     * old ones are cleared, and a "click" mark does not pass to another order at that position.
     */
    public void setData(List<Order> orderList) {
        this.orderList = orderList;
        flagList.clear();
        for (int i = 0; i < orderList.size(); i++) {
            flagList.add("no");
        }
        notifyDataSetChanged();
    }

    /**
     * position must be an index in the current list, since flagList holds only that many entries.
     * The redraw lets getView apply the new mark.
     */
    public void setFlag(int position, String flag) {
        flagList.set(position, flag);
        notifyDataSetChanged();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null entry in the list produces a null view.
        final Order order = orderList.get(position);
        View view = null;
        if (order == null) {
            view = null;
        } else {
            ViewHolder viewHolder = null;
            // Rows are recycled. Each branch below resets the enabled state, background and text,
            // so a reused view does not keep its old state.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_order, null);

                viewHolder.tvAddressBegin = (TextView) convertView
                        .findViewById(R.id.tv_order_address_begin);
                viewHolder.tvAddressBeginDetail = (TextView) convertView
                        .findViewById(R.id.tv_order_address_begin_detail);
                viewHolder.tvAddressEnd = (TextView) convertView
                        .findViewById(R.id.tv_order_address_end);
                viewHolder.tvAddressEndDetail = (TextView) convertView
                        .findViewById(R.id.tv_order_address_end_detail);
                viewHolder.tvMileage = (TextView) convertView
                        .findViewById(R.id.tv_order_mileage);
                viewHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tv_order_time);
                viewHolder.tvLength = (TextView) convertView
                        .findViewById(R.id.tv_order_length);
                viewHolder.tvType = (TextView) convertView
                        .findViewById(R.id.tv_order_type);
                viewHolder.tvCompany = (TextView) convertView
                        .findViewById(R.id.tv_order_company);
                viewHolder.tvStatus = (TextView) convertView
                        .findViewById(R.id.tv_order_status);
                viewHolder.llStatus = (LinearLayout) convertView
                        .findViewById(R.id.ll_order_status);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvAddressBegin.setText(order.getFromcity_name());
            viewHolder.tvAddressBeginDetail.setText(order.getFromarea());
            viewHolder.tvAddressEnd.setText(order.getTocity_name());
            viewHolder.tvAddressEndDetail.setText(order.getToarea());
            viewHolder.tvLength.setText(order.getLength_name() + "米");
            viewHolder.tvCompany.setText(order.getOrgname());

            // Keeps characters 5 to 15 of posttime; for a value shaped yyyy-MM-dd HH:mm:ss that is
            // "MM-dd HH:mm". The string needs at least 16 characters.
            String time = order.getPosttime();
            if (time != null) {
                time = time.substring(5, 16);
            }
            viewHolder.tvTime.setText(time);

            viewHolder.tvType.setText(order.getCarriagetype_name());
            viewHolder.tvMileage.setText("总里程" + order.getDistance() + "公里");
            // Statuses 10 and 30, and any value not listed, show a grab button that can be
            // pressed. 20 shows as taken, 40 to 60 show as a closed deal, and 70 as cancelled.
            if (order.getStatus() == 10) {
                viewHolder.llStatus.setEnabled(true);
                viewHolder.llStatus
                        .setBackgroundResource(R.drawable.bg_style_blue);
                viewHolder.tvStatus.setTextSize(40);
                viewHolder.tvStatus.setText("抢");
            } else if (order.getStatus() == 20) {
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(30);
                viewHolder.tvStatus.setText("已抢");
            } else if (order.getStatus() == 30) {
                viewHolder.llStatus.setEnabled(true);
                viewHolder.llStatus
                        .setBackgroundResource(R.drawable.bg_style_blue);
                viewHolder.tvStatus.setTextSize(40);
                viewHolder.tvStatus.setText("抢");
            } else if (order.getStatus() == 40) {
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(20);
                viewHolder.tvStatus.setText("已成交");
            } else if (order.getStatus() == 50) {
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(20);
                viewHolder.tvStatus.setText("已成交");
            } else if (order.getStatus() == 60) {
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(20);
                viewHolder.tvStatus.setText("已成交");
            } else if (order.getStatus() == 70) {
                // 已取消
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(20);
                viewHolder.tvStatus.setText("已取消");
            } else {
                viewHolder.llStatus.setEnabled(true);
                viewHolder.llStatus
                        .setBackgroundResource(R.drawable.bg_style_blue);
                viewHolder.tvStatus.setTextSize(40);
                viewHolder.tvStatus.setText("抢");
            }

            // Checked after the status branches, so a mark set through setFlag wins over any
            // status.
            if (flagList.get(position).equals("click")) {
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(30);
                viewHolder.tvStatus.setText("已抢");
            }
            // Applied last, so isSnatched == 1 gives the taken look whatever the status or flag.
            if (order.getIsSnatched() == 1) {
                viewHolder.llStatus.setEnabled(false);
                viewHolder.llStatus.setBackgroundResource(R.drawable.btn_unable);
                viewHolder.tvStatus.setTextSize(30);
                viewHolder.tvStatus.setText("已抢");
            }
            // A new listener is set on every bind, so a recycled view reports its current position
            // and not the one it was first created for.
            viewHolder.llStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a handler the click does nothing.
                    if (mHandler != null) {
                        Message msg = new Message();
                        // The receiving handler reads the row from "position" and must match 5 as
                        // the what code.
                        msg.what = 5;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }
            });

            view = convertView;
        }
        return view;

    }

    /**
     * Caches the row's views in the view's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tvAddressBegin;
        TextView tvAddressBeginDetail;
        TextView tvAddressEnd;
        TextView tvAddressEndDetail;
        TextView tvMileage;
        TextView tvTime;
        TextView tvLength;
        TextView tvType;
        TextView tvCompany;
        TextView tvStatus;
        LinearLayout llStatus;
    }
}
