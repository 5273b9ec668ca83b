/*
 * Handles Baidu push callbacks. onBind saves the push user and channel ids through PushUtil when
 * binding succeeds. onMessage parses the JSON payload, uses its "type" to choose the target screen
 * and the text, and posts a notification. For "order" it also appends the parsed Order to
 * OrderListActivity's static list and speaks the text; for "deal" it saves the deal flag and id
 * through UserUtil and opens the detail screen. Any parse failure is caught and logged, and that
 * message then shows nothing.
 */
package com.bratavik.hyr.ndriver.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.SpeakManager;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.order.activity.OrderDetailActivity;
import com.bratavik.hyr.ndriver.order.activity.OrderListActivity;
import com.bratavik.hyr.ndriver.order.entity.Order;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 百度推送：保存绑定的id，把货源推送转成订单列表和详情页的意图
 */
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // A non-zero errorCode leaves any ids saved earlier unchanged.
        if (errorCode == 0) {
            PushUtil.setUserId(context, userId);
            PushUtil.setChannelId(context, channelId);
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.getString("type");
            // The list screen is the default target for every type; only "deal" switches the class
            // below.
            Intent intent = new Intent(context, OrderListActivity.class);
            intent.putExtra("flag", type);
            String text;
            if ("order".equals(type)) {// 新货源
                Order order = new Gson().fromJson(json.getString("data"), Order.class);
                // The order goes into the shared static list before the notification is built, so
                // it is there even if the user never taps it.
                OrderListActivity.pList.add(order);
                intent.putExtra("order", order);
                text = "新货源：" + order.getFromarea() + "到" + order.getToarea();
                SpeakManager.defaultManager().speak(text);
            } else {
                // Every type except "order" must carry "id"; without it the exception handler ends
                // the message with no notification.
                String id = json.getString("id");
                intent.putExtra("id", id);
                if ("deal".equals(type)) {// 成交
                    UserUtil.setDeal(context, true);
                    UserUtil.setDealId(context, id);
                    intent.setClass(context, OrderDetailActivity.class);
                    // Replaces the type string put in "flag" above with a boolean, which is what
                    // the detail screen reads.
                    intent.putExtra("flag", false);// 详情页的flag是倒计时开关
                    text = "您抢的货源已成交";
                } else if ("lock".equals(type)) {
                    text = "货源已被重新锁定";
                } else {
                    // "lock" and "cancel" aside, any other or unknown type also gets the cancel
                    // text.
                    text = "货源已取消";
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the current time as the request code gives each message its own PendingIntent,
            // so FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one; the cast keeps
            // only the low 32 bits.
            PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The notification id is type.hashCode(), so a new message replaces a shown one of the
            // same type; for example, two new orders leave one notification, for the later order.
            Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name)).setContentText(text)
                    .setContentIntent(pi).setAutoCancel(true).build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(type.hashCode(), notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
