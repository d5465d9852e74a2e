/*
 * Shows a turntable car built from 36 asset frames indexed by a fractional pos, or a single
 * drawable if any frame fails to load, drawn over a radial highlight and a flattened ground
 * shadow. Touch moves pos directly; after release, onDraw applies the remaining velocity with
 * decay, then after 2.5 s at rest eases pos into a sine sway around where it stopped. bounce keeps
 * pos within 0..35 after every change, which keeps the bitmap index valid. Frame mode and the
 * charging pulse keep requesting frames until pause(true) is called.
 */
package gr.gartevio.aioncharge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.Locale;

/** 360° drag: frames/00..35.webp, home = 31, drag right = front cycle (31→0)
 *  with inertia + wall bounce, idle → slow sway after a 2.5s delay. The home
 *  highlight takes the accent colour and pulses while charging. */
public class Car360View extends View {
    static final int FRAME_COUNT = 36, HOME = 31;
    final Bitmap[] bitmaps = new Bitmap[FRAME_COUNT];
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG), glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean frames = true;
    Bitmap still;
    /**
     * pos is a fractional frame index; swayBase is the centre of the idle sway and phase drives
     * the charging pulse.
     */
    float pos = HOME, vel = 0, lastX, swayBase = HOME, swayT = 0, phase = 0;
    long idleSince = System.currentTimeMillis();
    boolean drag, running = true;
    float charging = 0; // 1 = pulsing accent highlight while charging

    public Car360View(Context c) {
        super(c);
        int ok = 0;
        for (int i = 0; i < FRAME_COUNT; i++) {
            try (InputStream is = c.getAssets().open(String.format(Locale.US, "frames/%02d.webp", i))) {
                bitmaps[i] = BitmapFactory.decodeStream(is);
                if (bitmaps[i] != null) ok++;
            } catch (Exception ignored) {}
        }
        // All-or-nothing: one missing frame switches the view to the still image and disables
        // dragging.
        frames = ok == FRAME_COUNT;
        if (!frames) still = BitmapFactory.decodeResource(c.getResources(), R.drawable.hero_car);
    }

    void setCharging(boolean on) { charging = on ? 1f : 0f; invalidate(); }

    /**
     * Pausing only stops rescheduling; resuming invalidates to restart the frame loop.
     */
    void pause(boolean p) { running = !p; if (!p) invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // In still-image mode touches are not consumed, so they reach the parent.
        if (!frames) return false;
        float w = Math.max(1, getWidth());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: drag = true; lastX = ev.getX(); vel = 0;
                // Stops an ancestor such as a scroll container from taking over the horizontal
                // drag.
                getParent().requestDisallowInterceptTouchEvent(true); return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - lastX; lastX = ev.getX();
                // A full-width drag moves 39.6 frames and dragging right lowers pos; on a 1080 px
                // view, dx = 30 gives vel = -1.1. vel keeps the last move's delta for the fling.
                vel = -(dx / w) * FRAME_COUNT * 1.1f; pos += vel; bounce(); invalidate(); return true; }
            // Starts the idle timer so the sway waits 2.5 s after release.
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: drag = false; idleSince = System.currentTimeMillis();
                getParent().requestDisallowInterceptTouchEvent(false); invalidate(); return true;
        }
        return super.onTouchEvent(ev);
    }
    /**
     * This reflects pos off both ends and reverses vel, so 37 becomes 33. The clamp catches
     * overshoot larger than the whole range, for example -80 reflects to 80, then to -10, and is
     * clamped to 0.
     */
    void bounce() {
        if (pos < 0) { pos = -pos; vel = -vel; }
        if (pos > FRAME_COUNT - 1) { pos = 2 * (FRAME_COUNT - 1) - pos; vel = -vel; }
        pos = Math.max(0, Math.min(FRAME_COUNT - 1, pos));
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0) return;
        boolean anim = false;
        if (frames && !drag) {
            // Fling: vel decays by 8% a frame, so 1.1 drops below 0.02 after about 48 frames; each
            // frame recentres the sway and restarts the idle timer.
            if (Math.abs(vel) > 0.02f) { pos += vel; vel *= 0.92f; bounce();
                swayBase = pos; swayT = 0; idleSince = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - idleSince > 2500) { swayT += 0.012f;
                // pos eases 8% a frame toward a target swinging ±2.2 frames around swayBase.
                float t = swayBase + (float) Math.sin(swayT) * 2.2f; pos += (t - pos) * 0.08f; bounce(); }
            else { swayBase = pos; swayT = 0; }
            // keep ticking so the idle sway starts after the delay
            anim = true;
        }
        // Rounds to the nearest frame.
        Bitmap b = frames ? bitmaps[Math.round(pos)] : still;
        if (b == null) return;
        // Scale comes from frame 0 so every frame draws at the same size and the car does not jump
        // while turning.
        Bitmap ref = frames ? bitmaps[0] : still;
        float scale = Math.min(w * 0.94f / ref.getWidth(), h * 0.90f / ref.getHeight());
        float bw = b.getWidth() * scale, bh = b.getHeight() * scale;
        float left = (w - bw) / 2f, top = (h - bh) / 2f;
        float cx = w / 2f, footY = top + bh * (frames ? 0.955f : 0.93f);
        float homeW = ref.getWidth() * scale;
        // home highlight + ground shadow
        int glowC = charging > 0 ? Pal.ACC : (Pal.dark ? 0xFF2A6F7A : 0xFFFFFFFF);
        // While charging, the highlight alpha pulses between 55% and 100% of its base, in dark
        // mode 66 to 120.
        float glowA = (Pal.dark ? 120 : 200) * (charging > 0 ? (0.55f + 0.45f * (float) Math.sin(phase)) : 1f);
        // Fades from the tinted colour to the same colour at zero alpha.
        glow.setShader(new RadialGradient(cx, top + bh * 0.55f, homeW * 0.55f, (glowC & 0x00FFFFFF) | ((int) glowA << 24), glowC & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, top + bh * 0.55f, homeW * 0.55f, glow);
        shadow.setShader(new RadialGradient(cx, footY, homeW * 0.42f, Pal.dark ? 0xCC000000 : 0x66000000, 0, Shader.TileMode.CLAMP));
        // Scaling y by 0.16 about footY flattens the circle into an ellipse under the wheels.
        canvas.save(); canvas.scale(1f, 0.16f, cx, footY); canvas.drawCircle(cx, footY, homeW * 0.42f, shadow); canvas.restore();
        canvas.drawBitmap(b, null, new RectF(left, top, left + bw, top + bh), paint);
        // phase advances only while charging.
        if (charging > 0) { phase += 0.07f; anim = true; }
        if (anim && running) postInvalidateOnAnimation();
    }
}
