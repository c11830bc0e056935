package com.ads.nativeadforunity.nativeadlib;

/** 插件内部资源引用 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int btn_native = 0x7f070131;
        public static final int btn_native_skin = 0x7f070132;
        public static final int ic_ads = 0x7f070199;
        public static final int ic_ads_failed = 0x7f07019a;
        public static final int native_bg_failed = 0x7f0702c1;
    }

    public static final class id {
        private id() {}

        public static final int ad_attribution_icon = 0x7f090047;
        public static final int ad_body = 0x7f090048;
        public static final int ad_choices = 0x7f090049;
        public static final int ad_cta = 0x7f09004c;
        public static final int ad_headline = 0x7f09004d;
        public static final int ad_icon = 0x7f09004e;
        public static final int ad_media = 0x7f090050;
    }

    public static final class layout {
        private layout() {}

        public static final int layout_native_ad_compact = 0x7f0c00e6;
        public static final int layout_native_ad_medium = 0x7f0c00e7;
    }

    public static final class string {
        private string() {}

        public static final int native_ad_icon = 0x7f100157;
    }
}
