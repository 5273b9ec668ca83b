/*
 * A plain holder for one goods row's extra state: a numeric countdown, a clickable flag and a
 * status. It has no logic.
 */
package com.bratavik.hyr.ndriver.order.entity;

/**
 * 货源列表中一行的附加状态: lock countdown in ms, clickable and order status.
 */
public class Extra {

    /**
     * A double whose unit is set by the code that builds the row.
     */
    private double count;

    private boolean clickable;

    private int status;

    public Extra() {
    }

    public Extra(double count, boolean clickable, int status) {
        this.count = count;
        this.clickable = clickable;
        this.status = status;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
