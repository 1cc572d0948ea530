/*
 * A prize kind that adds nothing to CouponItem beyond its type.
 */
package com.lordavia.core.service.coupon;

public class FreeCouponItem extends CouponItem {
    public FreeCouponItem(int iconRes, int labelRes, int points) {
        super(iconRes, labelRes, points);
    }
}
