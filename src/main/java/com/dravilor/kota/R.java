package com.dravilor.kota;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130968789;
        public static final int fontProviderAuthority = 2130968791;
        public static final int fontProviderCerts = 2130968792;
        public static final int fontProviderFetchStrategy = 2130968793;
        public static final int fontProviderFetchTimeout = 2130968794;
        public static final int fontProviderPackage = 2130968795;
        public static final int fontProviderQuery = 2130968796;
        public static final int fontStyle = 2130968797;
        public static final int fontWeight = 2130968798;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100041;
        public static final int notification_icon_bg_color = 2131100042;
        public static final int ripple_material_light = 2131100064;
        public static final int secondary_text_default_material_light = 2131100066;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165273;
        public static final int compat_button_inset_vertical_material = 2131165274;
        public static final int compat_button_padding_horizontal_material = 2131165275;
        public static final int compat_button_padding_vertical_material = 2131165276;
        public static final int compat_control_corner_material = 2131165277;
        public static final int notification_action_icon_size = 2131165349;
        public static final int notification_action_text_size = 2131165350;
        public static final int notification_big_circle_margin = 2131165351;
        public static final int notification_content_margin_start = 2131165352;
        public static final int notification_large_icon_height = 2131165353;
        public static final int notification_large_icon_width = 2131165354;
        public static final int notification_main_column_padding_top = 2131165355;
        public static final int notification_media_narrow_margin = 2131165356;
        public static final int notification_right_icon_size = 2131165357;
        public static final int notification_right_side_padding_top = 2131165358;
        public static final int notification_small_icon_background_padding = 2131165359;
        public static final int notification_small_icon_size_as_large = 2131165360;
        public static final int notification_subtext_size = 2131165361;
        public static final int notification_top_pad = 2131165362;
        public static final int notification_top_pad_large_text = 2131165363;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231053;
        public static final int notification_bg = 2131231054;
        public static final int notification_bg_low = 2131231055;
        public static final int notification_bg_low_normal = 2131231056;
        public static final int notification_bg_low_pressed = 2131231057;
        public static final int notification_bg_normal = 2131231058;
        public static final int notification_bg_normal_pressed = 2131231059;
        public static final int notification_icon_background = 2131231060;
        public static final int notification_template_icon_bg = 2131231061;
        public static final int notification_template_icon_low_bg = 2131231062;
        public static final int notification_tile_bg = 2131231063;
        public static final int notify_panel_notification_icon_bg = 2131231064;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361940;
        public static final int action_divider = 2131361943;
        public static final int action_image = 2131361946;
        public static final int action_text = 2131361956;
        public static final int actions = 2131361957;
        public static final int async = 2131361979;
        public static final int blocking = 2131361987;
        public static final int chronometer = 2131362019;
        public static final int forever = 2131362116;
        public static final int icon = 2131362132;
        public static final int icon_group = 2131362134;
        public static final int info = 2131362156;
        public static final int italic = 2131362160;
        public static final int line1 = 2131362173;
        public static final int line3 = 2131362174;
        public static final int normal = 2131362264;
        public static final int notification_background = 2131362265;
        public static final int notification_main_column = 2131362266;
        public static final int notification_main_column_container = 2131362267;
        public static final int right_icon = 2131362335;
        public static final int right_side = 2131362336;
        public static final int text = 2131362405;
        public static final int text2 = 2131362406;
        public static final int time = 2131362417;
        public static final int title = 2131362420;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427339;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131493014;
        public static final int notification_action_tombstone = 2131493015;
        public static final int notification_template_custom_big = 2131493022;
        public static final int notification_template_icon_group = 2131493023;
        public static final int notification_template_part_chronometer = 2131493027;
        public static final int notification_template_part_time = 2131493028;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131755458;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820828;
        public static final int TextAppearance_Compat_Notification_Info = 2131820829;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820831;
        public static final int TextAppearance_Compat_Notification_Time = 2131820834;
        public static final int TextAppearance_Compat_Notification_Title = 2131820836;
        public static final int Widget_Compat_NotificationActionContainer = 2131820960;
        public static final int Widget_Compat_NotificationActionText = 2131820961;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968789, 2130968797, 2130968798};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }
}
