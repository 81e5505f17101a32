package com.zalrotia;

public final class R
{
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200a5;
    }

    public static final class string{
        public static final int app_name = 0x7f060035;
    }

    public static final class style{
        public static final int AppTheme = 0x7f0800a5;
    }
}
