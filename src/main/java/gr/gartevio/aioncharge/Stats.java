package gr.gartevio.aioncharge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Statistics computed from the logged entries: costs, consumption, battery capacity,
 * state of health and estimated full range.
 */
public class Stats {
    static final double NOMINAL = 60.0;
    static final double USABLE  = 57.0;   // usable pack kWh (SOC 0–100%)
    static final double EFF = 0.90;       // AC charging efficiency assumption
    public static class Seg {
        long   ts;
        double km, kwh, per100;
    }

    List<Seg> segs = new ArrayList<>();
    double avgCons = Double.NaN;   // kWh/100km
    double priceKwh = Double.NaN;  // €/kWh effective
    double costPer100 = Double.NaN;
    double capacity = Double.NaN;  // usable kWh
    double soh = Double.NaN;
    double fullRange = Double.NaN; // estimated km at 100%
    int charges;
    double totalKwh;
    double totalCost;
    double monthCost;
    double prevMonthCost;
    Double lastOdo;
    Double lastSoc;
    long lastTs;
    double totalKm;          // odometer span (last - first)
    boolean consFallback;    // avgCons estimated from charged kWh (no SOC segments)
    double petrolPer100;
    int capSamples;          // number of charges used for the capacity estimate

    /** petrolPer100 is the product of the two petrol arguments */
    Stats(List<Db.E> entries, double petrolPrice, double petrolConsumption) {
        Calendar cal = Calendar.getInstance();
        // Year*12+month gives a running month index, so curYM - 1 is still the previous month in
        // January.
        int curYM = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
        List<Double> caps = new ArrayList<>();
        List<Double> fulls = new ArrayList<>();

        double kmSum = 0, kwhSum = 0;

        double firstOdo = 0;
        double chargedKwh = 0, pricedKwh = 0, pricedCost = 0;  // charged energy entries, from first logged odometer
        boolean sawOdo = false;
        Db.E prev = null;
        for (Db.E e : entries) {
            cal.setTimeInMillis(e.ts);
            int ym = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
            if (e.isCharge()) {
                charges++;
                if (e.kwh  != null) totalKwh  += e.kwh;
                if (e.cost != null) {
                    totalCost += e.cost;
                    if (ym == curYM) monthCost += e.cost;
                    if (ym == curYM - 1) prevMonthCost += e.cost;
                }
                // Only charges with both kWh and cost, and kWh above zero, feed the average price,
                // so unpriced charges do not dilute it.
                if (e.kwh != null && e.cost != null && e.kwh > 0) { pricedKwh += e.kwh; pricedCost += e.cost; }
                // Only charges adding at least 25 SOC points estimate capacity, which keeps
                // rounding of the SOC readings small.
                if (e.kwh != null && e.socStart != null && e.socEnd != null
                    && e.socEnd - e.socStart >= 25) {
                    // Average power in kW: kWh per minute × 60. A null duration gives 0 and so the
                    // 0.92 factor, and max(1, …) avoids dividing by zero minutes.
                    double kw = (e.kwh > 0 && e.dur != null) ? e.kwh / Math.max(1.0, e.dur) * 60.0 : 0;
                    // Example: 30 kWh from 40% to 90% below 25 kW gives 30 × 0.92 / 0.5 = 55.2
                    // kWh.
                    caps.add(e.kwh * (kw > 25 ? 0.95 : 0.92)
                             / ((e.socEnd - e.socStart) / 100.0));
                }
                // sawOdo is set further down, so the entry carrying the first odometer is
                // excluded, matching the span that starts at that reading.
                if (sawOdo && e.kwh != null) chargedKwh += e.kwh;
            }
            if (e.range != null && e.socEnd != null && e.socEnd >= 30)
                fulls.add(e.range / e.socEnd * 100.0);
            if (e.odo != null) {
                if (!sawOdo) { firstOdo = e.odo; sawOdo = true; }
                lastOdo = e.odo;
            }
            Double post = after(e);
            if (post != null) { lastSoc = post; lastTs = e.ts; }
            // Segment between the previous SOC reading and this one: distance driven vs SOC used.
            if (prev != null && prev.odo != null && e.odo != null
                && after(prev) != null && before(e) != null) {
                double dOdo = e.odo - prev.odo;
                double dSoc = after(prev) - before(e);
                // A negative dSoc (a charge in between) or a short hop is skipped.
                if (dOdo >= 15 && dSoc >= 3) {
                    Seg s = new Seg();
                    s.ts = e.ts;
                    s.km  = dOdo;
                    // Example: 20 points over 100 km gives 11.4 kWh, which is 11.4 kWh/100km.
                    s.kwh = dSoc / 100.0 * USABLE;
                    s.per100 = s.kwh / s.km * 100.0;
                    if (s.per100 > 6 && s.per100 < 40) segs.add(s);
                }
            }
            // prev only moves to entries with both odometer and SOC, so entries missing either are
            // bridged.
            if (e.odo != null && after(e) != null) prev = e;
        }

        if (sawOdo && lastOdo != null) totalKm = lastOdo - firstOdo;
        for (Seg s : segs) { kmSum += s.km; kwhSum += s.kwh; }
        // Weighted by distance, not a mean of the per-segment figures.
        if (kmSum > 0) avgCons = kwhSum / kmSum * 100.0;   // preferred: measured SOC segments
        else if (totalKm > 50 && chargedKwh > 0) {
            // Fallback without SOC segments: energy charged into the pack
            // (terminal kWh × charging efficiency) over the odometer span.
            avgCons = chargedKwh * EFF / totalKm * 100.0;
            consFallback = true;
            if (avgCons < 6 || avgCons > 40) avgCons = Double.NaN;
        }
        if (pricedKwh > 0) priceKwh = pricedCost / pricedKwh;
        if (!Double.isNaN(avgCons) && !Double.isNaN(priceKwh))
            costPer100 = avgCons / EFF * priceKwh;  // grid kWh ≈ battery kWh / efficiency
        petrolPer100 = petrolPrice * petrolConsumption;

        if (!caps.isEmpty()) {
            Collections.sort(caps);
            // Median, taking the upper middle value when the count is even.
            capacity = caps.get(caps.size() / 2);
            capSamples = caps.size();
            soh = Math.min(100.0, capacity / USABLE * 100.0);
        }
        if (!fulls.isEmpty()) { Collections.sort(fulls); fullRange = fulls.get(fulls.size() / 2); }
    }

    // What the car showed once this event finished...
    static Double after(Db.E e) { return e.socEnd; }
    // ...and right before it started — the chain link between consecutive logs.
    static Double before(Db.E e) { return e.isCharge() ? e.socStart : e.socEnd; }
}
