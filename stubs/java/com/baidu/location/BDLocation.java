// Stand-in for Baidu location SDK's BDLocation: one position fix and its address.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNone = 62;
    public static final int TypeNetWorkLocation = 161;

    private int locType = TypeNone;
    private double latitude, longitude;
    private float radius, speed;
    private String time, addrStr, province, city, district;

    public int getLocType() { return locType; }
    public void setLocType(int locType) { this.locType = locType; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    /** Accuracy in metres. */
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    /** km/h. */
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    /** yyyy-MM-dd HH:mm:ss */
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getAddrStr() { return addrStr; }
    public void setAddrStr(String addrStr) { this.addrStr = addrStr; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    /** Baidu's own city number: the host has none. */
    public String getCityCode() { return null; }
}
