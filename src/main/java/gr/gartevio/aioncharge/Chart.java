/*
 * Draws a small chart of float series onto its own canvas in one of three styles: bars, a filled
 * line, or scatter points with a least-squares trend line. Callers pass data through set(), which
 * stores the arrays and restarts a grow-in animation. Each onDraw derives a padded value range
 * from ys, draws four labelled gridlines, then the series for the chosen type. While the animation
 * runs, each frame asks for another frame and scales bar heights, line length or dot size by an
 * eased progress value.
 */
package gr.gartevio.aioncharge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import java.util.Locale;

public class Chart extends View {
    /**
     * Type codes passed to the constructor; any value other than BARS or LINE falls through to the
     * scatter branch.
     */
    public static final int BARS = 0, LINE = 1, SCATTER = 2;
    int type;
    /**
     * ys drives every type and fixes the point count n; xs is read only by the scatter branch,
     * which indexes it up to n, so it must be at least as long as ys there.
     */
    float[] xs = {}, ys = {};
    String[] labels = {};
    /**
     * Inclusive range of bar indices drawn in the highlight colour; a negative hl0 turns
     * highlighting off and lets the last bar take the second accent colour instead.
     */
    int hl0 = -1, hl1 = -1;
    String unit = "", xUnit = "";
    /**
     * anim is raw animation progress from 0 to 1; dp converts density-independent sizes to pixels.
     */
    float anim = 0f, dp;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context c, int type) {
        super(c);
        this.type = type;
        dp = c.getResources().getDisplayMetrics().density;
        textPaint.setColor(Pal.DIM);
        textPaint.setTextSize(10 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Keeps the given arrays as references, maps a null labels array to an empty one so later
     * length checks hold, and restarts the animation from zero.
     */
    void set(float[] xs, float[] ys, String[] labels) {
        this.xs = xs;
        this.ys = ys;
        this.labels = labels == null ? new String[0] : labels;
        anim = 0f;
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        float padL = 30 * dp, padR = 8 * dp, padT = 16 * dp, padB = 20 * dp;
        // With no values the chart shows only a centred message; the text size is put back to 10dp
        // because the axis labels drawn later assume it.
        if (ys.length == 0) {
            textPaint.setTextSize(13 * dp);
            cv.drawText("Δεν υπάρχουν ακόμα δεδομένα", w / 2f, h / 2f, textPaint);
            textPaint.setTextSize(10 * dp);
            return;
        }
        // Progress advances by 0.035 per frame, so it reaches 1 after about 29 frames; the cubic
        // ease-out then turns, for example, anim 0.5 into 0.875.
        if (anim < 1f) {
            anim = Math.min(1f, anim + 0.035f);
            postInvalidateOnAnimation();
        }
        float eased = 1f - (float)Math.pow(1f - anim, 3);

        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float y : ys) { lo = Math.min(lo, y); hi = Math.max(hi, y); }
        // Bars always include zero so they grow from a zero baseline; only non-bar types get
        // padding below the minimum.
        if (type == BARS) lo = Math.min(0, lo);
        // Headroom is 12% of the span plus 0.01, which keeps hi above lo even when every value is
        // equal; for ys {2, 5} as bars, lo 0 and hi 5 become lo 0, hi 5.61.
        float pad = (hi - lo) * 0.12f + 0.01f;
        lo -= type == BARS ? 0 : pad;
        hi += pad;

        paint.setColor(Pal.LINE);
        paint.setAlpha(Pal.dark ? 255 : 200);
        paint.setStrokeWidth(1f);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Four evenly spaced gridlines, labelled from hi at the top down to lo at the bottom.
        for (int i = 0; i <= 3; i++) {
            float y = padT + (h - padT - padB) * i / 3f;
            cv.drawLine(padL, y, w - padR, y, paint);
            cv.drawText(fmt(hi - (hi - lo) * i / 3f), padL - 4 * dp, y + 3 * dp, textPaint);
        }
        paint.setAlpha(255);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int n = ys.length;
        float plotW = w - padL - padR;
        float slot = plotW / n;

        if (type == BARS) {
            for (int i = 0; i < n; i++) {
                float x0 = padL + i * slot + slot * 0.18f;
                float x1 = padL + (i + 1) * slot - slot * 0.18f;
                // yBase is the pixel row of value zero; yTop is raised from it in proportion to
                // the value and scaled by eased, so bars grow upward during the animation.
                float yBase = h - padB - (0 - lo) * (h - padT - padB) / (hi - lo);
                float yTop = yBase - (h - padT - padB) * (ys[i] - Math.max(0, lo)) / (hi - lo) * eased;
                boolean hl = i >= hl0 && i <= hl1 && hl0 >= 0;
                // Highlighted bars use one colour; with no highlight the last bar stands out with
                // a second accent.
                int c1 = hl ? Pal.AMB : (i == n - 1 && hl0 < 0 ? Pal.ACC2 : Pal.ACC);
                paint.setShader(new LinearGradient(0, yTop, 0, yBase, c1, (Pal.ACC & 0xFFFFFF) | 0x22000000, Shader.TileMode.CLAMP));
                cv.drawRoundRect(x0, Math.min(yBase, yTop), x1, Math.max(yBase, yTop), 4 * dp, 4 * dp, paint);
                paint.setShader(null);
                if (n <= 12) {
                    textPaint.setColor(Pal.TXT);
                    cv.drawText(fmt(ys[i]), (x0 + x1) / 2f, Math.min(yBase, yTop) - 3 * dp, textPaint);
                    textPaint.setColor(Pal.DIM);
                }
                // Above 12 bars only every (n / 8)th label is drawn, for example every 2nd of 20
                // bars, so labels don't overlap.
                if (i < labels.length && (n <= 12 || i % Math.max(1, n / 8) == 0))
                    cv.drawText(labels[i], (x0 + x1) / 2f, h - 5 * dp, textPaint);
            }
        } else if (type == LINE) {
            Path line = new Path(), fill = new Path();
            // The number of drawn points grows with eased but is at least one, so moveTo always
            // runs.
            int visible = Math.max(1, (int)Math.ceil(n * eased));
            for (int i = 0; i < visible; i++) {
                float x = padL + (i + 0.5f) * slot;
                float y = padT + (h - padT - padB) * (hi - ys[i]) / (hi - lo);
                // The fill outline starts on the bottom edge, follows the points, and drops back
                // to the bottom after the last visible point before close() seals it.
                if (i == 0) { line.moveTo(x, y); fill.moveTo(x, h - padB); }
                line.lineTo(x, y);
                fill.lineTo(x, y);
                if (i == visible - 1) fill.lineTo(x, h - padB);
            }
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, padT, 0, h - padB, (Pal.ACC & 0xFFFFFF) | 0x55000000, (Pal.ACC & 0xFFFFFF), Shader.TileMode.CLAMP));
            cv.drawPath(fill, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * dp);
            paint.setColor(Pal.ACC);
            paint.setMaskFilter(null);
            cv.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < visible; i++) {
                float x = padL + (i + 0.5f) * slot;
                float y = padT + (h - padT - padB) * (hi - ys[i]) / (hi - lo);
                cv.drawCircle(x, y, 3 * dp, paint);
                if (i < labels.length && (n <= 8 || i % Math.max(1, n / 6) == 0))
                    cv.drawText(labels[i], x, h - 5 * dp, textPaint);
            }
        } else { // SCATTER
            float xlo = Float.MAX_VALUE, xhi = -Float.MAX_VALUE;
            for (float x : xs) { xlo = Math.min(xlo, x); xhi = Math.max(xhi, x); }
            // Two x units of margin on each side keep edge points off the plot border and avoid a
            // zero x span when all xs are equal.
            xlo -= 2; xhi += 2;
            for (int i = 0; i < n; i++) {
                float px = padL + (xs[i] - xlo) * plotW / (xhi - xlo);
                float py = padT + (h - padT - padB) * (hi - ys[i]) / (hi - lo);
                paint.setColor((Pal.ACC & 0xFFFFFF) | 0x55000000);
                cv.drawCircle(px, py, 7 * dp * eased, paint);
                paint.setColor(Pal.ACC);
                cv.drawCircle(px, py, 3 * dp * eased, paint);
            }
            if (n >= 3) {
                // least-squares trend line
                double sx = 0, sy = 0, sxy = 0, sxx = 0;
                // Sums for an ordinary least-squares fit of ys against xs.
                for (int i = 0; i < n; i++) { sx += xs[i]; sy += ys[i]; sxy += xs[i] * ys[i]; sxx += xs[i] * xs[i]; }
                double denom = n * sxx - sx * sx;
                // The denominator is zero when all x values are equal, so no line is drawn in that
                // case.
                if (Math.abs(denom) > 1e-6) {
                    double slope = (n * sxy - sx * sy) / denom;
                    double icpt = (sy - slope * sx) / n;
                    paint.setColor((Pal.AMB & 0xFFFFFF) | 0xAA000000);
                    paint.setStrokeWidth(2 * dp);
                    // The trend line starts at xlo and its right end moves across the plot as
                    // eased rises.
                    float x0 = xlo, x1 = xlo + (xhi - xlo) * eased;
                    cv.drawLine(padL, padT + (h - padT - padB) * (hi - (float)(slope * x0 + icpt)) / (hi - lo),
                                padL + (x1 - xlo) * plotW / (xhi - xlo),
                                padT + (h - padT - padB) * (hi - (float)(slope * x1 + icpt)) / (hi - lo), paint);
                }
            }
            for (int i = 0; i <= 4; i++)
                cv.drawText(Math.round(xlo + (xhi - xlo) * i / 4f) + xUnit,
                        padL + plotW * i / 4f, h - 5 * dp, textPaint);
        }
    }

    /**
     * Values of magnitude 100 or more are rounded to whole numbers; smaller ones keep one decimal
     * with a comma separator, so 123.4 gives "123" and 12.34 gives "12,3".
     */
    static String fmt(float v) {
        if (Math.abs(v) >= 100) return String.valueOf(Math.round(v));
        return String.format(Locale.GERMANY, "%.1f", v);
    }
}
