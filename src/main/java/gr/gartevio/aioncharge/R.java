package gr.gartevio.aioncharge;

public final class R {
    public static final class xml { public static final int widget_info = 0x7f080000; }
    public static final class string { public static final int wdesc = 0x7f060001; public static final int app_name = 0x7f060000; }
    public static final class id { public static final int wroot = 0x7f030003; public static final int wtitle = 0x7f030006; public static final int wsoc = 0x7f030004; public static final int wrange = 0x7f030002; public static final int wlock = 0x7f030001; public static final int wcar = 0x7f030000; public static final int wtime = 0x7f030005; }
    public static final class mipmap { public static final int ic_launcher_fg = 0x7f050002; public static final int ic_launcher = 0x7f050000; public static final int ic_launcher_bg = 0x7f050001; public static final int ic_launcher_mono = 0x7f050003; }
    public static final class layout { public static final int widget = 0x7f040000; }
    public static final class drawable { public static final int hero_car = 0x7f020000; public static final int wbg_light = 0x7f020003; public static final int wbg_dark = 0x7f020002; public static final int wbg = 0x7f020001; }
    public static final class style { public static final int AppTheme = 0x7f070000; }
    public static final class color {
        public static final int acc = 0x7f010000; public static final int acc2 = 0x7f010001; public static final int acc_soft = 0x7f010002; public static final int acc_stroke = 0x7f010003;
        public static final int ai_bg = 0x7f010004; public static final int ai_stroke = 0x7f010005; public static final int amb = 0x7f010006; public static final int bg = 0x7f010007;
        public static final int card = 0x7f010008; public static final int card2 = 0x7f010009; public static final int dash = 0x7f01000a; public static final int dim = 0x7f01000b;
        public static final int line = 0x7f01000c; public static final int ok = 0x7f01000d; public static final int red = 0x7f01000e; public static final int ring = 0x7f01000f;
        public static final int stroke = 0x7f010010; public static final int sub = 0x7f010011; public static final int tile = 0x7f010012; public static final int txt = 0x7f010013;
        public static final int txt2 = 0x7f010014; public static final int w_bg1 = 0x7f010015; public static final int w_bg2 = 0x7f010016; public static final int w_dim = 0x7f010017;
        public static final int w_main = 0x7f010018; public static final int w_stroke = 0x7f010019; public static final int w_sub = 0x7f01001a; public static final int w_title = 0x7f01001b;
    }
}
