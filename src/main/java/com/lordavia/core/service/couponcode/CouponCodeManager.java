/*
 * One instance, made when the class loads and reached through getInstance. init stores the five
 * values as given, with no checks and no copy of the list, and a second call replaces them; until
 * init runs every field is null.
 */
package com.lordavia.core.service.couponcode;

import android.content.Context;

import com.lordavia.core.service.coupon.CouponItem;

import java.util.List;

/** Holds what the coupon draw needs: where the code is kept, the draw's address and its prizes. */
public class CouponCodeManager {
    private static final CouponCodeManager INSTANCE = new CouponCodeManager();
    private Context context;
    private String prefsName;
    private String codeKey;
    private String drawUrl;
    private List<CouponItem> items;

    public static CouponCodeManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String prefsName, String codeKey, String drawUrl, List<CouponItem> items) {
        this.context = context;
        this.prefsName = prefsName;
        this.codeKey = codeKey;
        this.drawUrl = drawUrl;
        this.items = items;
    }
}
