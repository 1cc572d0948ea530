/*
 * A dial control that shows a BPM label, a rotating image (RotatView) and a rest indicator, and
 * turns touches on the dial into tempo changes and clicks. Each gesture is classified on
 * ACTION_DOWN into a top, center or bottom zone, and that zone decides what later move and up
 * events do. Bottom drags are forwarded to RotatView, whose onRotateMove callbacks become tempo
 * deltas for the listener. Top and center presses report a click only if the finger lifts inside
 * the same zone. setResIds must run before a press lands in the top or bottom zone, because those
 * paths read resIds[1..3].
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/**
 * 标准节拍小视类
 *
 */
public class BpmEditView extends RelativeLayout {

    private final static float FULL_CIRCLE_DEGREE = 1440f;

    private SharedPreferences preferences;

    private TextView bpmTextView;
    private RotatView rotatView;
    private View restView;

    /**
     * Zone where the current gesture began; UNKNOW means no gesture, or a press that hit none of
     * the zones, so its moves and lift are ignored.
     */
    enum TouchState {
        TOP, BOTTOM, CENTER, UNKNOW
    }

    TouchState touchState = TouchState.UNKNOW;

    private BpmEditListener bpmEditListener;
    /**
     * Size and center of rotatView, filled lazily on the first touch once the view has a nonzero
     * size.
     */
    int viewWidth, viewHeight;
    float centerX, centerY;

    /**
     * Reference angle for tempo deltas; onRotate sets it, onRotateMove advances it only after a
     * jump of more than 5 degrees, and onRotateEnd resets it to 720.
     */
    private float lastDegree = 720;
    private int[] resIds;

    public BpmEditView(Context context) {
        super(context);
        initView();
    }

    public BpmEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BpmEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setBpmEditListener(BpmEditListener bpmEditListener) {
        this.bpmEditListener = bpmEditListener;
    }

    /**
     * @param resIds 依次是底色，idle, play, press
     */
    public void setResIds(@DrawableRes int[] resIds) {
        this.resIds = resIds;
        // Index 0 is the background of the BPM layout; index 1 is the idle bitmap, which is also
        // restored after every gesture.
        findViewById(R.id.llbpm).setBackgroundResource(resIds[0]);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resIds[1]);
        rotatView.setRotatBitmap(bitmap);
    }

    float touchDownX, touchDownY;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBPM(String newbpmStr) {
        bpmTextView.setText(newbpmStr);
    }

    private void initView() {
        preferences = getContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        LayoutInflater.from(getContext()).inflate(R.layout.view_bpmedit, this, true);
        restView = findViewById(R.id.tvRest);
        bpmTextView = (TextView) findViewById(R.id.tvbpm);
        rotatView = (RotatView) findViewById(R.id.rotatView);
        // Rotation is unbounded in both directions and starts at 0, so drags may wind past a full
        // turn.
        rotatView.setLimitMaxDegree(false);
        rotatView.setLimitMinDegree(false);
        rotatView.rotateTo(0.0f, null);
        rotatView.setDegreeListener(new RotatView.RotateListener() {
            @Override
            public void onRotateStart() {

            }

            @Override
            public void onRotate(float degree) {
                lastDegree = degree;
            }

            @Override
            public void onRotateMove(float currentDegree) {

                // Smaller steps are not lost: lastDegree stays put, so they add up until the 5
                // degree threshold is crossed. With the default rate 0.16 and a 36 degree step,
                // the delta is 0.16 * 0.1 * 36 / 360 = 0.0016.
                float diff = currentDegree - lastDegree;
                if (Math.abs(diff) > 5.0f) {
                    double tempoDelta = preferences.getFloat("KET_TEMPO_RATE", 0.16f) * 0.1 * diff / 360.0;
                    if (bpmEditListener != null) {
                        bpmEditListener.onTempoChanged(tempoDelta);
                    }

                    lastDegree = currentDegree;
                }

            }

            @Override
            public void onRotateEnd(float degree) {
                lastDegree = 720;
            }
        });
        rotatView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Does nothing once a positive size is cached, so later layout size changes are
                // not picked up.
                updateCenterAndSize();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        // The top zone is tested first, then the inner disk, then the bottom band.
                        // Ring presses in the lower half outside the bottom band leave the state
                        // at UNKNOW.
                        if (isInTopArea(touchDownX, touchDownY)) {
                            touchState = TouchState.TOP;
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resIds[3]);
                            rotatView.setRotatBitmap(bitmap);
                            // Only the down event of a top press reaches RotatView, because
                            // ACTION_MOVE is forwarded only for bottom gestures, so a top press
                            // does not turn the dial.
                            rotatView.onTouchEvent(event);
                        } else if (isInCenter(touchDownX, touchDownY)) {
                            touchState = TouchState.CENTER;
                        } else if (isInBottomArea(touchDownX, touchDownY)) {
                            // The rest indicator is hidden while the bottom zone is dragged and
                            // shown again on lift or cancel.
                            restView.setVisibility(View.GONE);
                            touchState = TouchState.BOTTOM;
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resIds[2]);
                            rotatView.setRotatBitmap(bitmap);
                            rotatView.onTouchEvent(event);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchState == TouchState.BOTTOM) {
                            rotatView.onTouchEvent(event);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (touchState == TouchState.BOTTOM) {
                            restView.setVisibility(View.VISIBLE);
                            rotatView.onTouchEvent(event);
                            // After the release, the dial animates back to 0 and the idle bitmap
                            // is restored only when that animation ends.
                            rotatView.rotateTo(0f, new RotatView.RotateEndCallback() {
                                @Override
                                public void onEnd() {
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resIds[1]);
                                    rotatView.setRotatBitmap(bitmap);
                                }
                            });
                        } else if (touchState == TouchState.TOP) {
                            // A top press counts as a click only if the lift point is still in the
                            // top zone.
                            if (isInTopArea(event.getX(), event.getY())) {
                                if (bpmEditListener != null) {
                                    bpmEditListener.onTopClick();
                                }
                            }
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resIds[1]);
                            rotatView.setRotatBitmap(bitmap);
                        } else if (touchState == TouchState.CENTER) {
                            if (isInCenter(event.getX(), event.getY())) {
                                if (bpmEditListener != null) {
                                    bpmEditListener.onCenterClick();
                                }
                            }
                        }
                        // Reset on every up or cancel, so the next gesture is classified afresh.
                        touchState = TouchState.UNKNOW;
                        break;
                    default:
                        break;
                }
                return true; // 如何事件不截获，后续的ACTION_MOVE等事件无法获得
            }
        });
    }

    private void updateCenterAndSize() {
        if (viewWidth > 0 && viewHeight > 0) {
            return;
        }
        viewWidth = rotatView.getWidth();
        viewHeight = rotatView.getHeight();
        // Integer division, so an odd width of 301 gives centerX 150.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }

    private boolean isInCircle(float x, float y) {
        // Both radii come from the height, not the width. With height 200, the dial radius is 100
        // and the inner disk radius is 50, so a point 70 px above the center lies in the top zone.
        return !(Math.hypot(x - centerX, y - centerY) > viewHeight / 2);
    }

    private boolean isInCenter(float x, float y) {
        return !(Math.hypot(x - centerX, y - centerY) > viewHeight / 4);
    }

    private boolean isInTopArea(float x, float y) {
        // The upper half of the ring between the inner disk and the outer circle; y is compared
        // with half the height.
        return isInCircle(x, y) && !isInCenter(x, y) && y < viewHeight / 2;
    }

    private boolean isInBottomArea(float x, float y) {
        if (isInCircle(x, y) && !isInCenter(x, y)) {
            // Only the part of the ring whose angle from RotatView.calculateAngle is strictly
            // between 60 and 120 counts as bottom.
            float angle = RotatView.calculateAngle(centerX, centerY, x, y);
            if (angle > 60 && angle < 120) {
                return true;
            }
        }
        return false;
    }

    public interface BpmEditListener {
        /**
         * Receives the delta computed in onRotateMove, not an absolute tempo.
         */
        void onTempoChanged(double tempo);

        void onTopClick();

        void onCenterClick();
    }
}
