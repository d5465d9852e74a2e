/*
 * Shows the last cached car status on every instance of this home-screen widget, then refreshes
 * that cache from the server once per update. onUpdate calls render first so the widget is never
 * blank, then uses goAsync to keep the broadcast alive while a background thread requests
 * gac/status with the stored code. Only a 200 response whose JSON has ok true overwrites gac_json,
 * gac_ts, gac_soc and gac_range in the "aion" preferences. render runs again in finally, whether
 * the fetch succeeded or not, before the broadcast is finished.
 */
package gr.gartevio.aioncharge;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Widget στο home screen: δείχνει την τελευταία αποθηκευμένη κατάσταση (gac_json)
// και την ανανεώνει από τον server σε κάθε onUpdate.
public class AionWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context c, AppWidgetManager m, int[] ids) {
        render(c); // άμεση απεικόνιση με το τελευταίο gac_json
        // + ζωντανή ανανέωση στο background με goAsync
        final PendingResult pending = goAsync();
        // Network I/O cannot run on the receiver's main thread, so the fetch runs on its own
        // thread and pending holds the broadcast open until it ends.
        new Thread(() -> {
            try {
                SharedPreferences pr = c.getSharedPreferences("aion", Context.MODE_PRIVATE);
                String code = pr.getString("code", "");
                // Without a stored code there is nothing to request, but finally still re-renders
                // and finishes the broadcast.
                if (code.isEmpty()) return;
                HttpURLConnection con = (HttpURLConnection) new URL(MainActivity.server(c) + "gac/status").openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(60000);
                con.setRequestProperty("x-code", code);
                // Any non-200 status leaves the cached values untouched.
                if (con.getResponseCode() == 200) {
                    JSONObject j = new JSONObject(new String(MainActivity.readAll(con.getInputStream()), "UTF-8"));
                    if (j.optBoolean("ok")) {
                        // optDouble returns -1 when soc or range_km is missing or not a number, so
                        // -1 is cached as the "unknown" value.
                        pr.edit().putString("gac_json", j.toString())
                          .putLong("gac_ts", System.currentTimeMillis())
                          .putFloat("gac_soc", (float) j.optDouble("soc", -1))
                          .putFloat("gac_range", (float) j.optDouble("range_km", -1))
                          .apply();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                render(c);
                // This must run on every path; finally guarantees it even when the request throws.
                pending.finish();
            }
        }).start();
    }

    /**
     * Builds one RemoteViews and pushes it to all widget instances through the ComponentName, so
     * it needs no ids and can run from the background thread.
     */
    static void render(Context c) {
        Pal.load(c);
        SharedPreferences pr = c.getSharedPreferences("aion", Context.MODE_PRIVATE);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
        // Χρώματα θέματος
        v.setInt(R.id.wroot, "setBackgroundResource", Pal.dark ? R.drawable.wbg_dark : R.drawable.wbg_light);
        v.setTextColor(R.id.wtitle, Pal.W_TITLE);
        v.setTextColor(R.id.wsoc, Pal.W_MAIN);
        v.setTextColor(R.id.wrange, Pal.W_SUB);
        v.setTextColor(R.id.wlock, Pal.W_SUB);
        v.setTextColor(R.id.wtime, Pal.W_DIM);
        JSONObject j = null;
        // A missing gac_json becomes "{}", which has no ok flag, so the fields keep their layout
        // text; malformed JSON leaves j null with the same result.
        try { j = new JSONObject(pr.getString("gac_json", "{}")); } catch (Exception ignored) {}
        if (j != null && j.optBoolean("ok")) {
            // isNull is true for an absent key as well as JSON null, and both show a dash; a
            // present value is rounded, so 57.6 shows as 58%.
            v.setTextViewText(R.id.wsoc, j.isNull("soc") ? "—%" : (Math.round(j.optDouble("soc")) + "%"));
            v.setTextViewText(R.id.wrange, j.isNull("range_km") ? "— km" : (Math.round(j.optDouble("range_km")) + " km"));
            String lock = j.isNull("locked") ? "Κλείδωμα: —"
                    : (j.optBoolean("locked") ? "\uD83D\uDD12 Κλειδωμένο" : "\uD83D\uDD13 Ξεκλείδωτο");
            if (j.optBoolean("charging")) lock += " · ⚡ φορτίζει";
            v.setTextViewText(R.id.wlock, lock);
            // Red only when locked is present and false; locked or unknown both use TXT2.
            v.setTextColor(R.id.wlock, (!j.isNull("locked") && !j.optBoolean("locked")) ? Pal.RED : Pal.TXT2);
        }
        long ts = pr.getLong("gac_ts", 0);
        // gac_ts stays 0 until the first successful fetch, so the time line shows a prompt instead
        // of a date until then.
        v.setTextViewText(R.id.wtime, ts > 0
            ? "Ενημέρωση " + new java.text.SimpleDateFormat("d/M HH:mm", new java.util.Locale("el")).format(new java.util.Date(ts))
            : "Άνοιξε την εφαρμογή");
        // πάτημα → άνοιγμα app
        PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets; request code 0
        // plus FLAG_UPDATE_CURRENT reuses one intent across renders.
        v.setOnClickPendingIntent(R.id.wroot, pi);
        AppWidgetManager.getInstance(c).updateAppWidget(new ComponentName(c, AionWidget.class), v);
    }
}
