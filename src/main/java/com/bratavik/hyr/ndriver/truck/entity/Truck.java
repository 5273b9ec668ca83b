/*
 * Holds one nearby-truck record: plate number, driver name, carriage type and length as strings, a
 * latitude/longitude position, and phone and address contact fields.
 */
package com.bratavik.hyr.ndriver.truck.entity;

/**
 * 附近车源
 */
public class Truck {

    private String carnum; // 车牌号

    private String realname; // 司机

    private String carriagetype; // 车型

    private String length; // 车长

    /**
     * lat and lng are primitive doubles, so a record without a position reads as 0.0 rather than
     * null.
     */
    private double lat;

    private double lng;

    private String phone;

    private String address;

    public String getCarnum() {
        return carnum;
    }

    public String getRealname() {
        return realname;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public String getLength() {
        return length;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Phone and address are the only fields with setters; address also has no getter here.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
