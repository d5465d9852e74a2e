package gr.gartevio.aioncharge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helpers: a server on 127.0.0.1, the app started as the launcher starts it, waiting for replies, finding views. */
class Rig {
    /** Requests seen by serve(), each "path x-code body". */
    static final List<String> seen = new ArrayList<>();

    /** Answers each path below /charge/api/ with the JSON that replies maps it to, and points pref server at it. */
    static HttpServer serve(Context c, Map<String, String> replies) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/charge/api/", ex -> {
            String p = ex.getRequestURI().getPath().substring(12), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) { seen.add(p + " " + ex.getRequestHeaders().getFirst("x-code") + " " + body); }
            byte[] r = replies.getOrDefault(p, "{\"ok\":false,\"error\":\"404\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, r.length); ex.getResponseBody().write(r); ex.close();
        });
        s.start(); seen.clear();
        c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:" + s.getAddress().getPort() + "/charge/api/").putString("code", "k1").commit();
        return s;
    }
    /** Starts the app as the launcher does; without a server of the test's own, the app's requests go to a closed port here. */
    static MainActivity start() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        if (!c.getSharedPreferences("aion", Context.MODE_PRIVATE).contains("server")) c.getSharedPreferences("aion", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:9/charge/api/").commit();
        return Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup().get();
    }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** Runs the main looper until ok holds (replies arrive from other threads); fails after 5 s. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }
    /** Every view of type t below v, in order. */
    static <T extends View> List<T> all(View v, Class<T> t) {
        List<T> out = new ArrayList<>();
        if (t.isInstance(v)) out.add(t.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), t));
        return out;
    }
    /** The texts of every TextView below v, joined by " | ". */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(v, TextView.class)) b.append(t.getText()).append(" | ");
        return b.toString();
    }
    /** Clicks the first TextView (a button too) below v whose text starts with s, or the row that holds it. */
    static void tap(View v, String s) {
        for (View t : all(v, TextView.class)) if (((TextView) t).getText().toString().startsWith(s)) {
            while (!t.hasOnClickListeners() && t.getParent() instanceof View) t = (View) t.getParent();
            t.performClick(); idle(); return;
        }
        throw new AssertionError("no " + s + " in " + texts(v));
    }
}
