/*
 * Builds a modal dialog that walks the user through a four-step account pairing: load a slider
 * captcha, post the chosen slider position so the server emails a code, log in with that code,
 * then accept a vehicle authorization code. Each step posts JSON through activity.post inside
 * activity.net, and its success callback checks ok and writes error and detail, or the outcome, to
 * one shared status line. The fields flowId and maxX carry the captcha flow between steps, so
 * steps 2 and 3 refuse to run until step 1 has set flowId. The email and authorization code are
 * saved in activity.sp so the form is prefilled next time.
 */
package gr.gartevio.aioncharge;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** GAC account pairing dialog: email, slider captcha (background plus loose piece), the code sent by
 *  email and the vehicle authorization code. The captcha position is posted as {flow_id, x}; on a wrong
 *  position the server sends a new captcha to retry. */
public class GacConnect {
    final MainActivity activity;
    GacConnect(MainActivity activity) { this.activity = activity; }

    /**
     * flowId stays null until the first successful captcha reply and is then reused by the send
     * and login steps; maxX is the slider range, 250 until the server supplies max_x. bg and piece
     * hold the last decoded captcha images, and either can be null when decoding fails.
     */
    String flowId; int maxX = 250; Bitmap bg, piece;

    void open() {
        LinearLayout root = activity.col(); int p = activity.px(16); root.setPadding(p, activity.px(8), p, activity.px(8));
        root.addView(activity.tv("Σύνδεση με τον λογαριασμό Gmail (δεύτερος). Ο λογαριασμός του κινητού δεν αγγίζεται. Μόνο ανάγνωση — χωρίς εντολές στο αυτοκίνητο.", 12, activity.light, MainActivity.DIM));
        EditText email = new EditText(activity); email.setText(activity.sp.getString("gac_email", "user@mail.example")); email.setTextColor(MainActivity.TXT); email.setHint("Email"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(label("Email")); root.addView(email);
        // Background with loose puzzle piece overlaid; drag the slider so the piece slides into its hole.
        FrameLayout puzzle = new FrameLayout(activity); puzzle.setMinimumHeight(activity.px(120));
        ImageView bgView = new ImageView(activity); bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView pieceView = new ImageView(activity); pieceView.setScaleType(ImageView.ScaleType.FIT_START);
        puzzle.addView(bgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, activity.px(110)));
        // The piece view is 50dp wide and starts at left margin 0; the slider listener moves it
        // only by changing leftMargin.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(activity.px(50), activity.px(110)); pp.topMargin = 0; puzzle.addView(pieceView, pp);
        root.addView(label("Σύρε το κομμάτι στο κενό")); root.addView(puzzle);
        final SeekBar slider = new SeekBar(activity); slider.setMax(250); root.addView(slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps slider progress linearly onto the free horizontal travel, which is the puzzle
            // width minus the piece width. Example: puzzle 600px, piece 150px, max 250 and
            // progress 125 give 125*450/250 = 225px. Before layout, while the width is still 0,
            // progress is used as pixels directly; the Math.max(1, …) guards keep both the span
            // and the divisor above zero.
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) { FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pieceView.getLayoutParams(); lp.leftMargin = puzzle.getWidth() > 0 ? progress * Math.max(1, puzzle.getWidth() - pieceView.getWidth()) / Math.max(1, sb.getMax()) : progress; pieceView.setLayoutParams(lp); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {} });
        TextView status = activity.tv("Πάτα «Νέο captcha» για να ξεκινήσεις.", 12, activity.light, MainActivity.DIM); root.addView(status);
        // Step 1 disables it again, so a code can only be typed after a fresh successful send.
        EditText code = new EditText(activity); code.setHint("Κωδικός από email"); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setTextColor(MainActivity.TXT); code.setEnabled(false); // enabled after the email is sent
        root.addView(label("Κωδικός επαλήθευσης email")); root.addView(code);
        EditText token = new EditText(activity); token.setHint("π.χ. 000000"); token.setInputType(InputType.TYPE_CLASS_NUMBER); token.setTextColor(MainActivity.TXT); token.setText(activity.sp.getString("gac_auth_code", "000000"));
        root.addView(label("Κωδικός εξουσιοδότησης οχήματος")); root.addView(token);
        // The session line fills in asynchronously once the dialog is built.
        TextView sess = activity.tv("", 12, activity.light, MainActivity.ACC2); root.addView(sess); refreshSession(sess);
        LinearLayout btns = activity.col();
        // The trimmed email is saved before the request, so it is kept even if the captcha call
        // fails; double quotes are stripped before it goes into the JSON string.
        btns.addView(activity.btn("1. Νέο captcha", true, v -> { status.setText("Φόρτωση captcha…"); final String em = email.getText().toString().trim(); activity.sp.edit().putString("gac_email", em).apply();
            activity.net(() -> activity.post("gac/captcha", ("{\"email\":\"" + em.replace("\"","") + "\"}").getBytes("UTF-8"), "application/json"), j -> {
                if (!j.optBoolean("ok")) { status.setText("Σφάλμα: " + j.optString("error") + " " + j.optString("detail")); return; }
                // A new flow replaces flowId and the slider range; max_x falls back to 250, and
                // the max is clamped to at least 1 so the SeekBar keeps a usable range.
                flowId = j.optString("flow_id"); maxX = j.optInt("max_x", 250); slider.setMax(Math.max(1, maxX));
                bg = decode(j.optString("bg_b64")); piece = decode(j.optString("piece_b64")); bgView.setImageBitmap(bg); pieceView.setImageBitmap(piece);
                code.setEnabled(false); status.setText("Σύρε και πάτα «Αποστολή κωδικού».");
            }, e -> status.setText("Σφάλμα: " + e)); }));
        // Sends the slider progress, not the on-screen pixel offset, so x is on the server's
        // 0..maxX scale.
        btns.addView(activity.btn("2. Αποστολή κωδικού στο email", false, v -> { if (flowId == null) { status.setText("Πρώτα captcha."); return; } status.setText("Αποστολή…"); final int x = slider.getProgress();
            activity.net(() -> activity.post("gac/email-send", ("{\"flow_id\":\"" + flowId + "\",\"x\":" + x + "}").getBytes("UTF-8"), "application/json"), j -> {
                // A retry reply carries a fresh captcha for the same flowId; maxX changes only if
                // the reply includes max_x, and the code field stays disabled.
                if (j.optBoolean("retry")) { bg = decode(j.optString("bg_b64")); piece = decode(j.optString("piece_b64")); bgView.setImageBitmap(bg); pieceView.setImageBitmap(piece); slider.setMax(Math.max(1, maxX = j.optInt("max_x", maxX))); status.setText("Λάθος θέση — δοκίμασε ξανά το slider."); return; }
                if (!j.optBoolean("ok")) { status.setText("Αποτυχία: " + j.optString("error") + " · " + j.optString("detail")); return; }
                code.setEnabled(true);
                // The register flag only changes the wording, telling the user that the code is
                // for a new registration.
                status.setText(j.optBoolean("register") ? "Στάλθηκε κωδικός ΕΓΓΡΑΦΗΣ στο email. Έλεγξε τα εισερχόμενα." : "Στάλθηκε κωδικός στο email. Έλεγξε τα εισερχόμενα/spam.");
            }, e -> status.setText("Σφάλμα: " + e)); }));
        btns.addView(activity.btn("3. Σύνδεση με τον κωδικό email", false, v -> { if (flowId == null) { status.setText("Πρώτα captcha + αποστολή."); return; } status.setText("Σύνδεση…"); final String c = code.getText().toString().trim();
            activity.net(() -> activity.post("gac/email-login", ("{\"flow_id\":\"" + flowId + "\",\"code\":\"" + c + "\"}").getBytes("UTF-8"), "application/json"), j -> {
                if (!j.optBoolean("ok")) { status.setText("Αποτυχία: " + j.optString("error") + " · " + j.optString("detail")); return; }
                // gac_ok is set only after a successful login; the vehicles array is shown as its
                // JSON text, or as null when the reply has none.
                activity.sp.edit().putBoolean("gac_ok", true).apply(); status.setText("Συνδέθηκε ✓ · οχήματα: " + j.optJSONArray("vehicles")); refreshSession(sess);
            }, e -> status.setText("Σφάλμα: " + e)); }));
        // Unlike steps 2 and 3, this step does not need flowId.
        btns.addView(activity.btn("4. Αποδοχή εξουσιοδότησης", true, v -> { final String a = token.getText().toString().trim(); activity.sp.edit().putString("gac_auth_code", a).apply(); status.setText("Αποδοχή…");
            // The auth code was saved before the request, so a failed acceptance still leaves it
            // stored for the next attempt.
            activity.net(() -> activity.post("gac/accept", ("{\"auth_code\":\"" + a + "\"}").getBytes("UTF-8"), "application/json"), j -> { if (!j.optBoolean("ok")) { status.setText("Αποτυχία: " + j.optString("error") + " · " + j.optString("detail")); return; } status.setText("Εξουσιοδότηση OK ✓"); refreshSession(sess); activity.pullGacLive(true); }, e -> status.setText("Σφάλμα: " + e)); }));
        // Any reply that reaches the success callback clears gac_ok, because ok is not checked
        // here; the error text is shown without a prefix.
        btns.addView(activity.btn("Αποσύνδεση GAC", false, v -> activity.net(() -> activity.post("gac/logout", "{}".getBytes("UTF-8"), "application/json"), j -> { activity.sp.edit().putBoolean("gac_ok", false).apply(); status.setText("Αποσυνδέθηκε"); refreshSession(sess); }, e -> status.setText(e))));
        root.addView(btns);
        ScrollView s = new ScrollView(activity); s.addView(root);
        // Closing the dialog redraws the activity's current tab through show(activity.tab);
        // Pal.DIALOG is only set by Pal.load.
        new AlertDialog.Builder(activity, Pal.DIALOG).setTitle("Σύνδεση GAC").setView(s).setPositiveButton("Κλείσιμο", (d,w) -> activity.show(activity.tab)).show();
    }

    void refreshSession(TextView sess) {
        // A failed session call shows a dash instead of leaving stale text, and vin_stub also
        // falls back to a dash when it is absent.
        activity.net(() -> activity.get("gac/session"), j -> { if (j.optBoolean("logged_in")) sess.setText("Κατάσταση: συνδεδεμένο · VIN …" + j.optString("vin_stub", "—")); else sess.setText("Κατάσταση: χωρίς σύνδεση GAC"); }, e -> sess.setText("Κατάσταση: —"));
    }
    /**
     * The static form takes the activity explicitly, so it works without a GacConnect instance; it
     * adds 8dp of padding above and 2dp below.
     */
    static TextView label(MainActivity activity, String s) { TextView t = activity.tv(s, 12, activity.med, MainActivity.DIM); t.setPadding(0, activity.px(8), 0, activity.px(2)); return t; }
    TextView label(String s) { return label(activity, s); }
    /**
     * Returns null instead of throwing for null, empty or malformed Base64 and for bytes that do
     * not decode to an image; setImageBitmap(null) then clears the view.
     */
    static Bitmap decode(String b64) { if (b64 == null || b64.isEmpty()) return null; try { byte[] d = Base64.decode(b64, Base64.DEFAULT); return BitmapFactory.decodeByteArray(d, 0, d.length); } catch (Exception e) { return null; } }
}
