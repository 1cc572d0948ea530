/*
 * getItems returns the group's own list, not a copy, so changes made through it alter the group;
 * items keep the order they were added in.
 */
package com.lordavia.core.service.coupon;

import java.util.ArrayList;
import java.util.List;

/** A heading of the coupon draw with the items under it. */
public class CouponItemGroup extends CouponItem {
    private final List<CouponItem> items = new ArrayList<>();

    public CouponItemGroup(int iconRes, int labelRes, int points) {
        super(iconRes, labelRes, points);
    }

    public void addItem(CouponItem item) {
        items.add(item);
    }

    public List<CouponItem> getItems() {
        return items;
    }
}
