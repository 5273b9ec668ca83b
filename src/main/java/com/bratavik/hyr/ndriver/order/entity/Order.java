/*
 * Holds one freight listing as a flat set of fields: organisation and creator and updater ids and
 * names, origin and destination city, area and coordinates, vehicle type and length, goods type
 * and value, distance, several times kept as strings, grab-order data, status and the shipper's
 * counts. Each field has a plain getter and setter with no checks, so any value, including a null
 * string, is stored as given. The class implements Parcelable so an Order can be passed between
 * Android components. writeToParcel writes every field in a fixed sequence, and CREATOR reads them
 * back in that same sequence into a new instance. The class is annotated with the table name
 * hyr_order.
 */
package com.bratavik.hyr.ndriver.order.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 货源信息
 */
@Table(name = "hyr_order")
public class Order implements Parcelable {

    private String id; // order_id

    private String orgroot; // 根机构编号

    private String orgcode; // 机构编码

    private String orgname; // 机构名称

    private String createuser; // 创建人id

    private String createuser_name; // 创建人姓名

    private String updateuser; // 最后修改人id

    private String updateuser_name; // 最后修改人姓名

    private String fromcity; // 出发城市id

    private String fromcity_name; // 出发城市名称

    private String fromarea; // 出发地点

    /**
     * The coordinates are primitive doubles, so a field that is never set stays 0.0, and an unset
     * value cannot be told apart from a real zero coordinate.
     */
    private double fromlat; // 出发城市纬度

    private double fromlng; // 出发城市经度

    private String tocity; // 目的城市id

    private String tocity_name; // 目的城市名称

    private String toarea; // 目的地点

    private double tolat; // 目的城市纬度

    private double tolng; // 目的城市经度

    private String carriagetype; // 车型id

    private String carriagetype_name; // 车型名称

    /**
     * The length is held as a String id beside length_name, while distance and goodsvalue are
     * doubles.
     */
    private String length; // 车长

    private String length_name; // 车长名称

    private String goodstype; // 货物类型id

    private String goodstype_name; // 货物类型名称

    /**
     * This class fixes no unit for the distance; the value is stored and parcelled exactly as
     * given.
     */
    private double distance; // 距离

    private double goodsvalue; // 货物价值

    /**
     * Every time field is a String, so this class does no parsing, ordering or time-zone handling;
     * callers that compare times must parse them themselves.
     */
    private String posttime; // 发布时间

    private String createtime; // 订单创建时间

    private String updatetime; // 订单修改时间

    private String currenttime; // 当前时间

    private String locktime; // 订单锁定时间

    private String dealtime; // 订单成交时间

    private String ordertime; // 当前时间（和currenttime一样，有些接口没有currenttime，暂用ordertime代替）

    private String snatched_orgcode; // 抢单的公司代码

    private String snatched_id; // 抢单的司机id

    private String snatched_uid; // 抢单的司机用户id

    /**
     * This is a primitive int, so an unset count is 0. Nothing here keeps it non-negative or
     * compares it with the number of grabs taken.
     */
    private int snatched_count; // 允许抢单的总数目

    /**
     * This is a plain int with no check against the listed codes. An order that was never given a
     * status holds 0, which is none of them.
     */
    private int status; // 订单状态(1:已发布，2:已锁定2，3:等待成交，4:已成交3，5:已完成, 10: 发布过期， 11: 管理员关闭，12:货主关闭)

    /**
     * This flag is kept as an int rather than a boolean and defaults to 0; this class checks no
     * particular value.
     */
    private int isSnatched; // 当前用户是否抢单

    private String phone; // 手机号码

    private int appraise_good_total; // 货主的好评总数

    private int published_goods_count; // 货主的货源总数

    /**
     * The getters and setters below read and write their field directly, with no copying, trimming
     * or validation.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrgroot() {
        return orgroot;
    }

    public void setOrgroot(String orgroot) {
        this.orgroot = orgroot;
    }

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }

    public String getCreateuser_name() {
        return createuser_name;
    }

    public void setCreateuser_name(String createuser_name) {
        this.createuser_name = createuser_name;
    }

    public String getUpdateuser() {
        return updateuser;
    }

    public void setUpdateuser(String updateuser) {
        this.updateuser = updateuser;
    }

    public String getUpdateuser_name() {
        return updateuser_name;
    }

    public void setUpdateuser_name(String updateuser_name) {
        this.updateuser_name = updateuser_name;
    }

    public String getFromcity() {
        return fromcity;
    }

    public void setFromcity(String fromcity) {
        this.fromcity = fromcity;
    }

    public String getFromcity_name() {
        return fromcity_name;
    }

    public void setFromcity_name(String fromcity_name) {
        this.fromcity_name = fromcity_name;
    }

    public String getFromarea() {
        return fromarea;
    }

    public void setFromarea(String fromarea) {
        this.fromarea = fromarea;
    }

    public double getFromlat() {
        return fromlat;
    }

    public void setFromlat(double fromlat) {
        this.fromlat = fromlat;
    }

    public double getFromlng() {
        return fromlng;
    }

    public void setFromlng(double fromlng) {
        this.fromlng = fromlng;
    }

    public String getTocity() {
        return tocity;
    }

    public void setTocity(String tocity) {
        this.tocity = tocity;
    }

    public String getTocity_name() {
        return tocity_name;
    }

    public void setTocity_name(String tocity_name) {
        this.tocity_name = tocity_name;
    }

    public String getToarea() {
        return toarea;
    }

    public void setToarea(String toarea) {
        this.toarea = toarea;
    }

    public double getTolat() {
        return tolat;
    }

    public void setTolat(double tolat) {
        this.tolat = tolat;
    }

    public double getTolng() {
        return tolng;
    }

    public void setTolng(double tolng) {
        this.tolng = tolng;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public void setCarriagetype(String carriagetype) {
        this.carriagetype = carriagetype;
    }

    public String getCarriagetype_name() {
        return carriagetype_name;
    }

    public void setCarriagetype_name(String carriagetype_name) {
        this.carriagetype_name = carriagetype_name;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getLength_name() {
        return length_name;
    }

    public void setLength_name(String length_name) {
        this.length_name = length_name;
    }

    public String getGoodstype() {
        return goodstype;
    }

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getGoodstype_name() {
        return goodstype_name;
    }

    public void setGoodstype_name(String goodstype_name) {
        this.goodstype_name = goodstype_name;
    }

    public double getGoodsvalue() {
        return goodsvalue;
    }

    public void setGoodsvalue(double goodsvalue) {
        this.goodsvalue = goodsvalue;
    }

    public String getPosttime() {
        return posttime;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getCurrenttime() {
        return currenttime;
    }

    public void setCurrenttime(String currenttime) {
        this.currenttime = currenttime;
    }

    public String getLocktime() {
        return locktime;
    }

    public void setLocktime(String locktime) {
        this.locktime = locktime;
    }

    public String getDealtime() {
        return dealtime;
    }

    public void setDealtime(String dealtime) {
        this.dealtime = dealtime;
    }

    public String getOrdertime() {
        return ordertime;
    }

    public void setOrdertime(String ordertime) {
        this.ordertime = ordertime;
    }

    public String getSnatched_orgcode() {
        return snatched_orgcode;
    }

    public void setSnatched_orgcode(String snatched_orgcode) {
        this.snatched_orgcode = snatched_orgcode;
    }

    public String getSnatched_id() {
        return snatched_id;
    }

    public void setSnatched_id(String snatched_id) {
        this.snatched_id = snatched_id;
    }

    public String getSnatched_uid() {
        return snatched_uid;
    }

    public void setSnatched_uid(String snatched_uid) {
        this.snatched_uid = snatched_uid;
    }

    public int getSnatched_count() {
        return snatched_count;
    }

    public void setSnatched_count(int snatched_count) {
        this.snatched_count = snatched_count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsSnatched() {
        return isSnatched;
    }

    public void setIsSnatched(int isSnatched) {
        this.isSnatched = isSnatched;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAppraise_good_total() {
        return appraise_good_total;
    }

    public void setAppraise_good_total(int appraise_good_total) {
        this.appraise_good_total = appraise_good_total;
    }

    public int getPublished_goods_count() {
        return published_goods_count;
    }

    public void setPublished_goods_count(int published_goods_count) {
        this.published_goods_count = published_goods_count;
    }


    /**
     * Returns 0 because no field is a file descriptor, and the file-descriptor flag is the only
     * content flag that Parcelable defines.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write sequence is the parcel's format. createFromParcel must read the same types in the
     * same order, so adding, removing or moving a field means changing both methods together; one
     * mismatch shifts every later value. The flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null and readString gives it back as null, so String fields that
        // were never set survive the round trip as null.
        out.writeString(id);
        out.writeString(orgroot);
        out.writeString(orgcode);
        out.writeString(orgname);
        out.writeString(createuser);
        out.writeString(createuser_name);
        out.writeString(updateuser);
        out.writeString(updateuser_name);
        out.writeString(fromcity);
        out.writeString(fromcity_name);
        out.writeString(fromarea);
        out.writeDouble(fromlat);
        out.writeDouble(fromlng);
        out.writeString(tocity);
        out.writeString(tocity_name);
        out.writeString(toarea);
        out.writeDouble(tolat);
        out.writeDouble(tolng);
        out.writeString(carriagetype);
        out.writeString(carriagetype_name);
        out.writeString(length);
        out.writeString(length_name);
        out.writeString(goodstype);
        out.writeString(goodstype_name);
        // goodsvalue is written before distance, the reverse of their declaration order. The
        // reader keeps this same order, so swapping only one side would put the goods value into
        // distance and the distance into goodsvalue.
        out.writeDouble(goodsvalue);
        out.writeDouble(distance);
        out.writeString(posttime);
        out.writeString(createtime);
        out.writeString(updatetime);
        out.writeString(currenttime);
        out.writeString(locktime);
        out.writeString(dealtime);
        out.writeString(ordertime);
        out.writeString(snatched_orgcode);
        out.writeString(snatched_id);
        out.writeString(snatched_uid);
        // The counters and flags travel as ints. Reading one back with readDouble would consume
        // eight bytes instead of four and corrupt every field after it.
        out.writeInt(snatched_count);
        out.writeInt(status);
        out.writeInt(isSnatched);
        out.writeString(phone);
        out.writeInt(appraise_good_total);
        out.writeInt(published_goods_count);
    }

    /**
     * Android finds this field by name when it unparcels an Order, so it must keep the name
     * CREATOR and stay public and static.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            // Fields are assigned directly rather than through the setters, starting from the
            // defaults of the no-arg constructor.
            Order order = new Order();
            order.id = source.readString();
            order.orgroot = source.readString();
            order.orgcode = source.readString();
            order.orgname = source.readString();
            order.createuser = source.readString();
            order.createuser_name = source.readString();
            order.updateuser = source.readString();
            order.updateuser_name = source.readString();
            order.fromcity = source.readString();
            order.fromcity_name = source.readString();
            order.fromarea = source.readString();
            order.fromlat = source.readDouble();
            order.fromlng = source.readDouble();
            order.tocity = source.readString();
            order.tocity_name = source.readString();
            order.toarea = source.readString();
            order.tolat = source.readDouble();
            order.tolng = source.readDouble();
            order.carriagetype = source.readString();
            order.carriagetype_name = source.readString();
            order.length = source.readString();
            order.length_name = source.readString();
            order.goodstype = source.readString();
            order.goodstype_name = source.readString();
            // This uses the same goodsvalue-then-distance order as the writer.
            order.goodsvalue = source.readDouble();
            order.distance = source.readDouble();
            order.posttime = source.readString();
            order.createtime = source.readString();
            order.updatetime = source.readString();
            order.currenttime = source.readString();
            order.locktime = source.readString();
            order.dealtime = source.readString();
            order.ordertime = source.readString();
            order.snatched_orgcode = source.readString();
            order.snatched_id = source.readString();
            order.snatched_uid = source.readString();
            order.snatched_count = source.readInt();
            order.status = source.readInt();
            order.isSnatched = source.readInt();
            order.phone = source.readString();
            order.appraise_good_total = source.readInt();
            order.published_goods_count = source.readInt();
            return order;
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

}
