package diamond.cash.slots.casino;

public final class R {
    private R() {
    }

    /* ===================== string ===================== */
    public static final class string {
        private string() {
        }

        public static int app_name = 2131820580;

        // Optimove keys
        public static int optimoveCredentials = 2131820770;
        public static int optimoveDeferredDeepLinkingHost = 2131820771;
        public static int optimoveInAppConsentStrategy = 2131820772;
        public static int optimoveMobileCredentials = 2131820773;
    }

    /* ===================== mipmap ===================== */
    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 2131623936;
        public static int app_icon_round = 2131623937;
        public static int ic_launcher_background = 2131623939;
        public static int ic_launcher_foreground = 2131623940;
    }
}
