/*
 * A touch pad that draws a marker image centered under the finger and maps the touch position to
 * integers from 0 to maxXValue and 0 to maxYValue. Down and move events reposition the marker
 * through RelativeLayout margins, mirrored for right-to-left layouts, and report the scaled values
 * to the listener. On lift, the listener decides whether the marker stays visible. The listener
 * must be set before touches arrive, because every callback is called without a null check.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.service.Logger;

import java.util.Locale;

public class EffectTouchView extends RelativeLayout {

    private ImageView touchImageView;
    private EffectValueListener effectValueListener;
    /**
     * Marker offset from the anchoring edge: the left edge in left-to-right layouts, or the
     * distance of the marker's right edge from the view's right edge in RTL.
     */
    private float offsetX, offsetY;

    private int maxXValue = 100, maxYValue = 100;

    public EffectTouchView(Context context) {
        super(context);
        initView();
    }

    public EffectTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EffectTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EffectTouchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }


    public void setEffectValueListener(EffectValueListener effectValueListener) {
        this.effectValueListener = effectValueListener;
    }

    public int getMaxXValue() {
        return maxXValue;
    }

    public void setMaxXValue(int maxXValue) {
        this.maxXValue = maxXValue;
    }

    public int getMaxYValue() {
        return maxYValue;
    }

    public void setMaxYValue(int maxYValue) {
        this.maxYValue = maxYValue;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_effect_touch, this, true);
        touchImageView = (ImageView) findViewById(R.id.touchView);
        // The marker stays hidden until the first touch or after hideTouchView.
        touchImageView.setVisibility(GONE);
    }

    public void setTouchViewImageResource(@DrawableRes int imageResId) {
        touchImageView.setImageResource(imageResId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateTouchView(event);
                break;
            case MotionEvent.ACTION_UP:
                Logger.info("MotionEvent.ACTION_UP X");
                if (!effectValueListener.shouldKeepVisible(this)) {
                    touchImageView.setVisibility(GONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateTouchView(event);
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    public void hideTouchView() {
        touchImageView.setVisibility(GONE);
    }

    private void updateTouchView(MotionEvent event) {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();

        if (isViewRtl(this)) {
            // Example: width 400, marker width 40 and x 100 give offsetX 280 from the right edge,
            // which puts the marker's left edge at 80, centered on the finger.
            offsetX = getWidth() - (event.getX() + touchImageView.getWidth() / 2);
        } else {
            // With marker width 40 and x 100 the marker's left edge is at 80.
            offsetX = event.getX() - touchImageView.getWidth() / 2;
        }
        offsetY = event.getY() - touchImageView.getHeight() / 2;
        this.requestFocus();
        // Clearing all four parent-align rules first stops rules from the previous touch from
        // combining with the new ones.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        if (isViewRtl(this)) {
            if (offsetX + touchImageView.getWidth() > this.getWidth()) {
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = (int) (this.getWidth() - offsetX - touchImageView.getWidth());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) offsetX;
            }
        } else {
            // Past the far edge, the marker is anchored to the other side with a negative margin,
            // so it stays centered on the finger. Example: width 400, marker 40 and x 390 give
            // offsetX 370, rightMargin 400 - 370 - 40 = -10, and the marker spans 370 to 410.
            if (offsetX + touchImageView.getWidth() > this.getWidth()) {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) (this.getWidth() - offsetX - touchImageView.getWidth());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = (int) offsetX;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }

        // The same overflow handling applied vertically, anchoring to the bottom when the marker
        // would pass the lower edge.
        if (offsetY + touchImageView.getHeight() > this.getHeight()) {
            layoutParams.bottomMargin = (int) (this.getHeight() - offsetY - touchImageView.getHeight());
            layoutParams.topMargin = 0;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = (int) offsetY;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        touchImageView.setLayoutParams(layoutParams);
        touchImageView.setVisibility(VISIBLE);

        // Values scale the raw touch position, so even in RTL xValue is 0 at the left edge. With
        // maxXValue 100, width 400 and x 100 the result is 25. Moves outside the view are clamped
        // to 0..max.
        int xValue = (int) (maxXValue * event.getX() / getWidth());
        if (xValue < 0) {
            xValue = 0;
        }
        if (xValue > maxXValue) {
            xValue = maxXValue;
        }
        int yValue = (int) (maxYValue * event.getY() / getHeight());
        if (yValue < 0) {
            yValue = 0;
        }
        if (yValue > maxYValue) {
            yValue = maxYValue;
        }

        // Only down and move are reported, since updateTouchView is called just for these two
        // actions.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                effectValueListener.onTouchDown(this, xValue, yValue);
                break;
            case MotionEvent.ACTION_MOVE:
                effectValueListener.onTouchMove(this, xValue, yValue);
                break;
        }
    }

    public static boolean isViewRtl(View v) {
        // API 17 and later read the view's own layout direction; older devices fall back to the
        // default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // noinspection NewApi
            return (v.getLayoutDirection() == LAYOUT_DIRECTION_RTL);
        }
        return isLocaleRtl(Locale.getDefault());
    }

    public static boolean isLocaleRtl(Locale locale) {
        // Direction is taken from the first character of the locale's display name.
        byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public interface EffectValueListener {
        void onTouchDown(EffectTouchView touchView, int xValue, int yValue);

        /**
         * Queried on every ACTION_UP; returning false hides the marker.
         */
        boolean shouldKeepVisible(EffectTouchView touchView);

        void onTouchMove(EffectTouchView touchView, int xValue, int yValue);
    }
}
