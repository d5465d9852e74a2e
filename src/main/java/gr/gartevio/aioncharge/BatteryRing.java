/*
 * Draws a 270-degree charge gauge with a level-coloured gradient, a pulsing blurred glow, a dot
 * that travels the filled arc while charging, and the percentage in the centre. set stores the
 * target and invalidates; each onDraw eases shown toward it and, while the view is shown,
 * schedules the next frame. time and shown therefore advance per drawn frame, not per second. A
 * negative soc means unknown: the arc drains to empty and the number becomes a dash.
 */
package gr.gartevio.aioncharge;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;

/** The custom gauge: gradient sweep arc + glow + a moving particle while charging,
 *  redrawn every frame while visible. SOC animates smoothly via lerp. */
public class BatteryRing extends View {
    /**
     * soc is the target (-1 unknown), shown the animated value drawn on screen, time a per-frame
     * counter driving the glow pulse and the dot.
     */
    float soc = -1, shown = 0, time = 0;
    boolean charging;
    String sub = "";
    final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG),
            glow = new Paint(Paint.ANTI_ALIAS_FLAG), txt = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryRing(Context c) {
        super(c);
        // BlurMaskFilter is not applied under hardware acceleration, hence the software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null); // for BlurMaskFilter
        bg.setStyle(Paint.Style.STROKE);
        arc.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        glow.setStrokeCap(Paint.Cap.ROUND);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setColor(Pal.TXT);
    }

    void set(float soc, boolean charging, String sub) {
        this.soc = soc;
        this.charging = charging;
        this.sub = sub == null ? "" : sub;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), s = Math.min(w, h);
        float stroke = s * 0.085f;
        // Leaves margin for the 1.8x glow stroke and its blur; for s = 200, stroke is 17 and r is
        // 100 - 27.2 = 72.8.
        float r = s / 2f - stroke * 1.6f;
        float cx = w / 2f, cy = h / 2f;
        time += 0.016f;
        // lerp SOC
        float target = Math.max(0, soc);
        // Closes 6% of the gap per frame: from 0 toward 80, shown goes 4.8, then 9.31, slowing as
        // it nears the target.
        shown += (target - shown) * 0.06f;
        float start = 135f, sweep = 270f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        // track
        bg.setStrokeWidth(stroke);
        bg.setColor(Pal.RING);
        canvas.drawArc(oval, start, sweep, false, bg);
        // progress gradient (color by level)
        int levelC;
        // Thresholds use shown, so the colour changes while the arc animates past 20 and 40.
        if (shown < 20) { levelC = Pal.RED; }
        else if (shown < 40) { levelC = Pal.AMB; }
        else { levelC = Pal.ACC; }
        float prog = sweep * shown / 100f;
        arc.setStrokeWidth(stroke);
        // The gradient is measured from 0 degrees, but it is drawn under the rotation below, so
        // its 0 position lines up with the start of the arc.
        arc.setShader(new SweepGradient(cx, cy, new int[]{0xFF1C4FBF, levelC, 0xFF7FA8FF, 0xFF1C4FBF}, new float[]{0f, .35f, .75f, 1f}));
        // glow layer (blurred wide stroke)
        canvas.save();
        canvas.rotate(start, cx, cy);
        glow.setStrokeWidth(stroke * 1.8f);
        // Sine keeps the glow alpha between 40 and 140.
        int ga = (int)(90 + 50 * Math.sin(time * 3f));
        // Keeps the level colour's RGB and replaces only its alpha byte.
        glow.setColor((levelC & 0x00FFFFFF) | (ga << 24));
        glow.setMaskFilter(new BlurMaskFilter(stroke, BlurMaskFilter.Blur.NORMAL));
        canvas.drawArc(oval, 0, prog, false, glow);
        canvas.drawArc(oval, 0, prog, false, arc);
        canvas.restore();
        // particle along the arc while charging
        if (charging && soc >= 0) {
            // The canvas is no longer rotated here, so start is added back; the dot crosses the
            // filled arc once per 1/0.6 units of time, about 104 frames.
            float ang = start + prog * ((time * 0.6f) % 1f);
            double rad = Math.toRadians(ang);
            float px = cx + (float) Math.cos(rad) * r;
            float py = cy + (float) Math.sin(rad) * r;
            glow.setStyle(Paint.Style.FILL);
            glow.setColor(0xFFDDE8FF);
            glow.setMaskFilter(new BlurMaskFilter(stroke * 0.8f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(px, py, stroke * 0.7f, glow);
            // glow is reused by the next frame's arc, which needs STROKE again.
            glow.setStyle(Paint.Style.STROKE);
        }
        // number + label
        txt.setTextSize(s * 0.22f);
        txt.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // Shows the rounded animated value, so the number counts up with the arc.
        canvas.drawText(soc < 0 ? "—" : (Math.round(shown) + "%"), cx, cy + s * 0.07f, txt);
        txt.setTextSize(s * 0.075f);
        txt.setColor(Pal.DIM);
        canvas.drawText(charging ? "⚡ φόρτιση" : sub, cx, cy + s * 0.20f, txt);
        // Restores the main text colour for the next frame's large number.
        txt.setColor(Pal.TXT);
        if (isShown()) postInvalidateOnAnimation();
    }
}
