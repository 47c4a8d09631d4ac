package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903149;
        public static int keylines = 2130903209;
        public static int layout_anchor = 2130903213;
        public static int layout_anchorGravity = 2130903214;
        public static int layout_behavior = 2130903215;
        public static int layout_dodgeInsetEdges = 2130903257;
        public static int layout_insetEdge = 2130903266;
        public static int layout_keyline = 2130903267;
        public static int statusBarBackground = 2130903339;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 2131230790;
        public static int end = 2131230816;
        public static int left = 2131230839;
        public static int none = 2131230850;
        public static int right = 2131230865;
        public static int start = 2131230897;
        public static int top = 2131230924;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131624304;

        private style() {}
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {
            2130903209,
            2130903339
        };
        public static int[] CoordinatorLayout_Layout = {
            16842931,
            2130903213,
            2130903214,
            2130903215,
            2130903257,
            2130903266,
            2130903267
        };

        private styleable() {}
    }
}
