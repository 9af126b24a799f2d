package diamond.cash.slots.abzorba;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int notificationsmallappicon = 2131165400;
    }
}
