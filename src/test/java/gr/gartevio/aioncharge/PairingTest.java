/*
 * Walks through the pairing dialog opened from the settings, using replies from Rig.serve, then
 * checks the requests the dialog sent. open() reaches the dialog through the settings tab and
 * returns its decor view, which Rig.tap and Rig.texts search. Replies arrive on other threads, so
 * each step waits with Rig.until. The steps must run in order: captcha, email send, email login,
 * accept.
 */
package gr.gartevio.aioncharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Pairing with the car maker's account from the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {
    final Context c = RuntimeEnvironment.getApplication();
    HttpServer srv;
    @After public void stop() { if (srv != null) srv.stop(0); }

    /**
     * Returns a blank PNG of the given size in Base64, the form the captcha images and decode
     * take.
     */
    static String png(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        return Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
    }
    View open() {
        MainActivity a = Rig.start();
        Rig.tap(a.bar, "Ρυθμίσεις"); Rig.tap(a.body, "Σύνδεση με τον λογαριασμό");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test public void stepsOneToFourAuthorizeAndTheDashboardShowsTheCar() throws Exception {
        // The captcha reply's max_x of 200 becomes the slider's maximum, and register true makes
        // the dialog speak of registration.
        srv = Rig.serve(c, Map.of(
            "gac/captcha", "{\"ok\":true,\"flow_id\":\"f1\",\"max_x\":200,\"bg_b64\":\"" + png(250, 110) + "\",\"piece_b64\":\"" + png(50, 110) + "\"}",
            "gac/email-send", "{\"ok\":true,\"register\":true}", "gac/email-login", "{\"ok\":true,\"vehicles\":[\"VIN42\"]}",
            "gac/accept", "{\"ok\":true}", "gac/session", "{\"logged_in\":true,\"vin_stub\":\"000042\"}", "gac/status", MainActivityTest.LIVE));
        View d = open();
        Rig.tap(d, "1. Νέο captcha"); Rig.until(() -> Rig.texts(d).contains("Σύρε και πάτα"));
        // The slider's progress is sent as x together with the flow id, as the email-send check
        // below shows.
        SeekBar s = Rig.all(d, SeekBar.class).get(0); assertEquals(200, s.getMax()); s.setProgress(123);
        Rig.tap(d, "2. Αποστολή"); Rig.until(() -> Rig.texts(d).contains("ΕΓΓΡΑΦΗΣ"));
        // The email code goes into the second field, which is enabled after the send.
        EditText code = Rig.all(d, EditText.class).get(1); assertTrue(code.isEnabled()); code.setText("654321");
        Rig.tap(d, "3. Σύνδεση"); Rig.until(() -> Rig.texts(d).contains("Συνδέθηκε ✓ · οχήματα: [\"VIN42\"]"));
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().remove("gac_soc").commit(); // left by the pull on start
        Rig.tap(d, "4. Αποδοχή"); Rig.until(() -> Rig.texts(d).contains("Εξουσιοδότηση OK ✓"));
        // After accept the app pulls the status, and gac_soc reappearing at 64 shows that the pull
        // happened.
        Rig.until(() -> c.getSharedPreferences("aion", Context.MODE_PRIVATE).getFloat("gac_soc", -1) == 64f);
        assertTrue(Rig.texts(d).contains("VIN …000042"));
        assertTrue(Rig.seen.contains("gac/email-send k1 {\"flow_id\":\"f1\",\"x\":123}"));
        assertTrue(Rig.seen.contains("gac/email-login k1 {\"flow_id\":\"f1\",\"code\":\"654321\"}"));
        // The test types no authorization code, yet the accept request carries 000000.
        assertTrue(Rig.seen.contains("gac/accept k1 {\"auth_code\":\"000000\"}"));
    }

    @Test public void sendingTheCodeBeforeACaptchaIsRefused() throws Exception {
        // With an empty map, every path answers ok false with error 404.
        srv = Rig.serve(c, Map.of());
        View d = open();
        Rig.tap(d, "2. Αποστολή");
        assertTrue(Rig.texts(d).contains("Πρώτα captcha."));
        // Waiting for the not-connected text lets the dialog's own requests be answered before the
        // check that none of them was email-send.
        Rig.until(() -> Rig.texts(d).contains("χωρίς σύνδεση"));
        assertTrue(Rig.seen.stream().noneMatch(r -> r.startsWith("gac/email-send")));
    }

    @Test public void decodeGivesTheImageOrNull() {
        assertEquals(7, GacConnect.decode(png(7, 5)).getWidth());
        // Text that is not Base64, Base64 that is no image, and an empty string all give null.
        assertNull(GacConnect.decode("%%%")); assertNull(GacConnect.decode("AAAA")); assertNull(GacConnect.decode(""));
    }
}
