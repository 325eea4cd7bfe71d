package by4a.bluetoothsettings;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int discoverability_settings=0x7f010000;
    }
    public static final class color {
        public static final int ic_launcher_background=0x7f020000;
    }
    public static final class drawable {
        public static final int banner=0x7f030000;
    }
    public static final class id {
        public static final int optFullyOff=0x7f040000;
        public static final int optFullyOn=0x7f040001;
        public static final int optPairable=0x7f040002;
        public static final int optUnpairable=0x7f040003;
        public static final int rg=0x7f040004;
        public static final int txtDetails=0x7f040005;
        public static final int txtName=0x7f040006;
    }
    public static final class layout {
        public static final int activity_settings=0x7f050000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
        public static final int ic_launcher_foreground=0x7f060001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
}
