/*
 * Another prize kind with no data of its own; only its type differs.
 */
package com.lordavia.core.service.coupon;

public class ThankYouItem extends CouponItem {
    public ThankYouItem(int iconRes, int labelRes, int points) {
        super(iconRes, labelRes, points);
    }
}
