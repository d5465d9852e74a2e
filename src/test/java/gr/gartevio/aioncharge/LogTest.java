package gr.gartevio.aioncharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The log and its JSON backup, and Db's rules for them. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    static Db.E entry(String kind, long ts, Double kwh, Double socEnd) { Db.E e = new Db.E(); e.kind = kind; e.ts = ts; e.kwh = kwh; e.socEnd = socEnd; return e; }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    /** Fills the open form: the date, then the number fields in order (kWh, cost, SOC start, SOC after, …), and saves. */
    static void fill(String date, String... nums) {
        List<EditText> f = Rig.all(dialog().getWindow().getDecorView(), EditText.class);
        f.get(0).setText(date);
        for (int i = 0; i < nums.length; i++) f.get(1 + i).setText(nums[i]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Rig.idle();
    }

    @Test public void addEditAndDeleteThroughTheForm() {
        MainActivity a = Rig.start();
        Rig.tap(a.bar, "Καταγραφές"); Rig.tap(a.body, "+ Νέα καταγραφή");
        fill("3/5/2026 18:30", "30,5", "abc");
        assertEquals("Δεν είναι αριθμός: Κόστος (€)", ShadowToast.getTextOfLatestToast()); assertTrue(a.db.all().isEmpty());
        fill("3/5/2026 18:30", "30,5", "7.5", "20", "80", "", "", "");
        Db.E e = a.db.all().get(0);
        assertEquals("charge", e.kind); assertEquals(30.5, e.kwh, 0); assertEquals(20, e.socStart, 0); assertNull(e.odo); assertEquals("manual", e.src);
        assertTrue(Rig.texts(a.body).contains("3/5/2026 18:30 · ⚡ Φόρτιση | 30,5 kWh · 7,50 € · SOC 20→80% · — |"));
        Rig.tap(a.body, "3/5/2026 18:30");
        ((RadioButton) Rig.all(dialog().getWindow().getDecorView(), RadioButton.class).get(1)).setChecked(true);
        fill("4/5/2026 09:00", "", "", "20", "64", "12000");
        e = a.db.all().get(0);
        assertEquals(1, a.db.all().size()); assertEquals("reading", e.kind); assertNull(e.socStart); assertNull(e.kwh); assertEquals(12000, e.odo, 0);
        Rig.tap(a.body, "4/5/2026 09:00");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); Rig.idle();
        assertTrue(a.db.all().isEmpty()); assertTrue(Rig.texts(a.body).contains("Δεν υπάρχουν καταγραφές"));
    }

    @Test public void exportThenImportIntoAnEmptyAppAddsTheEntriesOnce() throws Exception {
        MainActivity a = Rig.start();
        a.db.save(entry("charge", 1000, 20.0, 80.0)); a.db.save(entry("reading", 2000, null, 55.0));
        File file = File.createTempFile("backup", ".json");
        Rig.tap(a.bar, "Ρυθμίσεις"); Rig.tap(a.body, "Εξαγωγή");
        Intent pick = shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("Εξήχθησαν 2 καταγραφές", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new JSONObject(Files.readString(file.toPath())).getJSONArray("entries").length());
        a.db.getWritableDatabase().delete("e", null, null);
        for (int n : new int[]{2, 0}) {
            Rig.tap(a.body, "Εισαγωγή");
            pick = shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            assertEquals("Προστέθηκαν " + n + " καταγραφές", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, a.db.all().size());
        Files.writeString(file.toPath(), "{\"app\":\"other\"}");
        Rig.tap(a.body, "Εισαγωγή");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Σφάλμα αρχείου")); assertEquals(2, a.db.all().size());
    }

    @Test public void nullsSurviveExportAndImport() throws Exception {
        Db db = new Db(RuntimeEnvironment.getApplication());
        db.save(entry("reading", 5000, null, 40.0));
        JSONObject backup = db.export();
        db.getWritableDatabase().delete("e", null, null);
        assertEquals(1, db.importJson(backup));
        Db.E e = db.all().get(0);
        assertNull(e.kwh); assertNull(e.cost); assertNull(e.odo); assertEquals(40.0, e.socEnd, 0); assertEquals("manual", e.src);
    }

    @Test public void aMissingTsStopsTheImportAndKeepsWhatWasSaved() throws Exception {
        Db db = new Db(RuntimeEnvironment.getApplication());
        JSONObject root = new JSONObject("{\"entries\":[{\"kind\":\"charge\",\"ts\":1},{\"kind\":\"charge\"},{\"kind\":\"charge\",\"ts\":3}]}");
        try { db.importJson(root); fail(); } catch (JSONException expected) {}
        assertEquals(1, db.all().size()); assertEquals("import", db.all().get(0).src);
    }
}
