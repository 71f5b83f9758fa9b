package com.lorrorio.app;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 0x7f020010;
        public static final int ic_launcher_background = 0x7f02000f;
        public static final int ic_phone_id_mark = 0x7f020011;
        public static final int ic_settings         = 0x7f020016;
        public static final int ic_screen_layer     = 0x7f020015;
        public static final int ic_chevron_right    = 0x7f020004;
        public static final int ic_lang             = 0x7f02000e;
        public static final int ic_share_out        = 0x7f020017;
        public static final int ic_fingerprint_mark = 0x7f020009;
        public static final int ic_bolt_quick       = 0x7f020002;
        public static final int ic_shield_check     = 0x7f020018;
        public static final int ic_phone_magnify    = 0x7f020012;
        public static final int ic_key_match        = 0x7f02000d;
        public static final int ic_cloud_online     = 0x7f020005;
        public static final int ic_download_pdf     = 0x7f020008;
        public static final int ic_refresh          = 0x7f020014;
        public static final int ic_phoneid_mark     = 0x7f020013;
        public static final int ic_arrow_back       = 0x7f020000;
        public static final int ic_check_ok         = 0x7f020003;
        public static final int ic_user             = 0x7f02001b;
        public static final int ic_battery_lab      = 0x7f020001;
        public static final int ic_cpu_nand         = 0x7f020006;
        public static final int ic_usb_plug         = 0x7f02001a;
        public static final int ic_home             = 0x7f02000b;
        public static final int ic_history          = 0x7f02000a;
        public static final int ic_demo_sample      = 0x7f020007;
        public static final int ic_info             = 0x7f02000c;
        public static final int ic_usb_device       = 0x7f020019;
        public static final int ic_wrench_fix       = 0x7f02001c;
    }

    public static final class xml {
        public static final int device_filter = 0x7f050000;
    }

    public static final class string {
        public static final int app_name     = 0x7f040000;
        public static final int app_subtitle = 0x7f040001;
    }

    public static final class color {
        public static final int phoneid_primary      = 0x7f010015;
        public static final int phoneid_primary_dark = 0x7f010016;
        public static final int phoneid_accent       = 0x7f010000;
        public static final int phoneid_bg           = 0x7f010005;
        public static final int phoneid_surface      = 0x7f010018;
        public static final int phoneid_line         = 0x7f01000f;
        public static final int phoneid_ok           = 0x7f010011;
        public static final int phoneid_warn         = 0x7f01001b;
        public static final int phoneid_warn_old     = 0x7f01001d;
        public static final int phoneid_fail         = 0x7f01000c;
        public static final int phoneid_ink             = 0x7f01000e;
        public static final int phoneid_text_secondary  = 0x7f01001a;
        public static final int phoneid_muted           = 0x7f010010;
        public static final int phoneid_border_input    = 0x7f010007;
        public static final int phoneid_slate100        = 0x7f010017;
        public static final int phoneid_brand_600       = 0x7f010009;
        public static final int phoneid_brand_700       = 0x7f01000a;
        public static final int phoneid_brand_500       = 0x7f010008;
        public static final int phoneid_brand_wash      = 0x7f01000b;
        public static final int phoneid_glow            = 0x7f01000d;
        public static final int phoneid_accent_soft     = 0x7f010001;
        public static final int phoneid_ok_tint   = 0x7f010013, phoneid_ok_ink   = 0x7f010012;
        public static final int phoneid_warn_tint = 0x7f01001e, phoneid_warn_ink = 0x7f01001c;
        public static final int phoneid_bad_tint  = 0x7f010004, phoneid_bad_ink  = 0x7f010003;
        public static final int phoneid_bad             = 0x7f010002;
        public static final int phoneid_border          = 0x7f010006;
        public static final int phoneid_pass            = 0x7f010014;
        public static final int phoneid_text_primary    = 0x7f010019;
    }
}
