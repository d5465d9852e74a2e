/*
 * Drives the app through Robolectric and checks the dashboard, the home-screen widget from
 * Home.place, the Car360View, the theme and the settings. Rig.start launches MainActivity as the
 * launcher would, and Rig.serve answers the app's requests from a local HttpServer and records
 * each in Rig.seen. Tests then tap views by their text and read the results. The activity and the
 * widget share the "aion" preferences, so a test writes code, server or gac_json there before the
 * view under test reads them. A test that opens a server keeps it in srv so that stop() can close
 * it.
 */
package gr.gartevio.aioncharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The app's start, dashboard, widget, 360° view, theme and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A successful status reply, also used by PairingTest; its soc 64 and range 301.4 are the
     * numbers the assertions look for.
     */
    static final String LIVE = "{\"ok\":true,\"soc\":64,\"range_km\":301.4,\"locked\":false,\"charging\":true}";
    final Context c = RuntimeEnvironment.getApplication();
    HttpServer srv;
    /**
     * Closes the server without delay; tests that open none leave srv null.
     */
    @After public void stop() { if (srv != null) srv.stop(0); }

    /**
     * Reads the text of the child view with that id, used here on the widget's views.
     */
    static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    @Test public void launcherOpensDashboardAndTabsSwitch() {
        MainActivity a = Rig.start();
        // The app opens on tab 0, and the start-up request goes to the closed port that Rig.start
        // sets, so the lock line still shows a dash.
        assertEquals(0, a.tab); assertTrue(Rig.texts(a.body).contains("Κλείδωμα: —"));
        Rig.tap(a.bar, "Ρυθμίσεις");
        assertEquals(3, a.tab); assertTrue(Rig.texts(a.body).contains("Θέμα"));
        Rig.tap(a.bar, "Αρχική");
        assertTrue(Rig.texts(a.body).contains("Ανανέωση"));
    }

    @Test public void dashboardShowsLiveStatusAndRefreshesTheWidget() throws Exception {
        srv = Rig.serve(c, Map.of("gac/status", LIVE));
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("code", "").commit();
        View w = Home.place(c); Thread.sleep(200); // without a code the widget fetches nothing itself
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("code", "k1").commit();
        MainActivity a = Rig.start();
        // The start-up fetch runs on another thread, so the looper is run until gac_ts holds a
        // time.
        Rig.until(() -> a.sp.getLong("gac_ts", 0) > 0);
        // The reply's range of 301.4 appears as 301 km.
        assertEquals(64f, a.ring.soc, 0); assertTrue(a.ring.charging); assertEquals("301 km", a.ring.sub);
        assertEquals(1f, a.car.charging, 0);
        assertTrue(a.lock.getText().toString().contains("Ξεκλείδωτο")); assertTrue(a.upd.getText().toString().startsWith("Ενημέρωση "));
        // The widget placed before the code existed fetched nothing, so its 64% can only come from
        // the activity's refresh.
        assertEquals("64%", text(w, R.id.wsoc)); assertTrue(text(w, R.id.wlock).contains("φορτίζει"));
        // Header x-code carries k1 and the status request has an empty body, hence the trailing
        // space.
        assertTrue(Rig.seen.contains("gac/status k1 "));
    }

    @Test public void manualRefreshShowsAFailureAndKeepsTheCache() throws Exception {
        // The toast below joins the failed reply's error and detail with a space after its prefix.
        srv = Rig.serve(c, Map.of("gac/status", "{\"ok\":false,\"error\":\"offline\",\"detail\":\"car asleep\"}"));
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("gac_json", LIVE).commit();
        MainActivity a = Rig.start();
        Rig.tap(a.body, "Ανανέωση");
        Rig.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Σφάλμα: offline car asleep", ShadowToast.getTextOfLatestToast());
        // The failed reply neither overwrites gac_json nor clears the ring, which still shows the
        // cached 64.
        assertEquals(LIVE, a.sp.getString("gac_json", "")); assertEquals(64f, a.ring.soc, 0);
    }

    @Test public void widgetFetchesStatusWithTheAccessCode() throws Exception {
        srv = Rig.serve(c, Map.of("gac/status", LIVE));
        View w = Home.place(c);
        // Rig.serve stores code k1, so the widget fetches by itself, and the test waits until the
        // widget's time line is filled in.
        Rig.until(() -> text(w, R.id.wtime).startsWith("Ενημέρωση "));
        assertEquals("64%", text(w, R.id.wsoc)); assertEquals("301 km", text(w, R.id.wrange));
        // The widget's status request is the first one the server saw.
        assertEquals("gac/status k1 ", Rig.seen.get(0));
    }

    @Test public void widgetWithoutCodeFetchesNothingAndAReplyWithoutOkKeepsTheCache() throws Exception {
        // This reply lacks the ok field, so it must not replace the cache.
        srv = Rig.serve(c, Map.of("gac/status", "{\"soc\":10}"));
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("code", "").commit();
        // The pause and the looper run give any request time to reach the server before the check
        // that none did.
        View w = Home.place(c); Thread.sleep(300); Rig.idle();
        assertTrue(Rig.seen.isEmpty()); assertEquals("Άνοιξε την εφαρμογή", text(w, R.id.wtime));
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("code", "k1").putString("gac_json", LIVE).commit();
        View w2 = Home.place(c);
        // After the single request, the extra pause and idle let its reply be handled, so that the
        // cached LIVE can be checked as intact and shown.
        Rig.until(() -> Rig.seen.size() == 1); Thread.sleep(300); Rig.idle();
        assertEquals(LIVE, c.getSharedPreferences("aion", Context.MODE_PRIVATE).getString("gac_json", "")); assertEquals("64%", text(w2, R.id.wsoc));
    }

    /**
     * Native graphics gives real Bitmap and Canvas drawing for the draw call below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void dragTurnsTheCarThroughItsFramesWithInertia() {
        MainActivity a = Rig.start(); Car360View car = a.car;
        assertTrue(car.frames);
        long t = SystemClock.uptimeMillis();
        car.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // A 60 px drag to the right lowers pos below HOME.
        car.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 160, 50, 0));
        float after = car.pos;
        assertTrue(after < Car360View.HOME);
        car.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, 160, 50, 0));
        // Drawing a frame after release lets the leftover velocity move pos further in the same
        // direction.
        car.draw(new Canvas(Bitmap.createBitmap(car.getWidth(), car.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(car.pos < after);
    }

    @Test public void bounceReflectsOffBothEnds() {
        Car360View v = Rig.start().car;
        // 37 comes back as 33 and -3 as 3, each mirrored about the end it passed, and vel changes
        // sign each time.
        v.pos = 37; v.vel = 2; v.bounce(); assertEquals(33, v.pos, 0); assertEquals(-2, v.vel, 0);
        v.pos = -3; v.bounce(); assertEquals(3, v.pos, 0); assertEquals(2, v.vel, 0);
    }

    @Test public void themeChoiceRedrawsAppAndWidget() {
        View w = Home.place(c);
        MainActivity a = Rig.start();
        Rig.tap(a.bar, "Ρυθμίσεις"); Rig.tap(a.body, "Σκοτεινό");
        assertEquals(2, a.sp.getInt("theme", 0)); assertTrue(Pal.dark);
        // Choosing dark stores theme 2 and recolours both the palette and the widget already on
        // screen.
        assertEquals(0xFF0B0F17, Pal.BG); assertEquals(0xFF4F8CFF, ((TextView) w.findViewById(R.id.wtitle)).getCurrentTextColor());
        Rig.tap(a.body, "Φωτεινό");
        assertFalse(Pal.dark); assertEquals(0xFF2563EB, ((TextView) w.findViewById(R.id.wtitle)).getCurrentTextColor());
    }

    @Test public void settingsSaveServerAndCodeThatTheRefreshUses() throws Exception {
        srv = Rig.serve(c, Map.of("gac/status", LIVE));
        // Rig.serve wrote the server URL, and it is read before clear so that the test can type it
        // back into the settings.
        String url = c.getSharedPreferences("aion", Context.MODE_PRIVATE).getString("server", "");
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity a = Rig.start();
        Rig.tap(a.bar, "Ρυθμίσεις");
        java.util.List<EditText> f = Rig.all(a.body, EditText.class);
        // The first field takes the access code and the second the server, in view order.
        f.get(0).setText("secret"); f.get(1).setText(url);
        Rig.tap(a.body, "Αποθήκευση");
        Rig.tap(a.bar, "Αρχική"); Rig.tap(a.body, "Ανανέωση");
        Rig.until(() -> a.ring.soc == 64f);
        // The refresh sends the saved code, not the k1 that Rig.serve had set.
        assertTrue(Rig.seen.contains("gac/status secret "));
    }

    @Test public void mixBlendsEachChannel() {
        // Each channel blends separately and the fraction is dropped: green is 0x40 + (0xFF −
        // 0x40) × 0.45 = 149.95, which gives 0x95.
        assertEquals(0xFF8495B9, Pal.mix(0xFF204080, 0xFFFFFFFF, 0.45f));
        // With t at 0 the first colour's RGB is kept, but the result is opaque although that
        // colour's alpha is 0.
        assertEquals(0xFF204080, Pal.mix(0x00204080, 0xFFFFFFFF, 0f));
    }
}
