/*
 * Holds the app's color palette as static ints that load() resolves for either light or dark mode.
 * load() reads the saved theme preference, combines it with the system night flag, and reads each
 * color through a context whose configuration forces that night mode, so resource qualifiers pick
 * the matching values. Until load() runs, every color and DIALOG is 0. sec(), tint() and mix()
 * derive further colors from the current dark flag.
 */
package gr.gartevio.aioncharge;

import android.content.Context;
import android.content.res.Configuration;

/** Theme palette: colors are resolved from resources for the chosen light/dark mode. */
public class Pal {
    // 0 = follow system, 1 = light, 2 = dark.
    public static int mode;
    /**
     * True when the resolved theme is dark; sec(), tint() and the DIALOG choice all read it.
     */
    public static boolean dark;
    public static void load(Context c) {
        Configuration sys = c.getResources().getConfiguration();
        mode = c.getSharedPreferences("aion", Context.MODE_PRIVATE).getInt("theme", 0);
        boolean systemDark = (sys.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Example: mode 0 on a system in night mode gives dark = true, mode 1 gives light whatever
        // the system says, and any other stored value gives light.
        dark = (mode == 2) || (mode == 0 && systemDark);
        Configuration cfg = new Configuration(sys);
        // Only the night bits are replaced; the other uiMode flags are kept.
        cfg.uiMode = (sys.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        Context tc = c.createConfigurationContext(cfg);
        W_TITLE = tc.getColor(R.color.w_title); W_MAIN = tc.getColor(R.color.w_main);
        W_SUB = tc.getColor(R.color.w_sub); W_DIM = tc.getColor(R.color.w_dim);
        BG = tc.getColor(R.color.bg); CARD = tc.getColor(R.color.card); CARD2 = tc.getColor(R.color.card2); STROKE = tc.getColor(R.color.stroke);
        TXT = tc.getColor(R.color.txt); TXT2 = tc.getColor(R.color.txt2); SUB = tc.getColor(R.color.sub); DIM = tc.getColor(R.color.dim); DASH = tc.getColor(R.color.dash);
        ACC = tc.getColor(R.color.acc); ACC2 = tc.getColor(R.color.acc2); ACC_SOFT = tc.getColor(R.color.acc_soft); ACC_STROKE = tc.getColor(R.color.acc_stroke);
        AMB = tc.getColor(R.color.amb); RED = tc.getColor(R.color.red); OK = tc.getColor(R.color.ok);
        TILE = tc.getColor(R.color.tile); LINE = tc.getColor(R.color.line); RING = tc.getColor(R.color.ring);
        AI_BG = tc.getColor(R.color.ai_bg); AI_STROKE = tc.getColor(R.color.ai_stroke);
        DIALOG = dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                      : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }
    // Colors resolved in load() for the active theme.
    public static int W_TITLE, W_MAIN, W_SUB, W_DIM;
    public static int BG, CARD, CARD2, STROKE, TXT, TXT2, SUB, DIM, DASH, ACC, ACC2, ACC_SOFT, ACC_STROKE,
               AMB, RED, OK, TILE, LINE, RING, AI_BG, AI_STROKE;
    // In dark mode a color is lightened towards white; tint() gives a translucent version of a color.
    public static int sec(int light) { return dark ? mix(light, 0xFFFFFFFF, 0.45f) : light; }
    /**
     * Replaces the alpha byte with 0x33 (about 20% opacity) in dark mode or 0x1F (about 12%) in
     * light mode. Example: 0xFF2196F3 in light mode gives 0x1F2196F3.
     */
    public static int tint(int base) { int a = dark ? 0x33 : 0x1F; return (base & 0xFFFFFF) | (a << 24); }
    public static int DIALOG;       // themed AlertDialog base (dark vs light Device Default)

    /**
     * Blends each channel linearly from a (t=0) to b (t=1), truncating toward zero and forcing
     * full alpha. Example: mix(0xFF000000, 0xFFFFFFFF, 0.45f) gives 255*0.45 = 114.75, truncated
     * to 114 per channel, i.e. 0xFF727272.
     */
    static int mix(int a, int b, float t) {
        int ar=(a>>16)&0xFF, ag=(a>>8)&0xFF, ab=a&0xFF, br=(b>>16)&0xFF, bg=(b>>8)&0xFF, bb=b&0xFF;
        return 0xFF000000|((int)(ar+(br-ar)*t)<<16)|((int)(ag+(bg-ag)*t)<<8)|(int)(ab+(bb-ab)*t);
    }
}
