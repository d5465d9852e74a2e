/*
 * Checks the statistics and tariff code in two ways. Through the app, it saves entries in a.db or
 * tariff settings and reads the statistics tab, the dashboard texts and the Chart fields.
 * Directly, it builds Tar from JSON and Stats from lists of Db.E made by e(), at local times made
 * by at(). The expected figures are linked: capacity, consumption, costs and the charge forecast
 * follow from the same few entries, as the worked numbers show.
 */
package gr.gartevio.aioncharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Statistics, charts and the tariff forecast, and the rules of Stats, Tar and Chart. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    static final long DAY = 86400000L;
    /**
     * Months count from 0, so 11 is December; clear drops the current seconds and milliseconds,
     * and the time is local.
     */
    static long at(int y, int m, int d, int h, int min) { Calendar c = Calendar.getInstance(); c.clear(); c.set(y, m, d, h, min); return c.getTimeInMillis(); }
    /**
     * Adds cost, start SOC and odometer to the entry that LogTest.entry builds.
     */
    static Db.E e(String kind, long ts, Double kwh, Double cost, Double soc0, Double soc1, Double odo) {
        Db.E e = LogTest.entry(kind, ts, kwh, soc1); e.cost = cost; e.socStart = soc0; e.odo = odo; return e;
    }

    @Test public void statisticsTabShowsTheFiguresAndTheCharts() {
        MainActivity a = Rig.start(); long now = System.currentTimeMillis();
        a.db.save(e("reading", now - 3 * DAY, null, null, null, 80.0, 10000.0));
        a.db.save(e("charge", now - 2 * DAY, 30.0, 7.5, 40.0, 90.0, 10200.0));
        a.db.save(e("reading", now - DAY, null, null, null, 70.0, 10300.0));
        Rig.tap(a.bar, "Στατιστικά");
        String t = Rig.texts(a.body);
        // These figures follow from the three entries. One charge of 30 kWh for 7.50 gives 0.250
        // €/kWh. 3,17 matches 11,4 × 0,25 / 0,9. 55,2 is 92% of the 60 kWh that 30 kWh over 50
        // points implies. 97% rounds 55,2 / 57. The 300 km spans the odometer from 10000 to 10300.
        for (String s : new String[]{"Φορτίσεις | 1 |", "Κόστος συνολικά | 7,50 € |", "Μέση κατανάλωση | 11,4 kWh/100 km |", "Μέση τιμή ρεύματος | 0,250 €/kWh |",
                "Κόστος ανά 100 km | 3,17 € · βενζίνη 12,03 € |", "Ωφέλιμη χωρητικότητα | 55,2 kWh (1 φορτίσεις) |", "Υγεία μπαταρίας (SOH) | 97% |",
                "Αυτονομία στο 100% | — |", "Χιλιόμετρα | 300 km |", "Τελευταίο SOC | 70% · "}) assertTrue(s + " in " + t, t.contains(s));
        List<Chart> charts = Rig.all(a.body, Chart.class);
        float sum = 0; for (float y : charts.get(0).ys) sum += y;
        // The first chart has six values that together hold the single 7.50 cost.
        assertEquals(6, charts.get(0).ys.length); assertEquals(7.5f, sum, 0.001);
        // The two segments, 80→40 over 200 km and 90→70 over 100 km, both come to 11.4 per 100 km.
        assertArrayEquals(new float[]{11.4f, 11.4f}, charts.get(1).ys, 0.001f);
        assertArrayEquals(new float[]{200, 100}, charts.get(2).xs, 0); assertEquals(" km", charts.get(2).xUnit);
    }

    @Test public void tariffFromTheSettingsGivesTheDashboardItsCheapestHours() {
        MainActivity a = Rig.start();
        Rig.tap(a.bar, "Ρυθμίσεις");
        // The first box is checked and the second left unchecked; fields 6 and 7 take the start
        // and end of the window the dashboard later shows.
        List<CheckBox> boxes = Rig.all(a.body, CheckBox.class); boxes.get(0).setChecked(true); boxes.get(1).setChecked(false);
        List<EditText> f = Rig.all(a.body, EditText.class);
        f.get(6).setText("25:00"); Rig.tap(a.body, "Αποθήκευση");
        // 25:00 is refused with a toast, and tariff_on is not saved.
        assertEquals("Η ώρα θέλει μορφή ΩΩ:ΛΛ, π.χ. 02:00", ShadowToast.getTextOfLatestToast()); assertFalse(a.sp.contains("tariff_on"));
        f.get(6).setText("22:00"); f.get(7).setText("06:00"); Rig.tap(a.body, "Αποθήκευση");
        a.sp.edit().putFloat("gac_soc", 50).commit();
        Rig.tap(a.bar, "Αρχική");
        assertTrue(Rig.texts(a.body).contains("Τιμολόγιο: 22:00–06:00 |"));
        Chart ch = Rig.all(a.body, Chart.class).get(0);
        // The highlight spans four bars, each at the cheap 0.17, starting at an hour whose
        // four-hour run stays inside 22–06.
        assertEquals(3, ch.hl1 - ch.hl0); assertTrue(List.of("22", "23", "00", "01", "02").contains(ch.labels[ch.hl0]));
        for (int i = ch.hl0; i <= ch.hl1; i++) assertEquals(0.17f, ch.ys[i], 0);
        // 31,7 kWh matches 50% of 57 kWh divided by 0,9.
        assertTrue(Rig.texts(a.body).contains("Φόρτιση 50% → 100%: 31,7 kWh · "));
        assertTrue(Rig.texts(a.body).contains("στο φθηνότερο 4ωρο " + ch.labels[ch.hl0] + ":00–"));
    }

    @Test public void cheapWindowWrapsMidnightHasAnExclusiveEndAndWeekendsAreCheap() throws Exception {
        Tar t = Tar.from(new JSONObject("{\"tariff_on\":true,\"cheap_from\":\"23:00\",\"cheap_to\":\"07:00\",\"cheap_weekend\":false}"));
        // The window 23:00–07:00 wraps past midnight: 06:59 is inside and 07:00 is not, so the end
        // is exclusive.
        assertTrue(t.inCheap(at(2026, 11, 16, 23, 30))); assertTrue(t.inCheap(at(2026, 11, 16, 6, 59)));
        assertFalse(t.inCheap(at(2026, 11, 16, 7, 0))); assertFalse(t.inCheap(at(2026, 11, 16, 22, 59)));
        // December 19, 2026 is a Saturday, which counts as cheap only once weekend is set, while
        // the Wednesday noon stays outside.
        long sat = at(2026, 11, 19, 12, 0);
        assertFalse(t.inCheap(sat)); t.weekend = true; assertTrue(t.inCheap(sat)); assertFalse(t.inCheap(at(2026, 11, 16, 12, 0)));
        // An equal start and end make an empty window.
        t.from = t.to = "05:00"; assertFalse(t.inCheap(at(2026, 11, 16, 5, 0)));
        // With the tariff off, every time costs the default 0.25.
        t.on = false; assertFalse(t.inCheap(sat)); assertEquals(0.25, t.priceAt(sat), 0);
    }

    @Test public void fromKeepsTheDefaultsForBadPricesAndTimes() throws Exception {
        // 3 and -1 are refused as prices, and 24:00 and 7:00 as times, so all four defaults
        // remain.
        Tar t = Tar.from(new JSONObject("{\"price_kwh\":3,\"price_cheap\":-1,\"cheap_from\":\"24:00\",\"cheap_to\":\"7:00\"}"));
        assertEquals(0.25, t.priceKwh, 0); assertEquals(0.17, t.priceCheap, 0); assertEquals("02:00", t.from); assertEquals("08:00", t.to);
        // tariff_on is absent, so window() gives the no-tariff text.
        assertEquals("χωρίς μειωμένο τιμολόγιο", t.window());
    }

    @Test public void best4hTakesTheCheapestEarliestWindowOfFour() throws Exception {
        Tar t = Tar.from(new JSONObject("{\"tariff_on\":true,\"cheap_from\":\"02:00\",\"cheap_to\":\"06:00\",\"cheap_weekend\":false}"));
        long[] h = new long[10]; for (int i = 0; i < h.length; i++) h[i] = at(2026, 11, 16, i, 0);
        // Hours 2 to 5 are all cheap, so the window starts at index 2; with the tariff off all
        // prices tie and the earliest, 0, wins.
        assertEquals(2, t.best4h(h));
        t.on = false; assertEquals(0, t.best4h(h));
        // Fewer than four hours, or none at all, give -1.
        assertEquals(-1, t.best4h(new long[3])); assertEquals(-1, t.best4h(null));
    }

    @Test public void segmentsBridgeEntriesWithoutOdometerAndSkipShortHops() {
        // The charge without an odometer is bridged, so 1000→1100 forms one 100 km segment, while
        // the 10 km hop to 1110 forms none but still counts in totalKm 110; petrolPer100 of 10
        // matches the last two arguments multiplied.
        Stats s = new Stats(List.of(e("reading", 1, null, null, null, 80.0, 1000.0), e("charge", 2, 10.0, null, 70.0, 85.0, null),
                e("reading", 3, null, null, null, 60.0, 1100.0), e("reading", 4, null, null, null, 58.0, 1110.0)), 2, 5);
        assertEquals(1, s.segs.size()); assertEquals(100, s.segs.get(0).km, 0); assertEquals(11.4, s.segs.get(0).per100, 1e-9);
        assertEquals(11.4, s.avgCons, 1e-9); assertFalse(s.consFallback); assertEquals(110, s.totalKm, 0); assertEquals(10, s.petrolPer100, 0);
    }

    @Test public void capacityIsTheUpperMedianOfChargesOfAtLeast25Points() {
        Db.E fast = e("charge", 2, 28.0, null, 30.0, 80.0, null); fast.dur = 60.0;
        // Only charges of at least 25 SOC points count, so the third, at 20, is left out; of the
        // two samples left, the upper median is the larger, 55.2.
        Stats s = new Stats(List.of(e("charge", 1, 30.0, null, 40.0, 90.0, null), fast, e("charge", 3, 10.0, null, 50.0, 70.0, null)), 0, 0);
        assertEquals(2, s.capSamples); assertEquals(55.2, s.capacity, 1e-9); assertEquals(55.2 / 57 * 100, s.soh, 1e-9);
    }

    @Test public void consumptionFallsBackToChargedEnergyOverTheOdometerSpan() {
        // With no SOC there are no segments, so 35 of the 55 kWh charged, times 0.9, over the 200
        // km odometer span gives 15.75 per 100 km.
        Stats s = new Stats(List.of(e("charge", 1, 20.0, null, null, null, 1000.0), e("charge", 2, 15.0, null, null, null, 1100.0),
                e("charge", 3, 20.0, null, null, null, 1200.0)), 0, 0);
        assertTrue(s.consFallback); assertEquals(35 * 0.9 / 200 * 100, s.avgCons, 1e-9);
    }

    @Test public void monthsSplitThisAndThePreviousMonth() {
        Calendar c = Calendar.getInstance(); long now = c.getTimeInMillis(); c.add(Calendar.MONTH, -1); long prev = c.getTimeInMillis(); c.add(Calendar.MONTH, -1);
        // The charge from two months back counts only in totalCost, 7 + 5 + 10 = 22, and priceKwh
        // is 22 over the 15 kWh charged.
        Stats s = new Stats(List.of(e("charge", c.getTimeInMillis(), 5.0, 7.0, null, null, null), e("charge", prev, 5.0, 5.0, null, null, null),
                e("charge", now, 5.0, 10.0, null, null, null)), 0, 0);
        assertEquals(10, s.monthCost, 0); assertEquals(5, s.prevMonthCost, 0); assertEquals(22, s.totalCost, 0); assertEquals(22 / 15.0, s.priceKwh, 1e-9);
    }

    @Test public void fmtRoundsLargeValuesAndKeepsOneDecimalWithAComma() {
        // 12.34 keeps one decimal, 250.6 and -100.4 lose theirs, and 0.04 shows as 0,0.
        assertEquals("12,3", Chart.fmt(12.34f)); assertEquals("251", Chart.fmt(250.6f)); assertEquals("-100", Chart.fmt(-100.4f)); assertEquals("0,0", Chart.fmt(0.04f));
    }
}
