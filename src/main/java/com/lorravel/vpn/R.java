package com.lorravel.vpn;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int layoutActivation = 0x7f0800fa;
        public static int etActivationCode = 0x7f0800c3;
        public static int tvActivationError = 0x7f0801f4;
        public static int btnActivate = 0x7f080062;
        public static int layoutMainControls = 0x7f0800fb;
        public static int btnPower = 0x7f080069;
        public static int tvStatus = 0x7f0801ff;
        public static int tvDeviceHint = 0x7f0801f5;
        public static int btnRules = 0x7f08006d;
        public static int btnSettings = 0x7f08006e;
        public static int tvError = 0x7f0801f7;
        public static int tvDownSpeed = 0x7f0801f6;
        public static int tvUpSpeed = 0x7f080200;
        public static int tvQuotaUsed = 0x7f0801f9;
        public static int tvQuotaRemaining = 0x7f0801f8;
        public static int tvResetInfo = 0x7f0801fa;
        public static int progressQuota = 0x7f080177;
        public static int btnRefreshQuota = 0x7f08006b;
        public static int btnModeRule = 0x7f080068;
        public static int btnModeGlobal = 0x7f080067;
        public static int llRecentConns = 0x7f080105;
        public static int btnRefreshConns = 0x7f08006a;
        public static int btnLatency = 0x7f080066;
        public static int toggleMode = 0x7f0801e5;

        public static int btnAddRule = 0x7f080063;
        public static int etRulePattern = 0x7f0800c4;
        public static int btnRuleActionToggle = 0x7f08006c;
        public static int llCustomRules = 0x7f080104;

        public static int tvSettingAccount = 0x7f0801fb;
        public static int tvSettingCode = 0x7f0801fc;
        public static int tvSettingServer = 0x7f0801fe;
        public static int tvSettingDevice = 0x7f0801fd;
        public static int cbBypassAppleCn = 0x7f080075;
        public static int cbBlockQuic = 0x7f080074;
        public static int btnAllowLan = 0x7f080064;
        public static int btnBypassApps = 0x7f080065;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_rules = 0x7f0b002d;
        public static int dialog_settings = 0x7f0b002e;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 0x7f070079;
        public static int bg_pill = 0x7f07007a;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}
        public static int text_primary = 0x7f05030a;
        public static int text_secondary = 0x7f05030b;
        public static int bg_primary = 0x7f050026;
        public static int bg_card = 0x7f050025;
        public static int accent_green = 0x7f05001a;
        public static int accent_blue = 0x7f050019;
        public static int accent_red = 0x7f05001e;
        public static int accent_orange = 0x7f05001d;
        public static int border_subtle = 0x7f050027;
    }

    public static final class style {
        private style() {}
        public static int Theme_SkylineVPN = 0x7f100274;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }
}
