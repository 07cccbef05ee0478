package com.torvivan.nyc1.rfid;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bg   = 0x7f070057;
        public static int ic_fg   = 0x7f07005e;
        public static int row_bg  = 0x7f07006c;
        private drawable() {}
    }

    public static final class id {
        public static int asn       = 0x7f08003d;
        public static int btn_clear = 0x7f080042;
        public static int btn_export= 0x7f080043;
        public static int btn_load  = 0x7f080044;
        public static int count     = 0x7f08004d;
        public static int diff      = 0x7f080053;
        public static int f_all     = 0x7f08005a;
        public static int f_extra   = 0x7f08005b;
        public static int f_miss    = 0x7f08005c;
        public static int f_ok      = 0x7f08005d;
        public static int info      = 0x7f080068;
        public static int list      = 0x7f08006e;
        public static int stat_exp  = 0x7f08009d;
        public static int stat_extra= 0x7f08009e;
        public static int stat_miss = 0x7f08009f;
        public static int stat_ok   = 0x7f0800a0;
        public static int sub       = 0x7f0800a1;
        public static int title     = 0x7f0800b7;
        public static int version   = 0x7f0800c0;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int item_line     = 0x7f0b0020;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int Btn      = 0x7f0e00a2;
        public static int Chip     = 0x7f0e00a3;
        public static int Stat     = 0x7f0e00bf;
        public static int StatLbl  = 0x7f0e00c0;
        public static int StatNum  = 0x7f0e00c1;
        private style() {}
    }
}
