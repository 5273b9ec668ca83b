/*
 * Binds Order rows into the same item_order layout as OrderAdapter, but the status area takes its
 * look from the order's status alone, with no per-row marks, no snatched override and no click
 * listener. setData swaps in the list and redraws. The posting time is shortened by comparing its
 * date with today, which the constructor fixes once from TimeUtils.getTime(): orders from the same
 * day show only hour and minute, and other orders show month, day and time.
 */
package com.bratavik.hyr.ndriver.order.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.order.entity.Order;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderMyAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private Handler mHandler = null;

    private List<Order> orderList = null;
    /**
     * Date-only format shared by the constructor and getView. parse reads only the leading
     * yyyy-MM-dd of a longer string, so a parse followed by a format strips the time part.
     */
    private SimpleDateFormat sdf = null;
    /**
     * Computed once in the constructor, so an adapter kept across midnight still compares against
     * the day on which it was made.
     */
    private String today = null;

    public OrderMyAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        orderList = new ArrayList<Order>();

        sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Parsing and then formatting reduces TimeUtils.getTime() to its yyyy-MM-dd part. On a
            // parse error today is left empty, and no row is then treated as today.
            today = sdf.format(sdf.parse(TimeUtils.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            today = "";
        }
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
     * Keeps the caller's list itself, so later changes to it show once the adapter is told to
     * redraw.
     */
    public void setData(List<Order> orderList) {
        this.orderList = orderList;
        notifyDataSetChanged();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null entry in the list produces a null view.
        Order order = orderList.get(position);
        View view = null;
        if (order == null) {
            view = null;
        } else {
            ViewHolder viewHolder = null;
            // Rows are recycled; the code below sets every field and the whole status look, so
            // nothing from an earlier row remains.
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

            String time = order.getPosttime();
            if (time != null) {
                // Example: when posttime falls on today, "yyyy-MM-dd HH:mm:ss" becomes characters
                // 11 to 15, "HH:mm"; on any other day it becomes characters 5 to 15, "MM-dd
                // HH:mm". A posttime that fails to parse is shown whole.
                try {
                    String curr = sdf.format(sdf.parse(time));
                    if (today.equals(curr)) {
                        time = time.substring(11, 16);
                    } else {
                        time = time.substring(5, 16);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            viewHolder.tvTime.setText(time);

            viewHolder.tvType.setText(order.getCarriagetype_name());
            viewHolder.tvMileage.setText("总里程" + order.getDistance() + "公里");

            // Uses the same status mapping as OrderAdapter, with 70 shown as cancelled.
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
            view = convertView;
        }
        return view;
    }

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
