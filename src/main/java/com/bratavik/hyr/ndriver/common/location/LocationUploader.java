/*
 * Turns Baidu fixes into text frames, queues them, and sends them over a plain TCP socket from a
 * background thread; it also writes log lines to two dated files through LocationLogs.
 * uploadLocation must run before insertLocationToQueue, since it creates the queue, and each call
 * replaces the queue and starts another sender thread. After each successful write the sender
 * parses the frame back into LocationPersistents.sLast*. insertLocationToQueue then uses those
 * values to drop repeated points and points within 1000 m of the last sent one.
 */
package com.bratavik.hyr.ndriver.common.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.common.utility.PrefUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationUploader {

    private final static String SEND_IP = "203.0.113.10";
    private final static int SEND_PORT = 903;

    private Context mContext;

    /**
     * File names are fixed at construction, so a long-lived instance keeps writing to the files
     * named for the day it was created.
     */
    private String latlngFile;
    private String execFile;

    private static double EARTH_RADIUS = 6378.137;    // 地球平均半径

    /**
     * Shared by the caller adding frames and the sender thread reading them, hence a concurrent
     * queue.
     */
    private Queue<String> mQueue;

    public LocationUploader(Context context) {
        this.mContext = context;
        this.latlngFile = "Latlng-" + TimeUtils.getDate() + ".txt";
        this.execFile = "Exec-" + TimeUtils.getDate() + ".txt";
    }

    /**
     * Type 1 selects the Latlng file; any other value selects the Exec file.
     */
    public void saveToFile(int type, String strContent) {
        LocationLogs.writeSDText(type == 1 ? this.latlngFile : this.execFile, strContent, mContext);
    }

    public void clearLocationLogs() {
        LocationLogs.clearLogs();
    }

    /**
     * 发送Socket数据
     */
    public void uploadLocation() {
        // Replacing the queue drops unsent frames; every sender thread reads the field on each
        // pass, so all of them move to the new queue.
        mQueue = new ConcurrentLinkedQueue<String>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // A failed connect or write closes the socket and connects again 10 s later; the
                // frame that was being sent stays first in the queue until a write succeeds.
                while (true) {
                    Socket socket = null;
                    try {
                        socket = new Socket(SEND_IP, SEND_PORT);
                        OutputStream os = socket.getOutputStream();
                        while (true) {
                            // With an empty queue or no network the loop sleeps 10 s per check, so
                            // a new frame can wait up to 10 s before it is written.
                            if (!mQueue.isEmpty() && NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                                String str = mQueue.peek();
                                if (str != null) {
                                    os.write(str.getBytes());
                                    os.flush();
                                    mQueue.poll();
                                    // Reads back the frame built by insertLocationToQueue.
                                    // Splitting on | gives 0 header, 1 phone, 2 time, 3 longitude,
                                    // 4 latitude, 5 speed, 6 the 0 field and 7 the braces part. In
                                    // that part, comma item 1 is loc_type:161 and its colon item 1
                                    // is 161.
                                    LocationPersistents.sLastLng = Double.parseDouble(str.split("\\|")[3]);//上次记录的经度
                                    LocationPersistents.sLastLat = Double.parseDouble(str.split("\\|")[4]);//上次记录的纬度
                                    LocationPersistents.sLastType = Integer.parseInt(str.split("\\|")[7].split(",")[1].split(":")[1]);//上次记录的定位类型
                                }
                            } else {
                                try {
                                    //休眠，不发送消息
                                    Thread.sleep(10 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (socket != null && !socket.isClosed()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        //休眠，稍后重新连接
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * 把发送的信息存放到消息队列中.<br>
     * 用于Socket轮训.
     * <p/>
     * 消息格式说明：
     * <p/>
     * ~2001&GPSDU&2|手机号码|当前时间|当前经度|当前纬度|当前速度|EIN地址编码|ADDINFO附加信息|#<br>
     * 备注：速度单位为km/h 保留1位小数
     *
     * @param location
     */
    public void insertLocationToQueue(BDLocation location) {
        int locType = location.getLocType();
        double lng = location.getLongitude();
        double lat = location.getLatitude();

        // Skips a fix identical in longitude, latitude and type to the last frame sent.
        if (!(LocationPersistents.sLastLng == lng && LocationPersistents.sLastLat == lat
                && LocationPersistents.sLastType == locType)) {
            // The sLast values change only after a send, so fixes queued but not yet sent are each
            // compared with the older point and can all be queued.
            if (this.getDistance(LocationPersistents.sLastLat, LocationPersistents.sLastLng, lat, lng) > 1000) {
                StringBuffer sb = new StringBuffer(256);
                String phoneNo = UserUtil.getPhone(mContext);
                // Falls back to the stored phone_number preference; with neither, the fix is
                // dropped without queueing.
                if (TextUtils.isEmpty(phoneNo)) {
                    phoneNo = PrefUtil.getStringPreference(mContext, "hyr_driver",
                                                           "phone_number", "");
                    if (TextUtils.isEmpty(phoneNo)) {
                        return; //empty phoneNo
                    }
                }
                // Builds for example
                // ~2001&GPSDU&2|phone|time|lng|lat|35.3|0|{map:baidu,loc_type:161,addr_str:...,radius:40.00}#
                // for speed 35.26 and radius 40; speed gets one decimal, radius two.
                sb.append("~2001&GPSDU&2|").append(phoneNo)
                        .append("|").append(time(location.getTime()))
                        .append("|").append(lng)
                        .append("|").append(lat)
                        .append("|").append(String.format("%.1f", location.getSpeed()))
                        .append("|").append("0")
                        .append("|{map:baidu,").append("loc_type:").append(locType).append(",")
                        .append("addr_str:").append(location.getAddrStr()).append(",")
                        .append("radius:").append(String.format("%.2f", location.getRadius())).append("}#");

                // Needs uploadLocation to have created mQueue first.
                mQueue.add(sb.toString());
            }
        }
    }

    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 计算地球上任意两点(经纬度)距离
     *
     * @param lat1 第一点的纬度
     * @param lng1 第一点的经度
     * @param lat2 第二点的纬度
     * @param lng2 第二点的经度
     * @return 返回距离 单位：米
     */
    private double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 1000);
        return s;
    }

    /**
     * 格式化时间.<br>
     * 去空格;去冒号;去横线
     *
     * @param time 初始时间
     * @return 格式化之后的时间
     */
    private String time(String time) {
        // A null time stays null and is appended to the frame as the text null.
        if (time == null) {
            return null;
        } else {
            // Removing spaces, colons and hyphens turns a yyyy-MM-dd HH:mm:ss value into
            // yyyyMMddHHmmss.
            if (time.contains(" ")) {
                time = time.replace(" ", "");
            }
            if (time.contains(":")) {
                time = time.replace(":", "").trim();
            }
            if (time.contains("-")) {
                time = time.replace("-", "").trim();
            }
            return time;
        }
    }
}
