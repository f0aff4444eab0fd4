package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;

        private attr() {
        }

        static {
            cardBackgroundColor = 2130903164;
            cardCornerRadius = 2130903165;
            cardElevation = 2130903166;
            cardMaxElevation = 2130903168;
            cardPreventCornerOverlap = 2130903169;
            cardUseCompatPadding = 2130903170;
            cardViewStyle = 2130903171;
            contentPadding = 2130903286;
            contentPaddingBottom = 2130903287;
            contentPaddingLeft = 2130903289;
            contentPaddingRight = 2130903290;
            contentPaddingTop = 2130903292;
        }
    }

    public static final class color {

        public static final int cardview_dark_background;
        public static final int cardview_light_background;

        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        private color() {
        }

        static {
            cardview_dark_background = 2131034153;
            cardview_light_background = 2131034154;

            cardview_shadow_end_color = 2131034155;
            cardview_shadow_start_color = 2131034156;
        }
    }

    public static final class dimen {

        public static final int cardview_compat_inset_shadow;

        public static final int cardview_default_elevation;

        public static final int cardview_default_radius;

        private dimen() {
        }

        static {
            cardview_compat_inset_shadow = 2131099731;
            cardview_default_elevation = 2131099732;
            cardview_default_radius = 2131099733;
        }
    }

    public static final class style {

        public static final int Base_CardView;

        public static final int CardView;

        public static final int CardView_Dark;

        public static final int CardView_Light;

        private style() {
        }

        static {
            Base_CardView = 2131755022;

            CardView = 2131755282;
            CardView_Dark = 2131755283;
            CardView_Light = 2131755284;
        }
    }

    public static final class styleable {

        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;
        public static final int[] CardView;

        private styleable() {
        }

        static {
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[]{16843071, 16843072, 2130903164, 2130903165, 2130903166, 2130903168, 2130903169, 2130903170, 2130903286, 2130903287, 2130903289, 2130903290, 2130903292};
        }
    }
}
