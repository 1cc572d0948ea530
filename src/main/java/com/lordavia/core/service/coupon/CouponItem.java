/*
 * Immutable: the icon, label and points are fixed by the constructor and only read back, so
 * subclasses keep any further data in their own fields.
 */
package com.lordavia.core.service.coupon;

/** One prize of the coupon draw: its icon, its label and what it costs in points. */
public class CouponItem {
    private final int iconRes;
    private final int labelRes;
    private final int points;

    public CouponItem(int iconRes, int labelRes, int points) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.points = points;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getPoints() {
        return points;
    }
}
