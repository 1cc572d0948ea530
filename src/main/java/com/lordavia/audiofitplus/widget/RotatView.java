/*
 * Draws rotatBitmap scaled into a square and rotated by degree around the view's centre. A finger
 * turn is tracked as angle deltas between touch events, clamped to the range and reported through
 * RotateListener, while rotateTo animates the same field from code. setDegree is the one write
 * path, and every write redraws. Both listener sets fire on every turn, so a listener can use
 * either one.
 */
package com.lordavia.audiofitplus.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lordavia.audiofitplus.util.ThumbnailLoader;

/**
 * A turnable disc: the deck platters and the BPM knob. The angle is kept unwrapped in degrees
 * (a platter turns 1 degree per 10 ms of the track, so it goes far beyond 360). A finger turns it
 * by the angle it travels around the centre; a tap without movement is a click.
 */
public class RotatView extends View {

    private Bitmap rotatBitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    /**
     * The angle is kept unwrapped and is only reduced mod 360 when drawing.
     */
    private float degree;
    /**
     * Both start at 0 with both limits on, so until setDegreeRange is called a finger cannot move
     * the disc: every move clamps back to 0.
     */
    private float maxDegree, minDegree;
    private boolean limitMax = true, limitMin = true;
    /**
     * When false, touches still produce clicks but never change the angle or send turn callbacks.
     */
    private boolean canRotate = true;
    private RotateListener listener;
    /**
     * At most one animation runs at a time; a new rotateTo or a touch cancels the previous one.
     */
    private ValueAnimator animator;

    /**
     * The angle of the previous touch point, as given by calculateAngle.
     */
    private float lastAngle;
    private float downX, downY;
    /**
     * Set once the finger leaves the touch-slop circle around the press point, and kept for the
     * rest of the gesture; it decides whether the lift counts as a click.
     */
    private boolean moved;
    private final int touchSlop;

    public RotatView(Context context) {
        this(context, null);
    }

    public RotatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCanRotate(boolean canRotate) {
        this.canRotate = canRotate;
    }

    public void setRotatBitmap(Bitmap bitmap) {
        rotatBitmap = bitmap;
        invalidate();
    }

    public void setDegreeListener(RotateListener listener) {
        this.listener = listener;
    }

    public void setDegree(float degree) {
        // There is no range check here; only finger moves are clamped.
        this.degree = degree;
        invalidate();
    }

    /** The angles a finger can turn the disc between (each end only while its limit is on). */
    public void setDegreeRange(float maxDegree, float minDegree) {
        // Note the order of the parameters: max first, then min.
        this.maxDegree = maxDegree;
        this.minDegree = minDegree;
    }

    public void setLimitMaxDegree(boolean limit) {
        limitMax = limit;
    }

    public void setLimitMinDegree(boolean limit) {
        limitMin = limit;
    }

    /** Turns to the angle over a short animation, then calls back (callback may be null). */
    public void rotateTo(float target, final RotateEndCallback callback) {
        if (animator != null) {
            // Cancelling ends the old animation and runs its end listener, so the old callback
            // still fires before the new animation starts.
            animator.cancel();
        }
        // No animation is needed when the disc is already there, so the callback runs at once.
        if (target == degree) {
            if (callback != null) callback.onEnd();
            return;
        }
        // Animates from the current angle and ignores the range limits; every frame goes through
        // setDegree.
        animator = ValueAnimator.ofFloat(degree, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDegree((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) callback.onEnd();
            }
        });
        animator.start();
    }

    /** Angle of (x, y) around (cx, cy) in degrees 0..360, clockwise on screen from 3 o'clock. */
    public static float calculateAngle(float cx, float cy, float x, float y) {
        // Because screen y grows downward, atan2 makes angles grow clockwise. For example, a point
        // straight below the centre gives 90, and a point straight above gives -90, which is
        // shifted to 270.
        float angle = (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * The disc image with the track's embedded cover, if it has one, laid on its centre as a
     * round label.
     */
    public static Bitmap createDiscBitmap(Context context, int drawableRes, String audioPath) {
        Bitmap disc = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        Bitmap cover = ThumbnailLoader.createAudioThumbnail(audioPath);
        if (disc == null || cover == null) {
            return disc;
        }
        // The copy is a mutable ARGB_8888 bitmap because a decoded resource may be immutable and
        // then cannot back a Canvas.
        Bitmap result = disc.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        float cx = result.getWidth() / 2f, cy = result.getHeight() / 2f;
        // The label's radius is two fifths of the disc's radius: a 500 by 500 disc gives r = 250 /
        // 2.5 = 100, so the label is 200 px wide.
        float r = Math.min(cx, cy) / 2.5f;
        Path clip = new Path();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.clipPath(clip);
        // The cover is scaled into the label's square, and the circular clip cuts off its corners.
        canvas.drawBitmap(cover, null, new RectF(cx - r, cy - r, cx + r, cy + r),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rotatBitmap == null) return;
        // The smaller padded side sets a square so the disc keeps its shape; the bitmap is
        // stretched to fill that square.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        srcRect.set(0, 0, rotatBitmap.getWidth(), rotatBitmap.getHeight());
        dstRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.save();
        // Only the remainder is used, so 7350 draws as 150. A negative angle stays negative, which
        // rotates the other way just as well.
        canvas.rotate(degree % 360f, cx, cy);
        canvas.drawBitmap(rotatBitmap, srcRect, dstRect, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This is the centre of the whole view, with padding not taken into account.
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the turn has begun.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // A touch stops any rotateTo animation so the finger owns the angle; the cancelled
                // animation's callback still runs.
                if (animator != null) animator.cancel();
                downX = event.getX();
                downY = event.getY();
                moved = false;
                // The press point only sets the reference angle, so the disc does not jump to the
                // finger.
                lastAngle = calculateAngle(cx, cy, downX, downY);
                if (canRotate && listener != null) {
                    listener.onTouchBegin(degree);
                    listener.onRotateStart();
                    listener.onRotate(degree);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                float angle = calculateAngle(cx, cy, event.getX(), event.getY());
                // Deltas are wrapped into -180..180 so crossing 3 o'clock stays a small step:
                // going from 350 to 10 turns the raw -340 into +20.
                float delta = angle - lastAngle;
                if (delta > 180) delta -= 360;
                if (delta < -180) delta += 360;
                // Kept current even when turning is off, so nothing builds up for later moves.
                lastAngle = angle;
                if (!canRotate) return true;
                float next = degree + delta;
                // A finger that overshoots holds the disc at the edge, and turning back moves it
                // at once, since only deltas count.
                if (limitMax && next > maxDegree) next = maxDegree;
                if (limitMin && next < minDegree) next = minDegree;
                setDegree(next);
                if (listener != null) {
                    // The listener receives the clamped angle.
                    listener.onTouchChange(degree);
                    listener.onRotateMove(degree);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (canRotate && listener != null) {
                    listener.onTouchEnd(degree);
                    listener.onRotateEnd(degree);
                }
                // A click needs ACTION_UP, not a cancel, and no move past the slop; it fires even
                // when turning is off.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved && listener != null) {
                    listener.onClick();
                }
                return true;
            default:
                // Other actions are consumed so the view keeps the gesture.
                return true;
        }
    }

    /**
     * Callbacks of a turn. The platters use the onTouch* set and onClick, the BPM knob the
     * onRotate* set; each overrides what it needs. Order: onTouchBegin, onRotateStart, onRotate
     * on the press; onTouchChange, onRotateMove per move; onTouchEnd, onRotateEnd on the lift,
     * then onClick for a tap. The turn callbacks come only while the view can rotate.
     */
    public static abstract class RotateListener {
        public void onTouchBegin(float degree) {
        }

        public void onTouchChange(float degree) {
        }

        public void onTouchEnd(float degree) {
        }

        public void onClick() {
        }

        public void onRotateStart() {
        }

        /** The angle at the start of a turn. */
        public void onRotate(float degree) {
        }

        public void onRotateMove(float currentDegree) {
        }

        public void onRotateEnd(float degree) {
        }
    }

    public interface RotateEndCallback {
        /**
         * Called once per rotateTo, whether the animation finished, was cancelled, or was skipped.
         */
        void onEnd();
    }
}
