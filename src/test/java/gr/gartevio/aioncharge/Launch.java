package gr.gartevio.aioncharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, with Robolectric as the phone. It does the host's part only: sets pref server
 * (-Dserver=…, else the stand-in's address on this machine) and pref code (-Dcode=…, when given), starts MainActivity
 * as the launcher does, places the widget as a home screen does, then writes a PNG of each tab and of the widget under
 * target/screens/ and prints each screen's texts. Not a test: run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit();
        e.putString("server", System.getProperty("server", "http://127.0.0.1:8765/charge/api/"));
        if (System.getProperty("code") != null) e.putString("code", System.getProperty("code"));
        e.commit();
        View w = Home.place(c);
        MainActivity a = Rig.start();
        // The dashboard and the widget ask the server on start; their replies come from other threads.
        for (int i = 0; i < 60; i++) { Thread.sleep(50); Rig.idle(); }
        new File("target/screens").mkdirs();
        for (int t = 0; t < MainActivity.TABS.length; t++) {
            a.bar.getChildAt(t).performClick(); Rig.idle();
            snap(((ViewGroup) a.body.getChildAt(0)).getChildAt(0), "tab" + t + "-" + MainActivity.TABS[t]);
        }
        w.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY));
        w.layout(0, 0, 640, 280);
        snap(w, "widget");
    }

    /** Draws v a few dozen frames, so that its animations reach their end, and saves the last one. */
    static void snap(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888); Canvas cv = new Canvas(b);
        for (int i = 0; i < 120; i++) { for (View x : Rig.all(v, View.class)) x.invalidate(); b.eraseColor(Pal.BG); v.draw(cv); }
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println(name + ": " + Rig.texts(v));
    }
}
