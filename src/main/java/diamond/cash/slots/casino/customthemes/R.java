package diamond.cash.slots.casino.customthemes;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AbzorbaEdgeToEdgeAdsTheme = 2131886080;

        private style() {
        }
    }
}
