/*
 * Adds one long, duration, which stays 0 until setDuration is called; its unit is not fixed here.
 */
package com.lordavia.core.service.coupon;

/** A prize that turns the ads off for a while. */
public class NoAdItem extends CouponItem {
    private long duration;

    public NoAdItem(int iconRes, int labelRes, int points) {
        super(iconRes, labelRes, points);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
