/*
 * Static location state shared across classes: the sLast fields hold the last point the uploader
 * sent, and the others hold current-location defaults.
 */
package com.bratavik.hyr.ndriver.common.location;

public class LocationPersistents {

    /**
     * 添加用户初次使用初始化操作
     * 定位类型·默认网络定位
     */
    public static double sLastLat = Double.MIN_VALUE;
    public static double sLastLng = Double.MIN_VALUE;
    public static int sLastType = 162;

    public static double sCurrLat = 0;
    public static double sCurrLng = 0;
    public static String sCurrRadius = "0";
    public static String sLocType = "网络定位";
    public static String sAddress = "未获取到位置详情";
}
