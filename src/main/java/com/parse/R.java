package com.parse;

@SuppressWarnings("unused") // R might contain fields that we don't access.
public final class R {

    private R() {
        // Disable default constructor
    }

    public static final class styleable {

        private styleable() {
            // Disable default constructor
        }

        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095,
                2130903262, 2130903270, 2130903271};

        public static final int
                FontFamilyFont_android_font = 0,
                FontFamilyFont_android_fontWeight = 1,
                FontFamilyFont_android_fontStyle = 2,
                FontFamilyFont_font = 3,
                FontFamilyFont_fontStyle = 4,
                FontFamilyFont_fontWeight = 5;

        public static final int[] FontFamily = {2130903264, 2130903265, 2130903266,
                2130903267, 2130903268, 2130903269};

        public static final int
                FontFamily_fontProviderAuthority = 0,
                FontFamily_fontProviderCerts = 1,
                FontFamily_fontProviderFetchStrategy = 2,
                FontFamily_fontProviderFetchTimeout = 3,
                FontFamily_fontProviderPackage = 4,
                FontFamily_fontProviderQuery = 5;
    }

    public static final class style {

        private style() {
            // Disable default constructor
        }

        public static final int TextAppearance_Compat_Notification = 2131624350;
        public static final int TextAppearance_Compat_Notification_Info = 2131624351;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624353;
        public static final int TextAppearance_Compat_Notification_Time = 2131624356;
        public static final int TextAppearance_Compat_Notification_Title = 2131624358;
        public static final int Widget_Compat_NotificationActionText = 2131624484;
        public static final int Widget_Compat_NotificationActionContainer = 2131624483;
    }

    public static final class string {

        private string() {
            // Disable default constructor
        }

        public static final int status_bar_notification_info_overflow = 2131558668;
    }

    public static final class layout {

        private layout() {
            // Disable default constructor
        }

        public static final int notification_template_part_chronometer = 2131361991;
        public static final int notification_template_custom_big = 2131361986;
        public static final int notification_template_icon_group = 2131361987;
        public static final int notification_action_tombstone = 2131361979;
        public static final int notification_template_part_time = 2131361992;
        public static final int notification_action = 2131361978;
    }

    public static final class integer {

        private integer() {
            // Disable default constructor
        }

        public static final int status_bar_notification_info_maxnum = 2131296272;
    }

    public static final class id {

        private id() {
            // Disable default constructor
        }

        public static final int notification_main_column_container = 2131231207;
        public static final int chronometer = 2131230889;
        public static final int info = 2131231137;
        public static final int icon = 2131231129;
        public static final int async = 2131230777;
        public static final int title = 2131231410;
        public static final int action_image = 2131230741;
        public static final int text2 = 2131231397;
        public static final int action_text = 2131230747;
        public static final int actions = 2131230748;
        public static final int time = 2131231408;
        public static final int right_side = 2131231302;
        public static final int line1 = 2131231156;
        public static final int text = 2131231395;
        public static final int forever = 2131231111;
        public static final int action_container = 2131230738;
        public static final int tag_transition_group = 2131231390;
        public static final int action_divider = 2131230740;
        public static final int notification_background = 2131231205;
        public static final int notification_main_column = 2131231206;
        public static final int line3 = 2131231159;
        public static final int blocking = 2131230807;
        public static final int icon_group = 2131231130;
        public static final int normal = 2131231202;
        public static final int italic = 2131231144;
        public static final int right_icon = 2131231301;

    }

    public static final class drawable {

        private drawable() {
            // Disable default constructor
        }

        public static final int notification_bg_low_pressed = 2131165512;
        public static final int notification_bg_normal = 2131165513;
        public static final int notification_bg = 2131165509;
        public static final int notification_bg_low_normal = 2131165511;
        public static final int notification_icon_background = 2131165516;
        public static final int notification_tile_bg = 2131165519;
        public static final int notification_template_icon_bg = 2131165517;
        public static final int notification_bg_normal_pressed = 2131165514;
        public static final int notification_action_background = 2131165508;
        public static final int notification_template_icon_low_bg = 2131165518;
        public static final int notify_panel_notification_icon_bg = 2131165520;
        public static final int notification_bg_low = 2131165510;
    }

    public static final class dimen {

        private dimen() {
            // Disable default constructor
        }

        public static final int compat_button_inset_vertical_material = 2131099859;
        public static final int notification_small_icon_background_padding = 2131099999;
        public static final int notification_action_text_size = 2131099990;
        public static final int notification_large_icon_height = 2131099993;
        public static final int notification_top_pad = 2131100002;
        public static final int notification_right_icon_size = 2131099997;
        public static final int compat_button_padding_vertical_material = 2131099861;
        public static final int notification_subtext_size = 2131100001;
        public static final int compat_control_corner_material = 2131099862;
        public static final int compat_button_padding_horizontal_material = 2131099860;
        public static final int notification_small_icon_size_as_large = 2131100000;
        public static final int notification_large_icon_width = 2131099994;
        public static final int notification_media_narrow_margin = 2131099996;
        public static final int notification_top_pad_large_text = 2131100003;
        public static final int notification_right_side_padding_top = 2131099998;
        public static final int compat_button_inset_horizontal_material = 2131099858;
        public static final int notification_main_column_padding_top = 2131099995;
        public static final int notification_content_margin_start = 2131099992;
        public static final int notification_action_icon_size = 2131099989;
        public static final int notification_big_circle_margin = 2131099991;
    }

    public static final class color {

        private color() {
            // Disable default constructor
        }

        public static final int secondary_text_default_material_light = 2131034737;
        public static final int notification_action_color_filter = 2131034665;
        public static final int notification_icon_bg_color = 2131034666;
        public static final int ripple_material_light = 2131034730;
    }

    public static final class bool {

        private bool() {
            // Disable default constructor
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class attr {

        private attr() {
            // Disable default constructor
        }

        public static final int fontWeight = 2130903271;
        public static final int fontProviderFetchStrategy = 2130903266;
        public static final int fontProviderCerts = 2130903265;
        public static final int font = 2130903262;
        public static final int fontProviderQuery = 2130903269;
        public static final int fontProviderAuthority = 2130903264;
        public static final int fontStyle = 2130903270;
        public static final int fontProviderFetchTimeout = 2130903267;
        public static final int fontProviderPackage = 2130903268;
    }
}
