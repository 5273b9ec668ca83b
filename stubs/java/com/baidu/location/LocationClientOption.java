// Stand-in for Baidu location SDK's LocationClientOption: the settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String addrType;
    int scanSpan;

    /** true: fixes from the GPS provider, false: from the network provider. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** No effect here: the host's coordinates are passed on as they are. */
    public void setCoorType(String coorType) {
    }

    /** "all": fixes carry the address from the host's Geocoder. */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /** ms between fixes while started; below 1000 one fix per start/requestLocation. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** No effect here (no notifications). */
    public void setLocationNotify(boolean locationNotify) {
    }

    /** No effect here: the provider follows setOpenGps. */
    public void setPriority(int priority) {
    }
}
