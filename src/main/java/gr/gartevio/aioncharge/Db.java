/*
 * Stores E records as rows of a single SQLite table and converts them to and from a JSON document.
 * save() inserts new records or updates existing ones by id, and all() reads every row back in
 * timestamp order. export() and importJson() both go through all(); import skips entries whose
 * kind and timestamp already exist and writes the rest through save(). Nullable numeric fields
 * travel as SQL NULL and as absent JSON keys, through the put, d and od helpers.
 */
package gr.gartevio.aioncharge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Το χρονικό αρχείο καταγραφών σε SQLite. */
public class Db extends SQLiteOpenHelper {
    /**
     * Opens or creates the database file at schema version 1.
     */
    public Db(Context c) { super(c, "aion.db", null, 1); }

    /**
     * One log entry; the nullable Double fields mark values that were not recorded and are stored
     * as NULL.
     */
    public static class E {
        long id;
        String kind = "charge";
        long ts;
        Double kwh, cost;
        String station = "";
        Double socStart, socEnd, odo, range, dur;
        String note = "";
        String src = "manual";
        boolean isCharge() { return "charge".equals(kind); }
        Double socAfter() { return socEnd; }
        /**
         * For a charge the level before is socStart; for any other kind only socEnd is used, so
         * before and after are the same.
         */
        Double socBefore() { return isCharge() ? socStart : socEnd; }
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE e(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, ts INTEGER, "
                + "kwh REAL, cost REAL, station TEXT, soc_start REAL, soc_end REAL, odo REAL, "
                + "range_km REAL, dur REAL, note TEXT, src TEXT)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {}

    /**
     * An id above zero means the row already exists and is updated in place; otherwise a new row
     * is inserted.
     */
    long save(E e) {
        ContentValues v = new ContentValues();
        v.put("kind", e.kind); v.put("ts", e.ts);
        put(v, "kwh", e.kwh); put(v, "cost", e.cost); v.put("station", e.station);
        put(v, "soc_start", e.socStart); put(v, "soc_end", e.socEnd);
        put(v, "odo", e.odo); put(v, "range_km", e.range); put(v, "dur", e.dur);
        v.put("note", e.note); v.put("src", e.src);
        if (e.id > 0) {
            getWritableDatabase().update("e", v, "id=?", new String[]{"" + e.id});
            return e.id;
        }
        // The row id returned by insert is written back into the record, so saving the same object
        // again updates that row.
        return e.id = getWritableDatabase().insert("e", null, v);
    }
    void delete(long id) { getWritableDatabase().delete("e", "id=?", new String[]{"" + id}); }

    List<E> all() {
        List<E> out = new ArrayList<>();
        // Column order in the SELECT fixes the cursor indices read below; try-with-resources
        // closes the cursor even if reading fails.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,kind,ts,kwh,cost,station,soc_start,soc_end,odo,range_km,dur,note,src FROM e ORDER BY ts", null)) {
            while (c.moveToNext()) {
                E e = new E();
                e.id = c.getLong(0); e.kind = c.getString(1); e.ts = c.getLong(2);
                e.kwh = d(c, 3); e.cost = d(c, 4); e.station = c.getString(5);
                e.socStart = d(c, 6); e.socEnd = d(c, 7); e.odo = d(c, 8);
                e.range = d(c, 9); e.dur = d(c, 10); e.note = c.getString(11); e.src = c.getString(12);
                out.add(e);
            }
        }
        return out;
    }

    static final String[] COLS = {"kind","ts","kwh","cost","station","soc_start","soc_end","odo","range_km","dur","note","src"};

    JSONObject export() throws JSONException {
        JSONArray a = new JSONArray();
        for (E e : all()) {
            JSONObject o = new JSONObject();
            o.put("kind", e.kind); o.put("ts", e.ts);
            // org.json drops a key whose value is put as null, so fields that were not recorded
            // are omitted from the export.
            o.put("kwh", e.kwh); o.put("cost", e.cost); o.put("station", e.station);
            o.put("soc_start", e.socStart); o.put("soc_end", e.socEnd);
            o.put("odo", e.odo); o.put("range_km", e.range); o.put("dur", e.dur);
            o.put("note", e.note); o.put("src", e.src);
            a.put(o);
        }
        return new JSONObject().put("app", "aion-charge").put("v", 1).put("exported", System.currentTimeMillis()).put("entries", a);
    }

    /**
     * Missing keys and JSON nulls both come back as null, matching how export leaves out empty
     * fields.
     */
    static Double od(JSONObject o, String k) { return o.isNull(k) || !o.has(k) ? null : o.optDouble(k); }
    int importJson(JSONObject root) throws JSONException {
        JSONArray a = root.getJSONArray("entries");
        int added = 0;
        Set<String> seen = new HashSet<>();
        // Duplicates are detected by the string of kind followed by ts, for example "charge" and 5
        // give "charge5".
        for (E ex : all()) seen.add(ex.kind + ex.ts);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            E e = new E();
            // A missing ts throws JSONException and ends the import; entries saved before that
            // point remain stored.
            e.kind = o.optString("kind", "charge"); e.ts = o.getLong("ts");
            if (seen.contains(e.kind + e.ts)) continue;
            e.kwh = od(o, "kwh"); e.cost = od(o, "cost"); e.station = o.optString("station", "");
            e.socStart = od(o, "soc_start"); e.socEnd = od(o, "soc_end");
            e.odo = od(o, "odo"); e.range = od(o, "range_km"); e.dur = od(o, "dur");
            e.note = o.optString("note", ""); e.src = o.optString("src", "import");
            save(e); added++;
        }
        return added;
    }

    static void put(ContentValues v, String k, Double x) { if (x == null) v.putNull(k); else v.put(k, x); }
    static Double d(Cursor c, int i) { return c.isNull(i) ? null : c.getDouble(i); }
}
