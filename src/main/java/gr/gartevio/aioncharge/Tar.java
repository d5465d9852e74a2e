package gr.gartevio.aioncharge;

import java.util.Calendar;

import org.json.JSONObject;

/** Time-of-use electricity tariff → cost forecasts.
 *  tariff_on=false → flat price_kwh. */
public class Tar {
    public boolean on;
    public double priceKwh = 0.25, priceCheap = 0.17;   // €/kWh peak / cheap
    public String from = "02:00", to = "08:00";         // cheap window (wraps midnight)
    public boolean weekend = true;                      // Sat+Sun all day cheap

    public static Tar from(JSONObject o) {
        Tar t = new Tar();
        if (o == null) return t;
        t.on = o.optBoolean("tariff_on", false);
        t.priceKwh   = clamp(o.optDouble("price_kwh", 0.25), 0.25);
        t.priceCheap = clamp(o.optDouble("price_cheap", 0.17), 0.17);
        String f = o.optString("cheap_from", "02:00"), to_ = o.optString("cheap_to", "08:00");
        if (ok(f)) t.from = f;
        if (ok(to_)) t.to = to_;
        t.weekend = o.optBoolean("cheap_weekend", true);
        return t;
    }

    /**
     * Prices outside 0–2 or NaN fall back to the default.
     */
    static double clamp(double v, double d) { return (v < 0 || v > 2 || Double.isNaN(v)) ? d : v; }
    /**
     * Exactly two-digit HH:MM in 24-hour time. from() stores only strings that pass this, so
     * mins() can parse them.
     */
    public static boolean ok(String hhmm) { return hhmm != null && hhmm.matches("([01]\\d|2[0-3]):[0-5]\\d"); }
    static int mins(String hhmm) { String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }

    /** Is this epoch-ms instant inside a cheap band? */
    public boolean inCheap(long ms) {
        if (!on) return false;
        // Uses the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1=Sun .. 7=Sat
        // Weekend days are cheap all day, regardless of the window.
        if (weekend && (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)) return true;
        int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int a = mins(from), b = mins(to);
        // Equal bounds mean no cheap window, not a whole day.
        if (a == b) return false;
        // The end is exclusive. Example: 23:00–07:00 means m ≥ 1380 or m < 420.
        return a < b ? (m >= a && m < b) : (m >= a || m < b);
    }

    public double priceAt(long ms) { return inCheap(ms) ? priceCheap : priceKwh; }

    /** Cheapest 4-hour window start index over hourly slot start-times (by average price).
     *  -1 if fewer than 4 slots. Strict improvement — ties keep the earliest window. */
    public int best4h(long[] slotStarts) {
        if (slotStarts == null || slotStarts.length < 4) return -1;
        int best = -1; double bestAvg = Double.MAX_VALUE;
        for (int i = 0; i + 4 <= slotStarts.length; i++) {
            double s = 0;
            // Each slot is priced at its start instant only.
            for (int j = 0; j < 4; j++) s += priceAt(slotStarts[i + j]);
            double avg = s / 4.0;
            // The tolerance stops rounding noise from moving to a later window of equal price.
            if (avg < bestAvg - 1e-9) { bestAvg = avg; best = i; }
        }
        return best;
    }

    public String window() { return on ? from + "–" + to + (weekend ? " + ΣΚ όλη μέρα" : "") : "χωρίς μειωμένο τιμολόγιο"; }
}
