package capacitor.cordova.android.plugins;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_action_next_item = 2131165296;
        public static int ic_action_previous_item = 2131165297;
        public static int ic_action_remove = 2131165298;

        private drawable() {}
    }

    public static final class xml {
        public static int emailcomposer_provider_paths = 2131755009;
        public static int opener_paths = 2131755012;

        private xml() {}
    }
}
