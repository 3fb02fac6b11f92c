package com.htc.weather.agent;

/** @exclude  */ 
@SuppressWarnings("all")
public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int dis=0x7f040005;
        public static final int force=0x7f040003;
        public static final int wea_c1=0x7f040000;
        public static final int wea_c2=0x7f040001;
        public static final int wea_c3=0x7f040002;
        public static final int wea_send=0x7f040004;
    }
    public static final class layout {
        public static final int test_weather_agent=0x7f020000;
    }
    public static final class string {
        public static final int ap_version_id=0x7f030001;
        public static final int app_name=0x7f030002;
        public static final int htc_company_short_name=0x7f030000;
    }
}
