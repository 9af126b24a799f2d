package diamond.cash.slots.abzorbanotification;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int android_custom_sound_1 = 2131755008;
        public static int android_custom_sound_2 = 2131755009;
    }
}
