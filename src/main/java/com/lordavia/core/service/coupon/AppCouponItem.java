/*
 * Extends the base prize with a title and a description, both kept as ints, and a package name,
 * each set after construction through its own setter and 0 or null until then.
 */
package com.lordavia.core.service.coupon;

/** A prize that points at another app of the maker. */
public class AppCouponItem extends CouponItem {
    private int title;
    private int description;
    private String packageName;

    public AppCouponItem(int iconRes, int labelRes, int points) {
        super(iconRes, labelRes, points);
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
