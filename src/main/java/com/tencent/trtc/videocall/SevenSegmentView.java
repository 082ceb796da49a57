/*
 * Draws the countdown label in green with a glow shadow. The string GO is drawn as the text GO!,
 * and a numeric string as a single seven-segment digit. Any other string draws nothing, and
 * numbers are clamped to the patterns for 0 to 3.
 */
package com.tencent.trtc.videocall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class SevenSegmentView extends View {

    private static final int NEON_GREEN = Color.rgb(20, 255, 45);
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String value = "3";

    SevenSegmentView(Context context) {
        super(context);
        // Software layer so the blur shadow on the segment paths is drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        segmentPaint.setColor(NEON_GREEN);
        segmentPaint.setStyle(Paint.Style.FILL);
        segmentPaint.setShadowLayer(22f, 0f, 0f, 0xCC00FF24);
        goPaint.setColor(NEON_GREEN);
        goPaint.setTextAlign(Paint.Align.CENTER);
        goPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
        goPaint.setShadowLayer(24f, 0f, 0f, 0xDD00FF24);
    }

    void setValue(String value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text size is the smaller of 34% of the width and 36% of the height. The baseline is
        // moved by half of ascent plus descent to centre the glyphs vertically; for example,
        // ascent -80 and descent 20 put the baseline 30px below centre.
        if ("GO".equals(value)) {
            final float size = Math.min(getWidth() * 0.34f, getHeight() * 0.36f);
            goPaint.setTextSize(size);
            final Paint.FontMetrics metrics = goPaint.getFontMetrics();
            canvas.drawText("GO!", getWidth() / 2f, getHeight() / 2f -
                    (metrics.ascent + metrics.descent) / 2f, goPaint);
            return;
        }

        final int number;
        try {
            number = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return;
        }
        // Rows are patterns for the digits 0 to 3. Columns follow the drawing order below: top,
        // upper right, lower right, bottom, lower left, upper left, middle.
        final boolean[][] digits = new boolean[][]{
                {true, true, true, true, true, true, false},
                {false, true, true, false, false, false, false},
                {true, true, false, true, true, false, true},
                {true, true, true, true, false, false, true}
        };
        // Numbers above 3 draw the pattern for 3, and negative numbers the pattern for 0.
        final boolean[] segments = digits[Math.max(0, Math.min(3, number))];

        // Digit height is 64% of the view height unless 95% of the width is smaller. Width is 54%
        // of the height and stroke thickness 16% of the width; for example, a 1000 by 600 view
        // gives height 384, width 207.36 and thickness about 33.2.
        final float height = Math.min(getHeight() * 0.64f, getWidth() * 0.95f);
        final float width = height * 0.54f;
        final float thickness = width * 0.16f;
        final float left = (getWidth() - width) / 2f;
        final float top = (getHeight() - height) / 2f;
        final float middleTop = top + height / 2f;

        drawHorizontal(canvas, left, top, width, thickness, segments[0]);
        drawVertical(canvas, left + width - thickness, top, height / 2f, thickness, segments[1]);
        drawVertical(canvas, left + width - thickness, middleTop, height / 2f, thickness, segments[2]);
        drawHorizontal(canvas, left, top + height - thickness, width, thickness, segments[3]);
        drawVertical(canvas, left, middleTop, height / 2f, thickness, segments[4]);
        drawVertical(canvas, left, top, height / 2f, thickness, segments[5]);
        // The middle bar is centred on the half-height line.
        drawHorizontal(canvas, left, middleTop - thickness / 2f, width, thickness, segments[6]);
    }

    private void drawHorizontal(Canvas canvas, float left, float top, float width, float thickness,
                                boolean on) {
        if (!on) {
            return;
        }
        // Each segment is a hexagon whose ends come to a point over 48% of its thickness, so
        // neighbouring segments taper into each other at the corners.
        final float inset = thickness * 0.48f;
        final Path path = new Path();
        path.moveTo(left + inset, top);
        path.lineTo(left + width - inset, top);
        path.lineTo(left + width, top + thickness / 2f);
        path.lineTo(left + width - inset, top + thickness);
        path.lineTo(left + inset, top + thickness);
        path.lineTo(left, top + thickness / 2f);
        path.close();
        canvas.drawPath(path, segmentPaint);
    }

    private void drawVertical(Canvas canvas, float left, float top, float height, float thickness,
                              boolean on) {
        if (!on) {
            return;
        }
        // Vertical counterpart of drawHorizontal, pointed at the top and bottom.
        final float inset = thickness * 0.48f;
        final Path path = new Path();
        path.moveTo(left + thickness / 2f, top);
        path.lineTo(left + thickness, top + inset);
        path.lineTo(left + thickness, top + height - inset);
        path.lineTo(left + thickness / 2f, top + height);
        path.lineTo(left, top + height - inset);
        path.lineTo(left, top + inset);
        path.close();
        canvas.drawPath(path, segmentPaint);
    }
}
