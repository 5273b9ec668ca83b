/*
 * Stored city row that also moves between components as a Parcelable. The province object is held
 * only in memory, while its id goes into the row and into the parcel as pid. writeToParcel and
 * CREATOR must keep the same field order, and a city read from a parcel has province set to null.
 */
package com.bratavik.hyr.ndriver.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 城市; pid is the id of its province.
 */
@Table(name = "hyr_city")
public class City implements Parcelable {

    private String id;

    private String type;

    private String name;

    private String xnum; // 排序号

    private String pid; // 省份id

    /** Not stored; the row keeps pid. */
    public Province province;

    /**
     * No-argument constructor used by CREATOR, which then fills the fields one by one.
     */
    private City() {
    }

    public City(String id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public City(String id, String type, String name, String xnum, Province province) {
        this(id, type, name);
        this.xnum = xnum;
        // province must not be null, because its id is read here.
        this.pid = province.getId();
        this.province = province;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
        out.writeString(name);
        out.writeString(xnum);
        out.writeString(pid);
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            // Reads the fields in the order writeToParcel wrote them: id, type, name, xnum, pid.
            City city = new City();
            city.id = source.readString();
            city.type = source.readString();
            city.name = source.readString();
            city.xnum = source.readString();
            city.pid = source.readString();
            return city;
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
