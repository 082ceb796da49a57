/*
 * Draws a rounded slider track with a glowing circular thumb, horizontal or vertical, and turns
 * touch drags into a whole value from 0 to 100. onDraw and updateByTouch use the same geometry
 * helpers (track thickness, thumb radius, minimum and maximum thumb centre), so the value read
 * from a touch matches where the thumb is drawn. A touch updates mValue, redraws the view and
 * reports START, MOVE and END actions to the listener, while setProgress and setCenterValue change
 * the value without a callback. With auto-return on, lifting or cancelling the drag snaps the
 * value to mCenterValue before the END callback fires.
 */
package com.tencent.trtc.videocall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawn remote slider with configurable return-to-center behavior.
 */
public class RemoteSliderView extends View {

    /**
     * Only MODE_VERTICAL is tested for, so any other mode value, including unknown ones, draws and
     * reads touches as horizontal.
     */
    public static final int MODE_VERTICAL = 1;
    public static final int MODE_HORIZONTAL = 2;

    /**
     * Action codes sent to the listener: START on finger down, MOVE on each drag event, END on
     * finger up or a cancelled gesture.
     */
    public static final int ACTION_START = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_END = 3;

    /**
     * Midpoint of the 0 to 100 range, and also the fallback value when the view is too small to
     * give the thumb any travel.
     */
    private static final int CENTER = 50;

    private int mMode = MODE_HORIZONTAL;
    private int mValue = CENTER;
    /**
     * Value the slider returns to after a drag when auto-return is on; clamp keeps it within 0 to
     * 100.
     */
    private int mCenterValue = CENTER;
    private boolean mAutoReturnToCenter = true;
    private OnSliderChangeListener mListener;

    private final Paint mTrackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbInnerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so drawing allocates no new rectangles.
     */
    private final RectF mTrackRect = new RectF();
    private final RectF mHighlightRect = new RectF();

    public interface OnSliderChangeListener {
        void onSliderChanged(RemoteSliderView view, int value, boolean fromUser, int action);
    }

    public RemoteSliderView(Context context) {
        super(context);
        init();
    }

    public RemoteSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoteSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The software layer is set because the shadow layers on the track and thumb paints are drawn
     * on shapes, which older hardware-accelerated rendering supports only for text. Stroke widths
     * and dash lengths are converted from dp here, once, at the current display density.
     */
    private void init() {
        setClickable(true);
        setFocusable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mTrackFillPaint.setStyle(Paint.Style.FILL);
        mTrackFillPaint.setShadowLayer(dp(7), 0, dp(3), Color.argb(105, 0, 7, 18));
        mTrackStrokePaint.setStyle(Paint.Style.STROKE);
        mTrackStrokePaint.setStrokeWidth(dpFloat(0.8f));
        mTrackStrokePaint.setColor(Color.parseColor("#74558CD8"));
        mCenterLinePaint.setStyle(Paint.Style.STROKE);
        mCenterLinePaint.setStrokeWidth(dpFloat(0.65f));
        mCenterLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mCenterLinePaint.setColor(Color.parseColor("#58406DB6"));
        mCenterLinePaint.setPathEffect(new DashPathEffect(new float[]{dpFloat(1.2f), dpFloat(2.8f)}, 0));
        mThumbShadowPaint.setStyle(Paint.Style.FILL);
        mThumbShadowPaint.setColor(Color.parseColor("#4D477FE8"));
        mThumbShadowPaint.setShadowLayer(dp(9), 0, dp(4), Color.parseColor("#8A315FC7"));
        mThumbFillPaint.setStyle(Paint.Style.FILL);
        mThumbStrokePaint.setStyle(Paint.Style.STROKE);
        mThumbStrokePaint.setStrokeWidth(dpFloat(1.25f));
        mThumbStrokePaint.setColor(Color.parseColor("#E786B1FF"));
        mThumbInnerPaint.setStyle(Paint.Style.FILL);
        mThumbInnerStrokePaint.setStyle(Paint.Style.STROKE);
        mThumbInnerStrokePaint.setStrokeWidth(dpFloat(0.8f));
        mThumbInnerStrokePaint.setColor(Color.parseColor("#708EB8FF"));
        mThumbHighlightPaint.setStyle(Paint.Style.STROKE);
        mThumbHighlightPaint.setStrokeWidth(dpFloat(1.15f));
        mThumbHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbHighlightPaint.setColor(Color.parseColor("#86DCE8FF"));
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    public void setAutoReturnToCenter(boolean autoReturnToCenter) {
        mAutoReturnToCenter = autoReturnToCenter;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        mListener = listener;
    }

    /**
     * Clamps to 0 to 100 and redraws but does not notify the listener, so a value set from code is
     * never echoed back as a callback.
     */
    public void setProgress(int value) {
        mValue = clamp(value);
        invalidate();
    }

    /**
     * With auto-return on, the current value also jumps to the new centre at once, so an idle
     * slider sits on its centre. With it off, only the return target changes.
     */
    public void setCenterValue(int value) {
        mCenterValue = clamp(value);
        if (mAutoReturnToCenter) {
            mValue = mCenterValue;
        }
        invalidate();
    }

    /** Returns the touch x coordinate currently mapped to a horizontal slider value. */
    public float getHorizontalTouchXForValue(int value) {
        // Uses the same mapping as drawHorizontalSlider, whatever the mode. Example: a view 200dp
        // wide and 80dp high has thumb radius 18.36dp and travel from 26.36dp to 173.64dp, so
        // value 50 maps to 100dp, and a touch there reads back as 50.
        float thumbRadius = getHorizontalThumbRadius();
        float min = getHorizontalMinX(thumbRadius);
        float max = getHorizontalMaxX(thumbRadius);
        return min + (clamp(value) / 100f) * (max - min);
    }

    public int getProgress() {
        return mValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skips drawing until layout has given the view a size.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mMode == MODE_VERTICAL) {
            drawVerticalSlider(canvas);
        } else {
            drawHorizontalSlider(canvas);
        }
    }

    private void drawVerticalSlider(Canvas canvas) {
        float cx = getWidth() / 2f;
        float padding = dpFloat(6);
        // Track thickness is the view width minus 18dp, limited to between 24dp and 54dp. The
        // track runs the full height, less 6dp of padding at each end.
        float trackW = Math.max(Math.min(getWidth() - dpFloat(18), dpFloat(54)), dpFloat(24));
        float radius = trackW / 2f;
        mTrackRect.set(cx - radius, padding, cx + radius, getHeight() - padding);
        drawTrack(canvas, mTrackRect, radius, true);

        float thumbRadius = getVerticalThumbRadius();
        float minY = getVerticalMinY(thumbRadius);
        float maxY = getVerticalMaxY(thumbRadius);
        // The axis is inverted so that value 100 sits at the top (minY) and 0 at the bottom
        // (maxY).
        float y = maxY - (mValue / 100f) * (maxY - minY);
        drawThumb(canvas, cx, y, thumbRadius);
    }

    private void drawHorizontalSlider(Canvas canvas) {
        float cy = getHeight() / 2f;
        float padding = dpFloat(6);
        float trackH = Math.max(Math.min(getHeight() - dpFloat(18), dpFloat(54)), dpFloat(24));
        float radius = trackH / 2f;
        mTrackRect.set(padding, cy - radius, getWidth() - padding, cy + radius);
        drawTrack(canvas, mTrackRect, radius, false);

        float thumbRadius = getHorizontalThumbRadius();
        float minX = getHorizontalMinX(thumbRadius);
        float maxX = getHorizontalMaxX(thumbRadius);
        // Value 0 puts the thumb centre at minX and 100 at maxX, linear in between.
        float x = minX + (mValue / 100f) * (maxX - minX);
        drawThumb(canvas, x, cy, thumbRadius);
    }

    /**
     * The gradient shader is rebuilt on every draw because it depends on the track bounds. It is
     * cleared at the end so the shared fill paint keeps no stale bounds.
     */
    private void drawTrack(Canvas canvas, RectF rect, float radius, boolean vertical) {
        int startColor = Color.parseColor("#990A1424");
        int endColor = Color.parseColor("#99050B15");
        if (vertical) {
            mTrackFillPaint.setShader(new LinearGradient(rect.centerX(), rect.top,
                    rect.centerX(), rect.bottom, startColor, endColor, Shader.TileMode.CLAMP));
        } else {
            mTrackFillPaint.setShader(new LinearGradient(rect.left, rect.centerY(),
                    rect.right, rect.centerY(), startColor, endColor, Shader.TileMode.CLAMP));
        }
        canvas.drawRoundRect(rect, radius, radius, mTrackFillPaint);
        canvas.drawRoundRect(rect, radius, radius, mTrackStrokePaint);
        // The dashed centre line stops 9dp short of each end of the track.
        float inset = dpFloat(9);
        if (vertical) {
            canvas.drawLine(rect.centerX(), rect.top + inset,
                    rect.centerX(), rect.bottom - inset, mCenterLinePaint);
        } else {
            canvas.drawLine(rect.left + inset, rect.centerY(),
                    rect.right - inset, rect.centerY(), mCenterLinePaint);
        }
        mTrackFillPaint.setShader(null);
    }

    private void drawThumb(Canvas canvas, float x, float y, float radius) {
        // A slightly larger circle, drawn 1.8dp lower with its own blurred shadow layer, forms the
        // thumb's drop shadow.
        canvas.drawCircle(x, y + dpFloat(1.8f), radius + dpFloat(1.4f), mThumbShadowPaint);
        // The gradient centre is shifted up and left of the thumb centre, so the lighter colour
        // sits toward the upper left.
        mThumbFillPaint.setShader(new RadialGradient(
                x - radius * 0.32f, y - radius * 0.38f, radius * 1.45f,
                new int[]{Color.parseColor("#FFAAC7FF"), Color.parseColor("#FF5C91F3"), Color.parseColor("#FF2B5FC6")},
                new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius, mThumbFillPaint);
        canvas.drawCircle(x, y, radius - dpFloat(0.7f), mThumbStrokePaint);
        // The inner disc is 72% of the thumb radius.
        float innerRadius = radius * 0.72f;
        mThumbInnerPaint.setShader(new RadialGradient(
                x - innerRadius * 0.24f, y - innerRadius * 0.28f, innerRadius * 1.25f,
                new int[]{Color.parseColor("#805F96F5"), Color.parseColor("#553068CE")},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, innerRadius, mThumbInnerPaint);
        canvas.drawCircle(x, y, innerRadius, mThumbInnerStrokePaint);
        float inset = dpFloat(1.8f);
        mHighlightRect.set(x - radius + inset, y - radius + inset,
                x + radius - inset, y + radius - inset);
        // Android measures arc angles clockwise from the positive x axis, so starting at 198
        // degrees and sweeping 144 degrees ends at 342 degrees, an arc across the upper part of
        // the thumb.
        canvas.drawArc(mHighlightRect, 198f, 144f, false, mThumbHighlightPaint);
        mThumbFillPaint.setShader(null);
        mThumbInnerPaint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps scrolling parents from taking over the drag while the finger is down. This is
        // released on up or cancel.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateByTouch(event.getX(), event.getY());
                notifyChange(true, ACTION_START);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateByTouch(event.getX(), event.getY());
                notifyChange(true, ACTION_MOVE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // The reset happens before notifyChange, so with auto-return on, the END callback
                // reports the centre value rather than the last finger position.
                if (mAutoReturnToCenter) {
                    mValue = mCenterValue;
                    invalidate();
                }
                notifyChange(true, ACTION_END);
                // Counts the finished gesture as a click for accessibility services.
                performClick();
                return true;
            // Other actions, such as extra pointers, are consumed without changing the value.
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Inverts the draw mapping: the touch coordinate is clamped into the thumb's travel range,
     * turned into a 0 to 1 ratio and rounded to a whole value. Example: for a horizontal view
     * 200dp by 80dp, a touch at 150dp gives a ratio of about 0.839, and so value 84.
     */
    private void updateByTouch(float x, float y) {
        if (mMode == MODE_VERTICAL) {
            float thumbRadius = getVerticalThumbRadius();
            float minY = getVerticalMinY(thumbRadius);
            float maxY = getVerticalMaxY(thumbRadius);
            // A view too small to hold two thumb radii plus 16dp has no travel range, so the value
            // falls back to CENTER instead of dividing by a zero or negative span.
            if (maxY <= minY) {
                mValue = CENTER;
            } else {
                // Measured up from maxY, so touches near the top give values near 100.
                float ratio = (maxY - Math.max(minY, Math.min(maxY, y))) / (maxY - minY);
                mValue = Math.round(ratio * 100f);
            }
        } else {
            float thumbRadius = getHorizontalThumbRadius();
            float minX = getHorizontalMinX(thumbRadius);
            float maxX = getHorizontalMaxX(thumbRadius);
            if (maxX <= minX) {
                mValue = CENTER;
            } else {
                float ratio = (Math.max(minX, Math.min(maxX, x)) - minX) / (maxX - minX);
                mValue = Math.round(ratio * 100f);
            }
        }
        // The ratio is already within 0 to 1, so clamp here is only a guard.
        mValue = clamp(mValue);
        invalidate();
    }

    /**
     * Repeats the track-width formula from drawVerticalSlider so touch and drawing agree. The
     * radius is 34% of the track width, capped at 22dp. Example: a view 40dp wide gives a 24dp
     * track and an 8.16dp radius.
     */
    private float getVerticalThumbRadius() {
        float trackW = Math.max(Math.min(getWidth() - dpFloat(18), dpFloat(54)), dpFloat(24));
        return Math.min(dpFloat(22), trackW * 0.34f);
    }

    /**
     * The thumb centre stays 8dp plus its own radius away from each end of the view.
     */
    private float getVerticalMinY(float thumbRadius) {
        return dpFloat(8) + thumbRadius;
    }

    private float getVerticalMaxY(float thumbRadius) {
        return getHeight() - dpFloat(8) - thumbRadius;
    }

    /**
     * Horizontal counterpart, based on the view height.
     */
    private float getHorizontalThumbRadius() {
        float trackH = Math.max(Math.min(getHeight() - dpFloat(18), dpFloat(54)), dpFloat(24));
        return Math.min(dpFloat(22), trackH * 0.34f);
    }

    private float getHorizontalMinX(float thumbRadius) {
        return dpFloat(8) + thumbRadius;
    }

    private float getHorizontalMaxX(float thumbRadius) {
        return getWidth() - dpFloat(8) - thumbRadius;
    }

    /**
     * The only calls come from onTouchEvent, and each passes true for fromUser.
     */
    private void notifyChange(boolean fromUser, int action) {
        if (mListener != null) {
            mListener.onSliderChanged(this, mValue, fromUser, action);
        }
    }

    /**
     * Rounds to the nearest whole pixel and is used for shadow radii and offsets. dpFloat keeps
     * fractions for strokes and geometry.
     */
    private int dp(float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (value * metrics.density + 0.5f);
    }

    private float dpFloat(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Keeps stored values within 0 to 100.
     */
    private int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 100) {
            return 100;
        }
        return value;
    }
}
