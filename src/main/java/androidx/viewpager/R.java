package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 0x7f04003a;
        public static final int font = 0x7f04024a;
        public static final int fontProviderAuthority = 0x7f04024c;
        public static final int fontProviderCerts = 0x7f04024d;
        public static final int fontProviderFetchStrategy = 0x7f04024f;
        public static final int fontProviderFetchTimeout = 0x7f040250;
        public static final int fontProviderPackage = 0x7f040251;
        public static final int fontProviderQuery = 0x7f040252;
        public static final int fontStyle = 0x7f040254;
        public static final int fontVariationSettings = 0x7f040255;
        public static final int fontWeight = 0x7f040256;
        public static final int ttcIndex = 0x7f040589;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f060372;
        public static final int notification_icon_bg_color = 0x7f060373;
        public static final int ripple_material_light = 0x7f060384;
        public static final int secondary_text_default_material_light = 0x7f060386;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070075;
        public static final int compat_button_inset_vertical_material = 0x7f070076;
        public static final int compat_button_padding_horizontal_material = 0x7f070077;
        public static final int compat_button_padding_vertical_material = 0x7f070078;
        public static final int compat_control_corner_material = 0x7f070079;
        public static final int compat_notification_large_icon_max_height = 0x7f07007a;
        public static final int compat_notification_large_icon_max_width = 0x7f07007b;
        public static final int notification_action_icon_size = 0x7f070381;
        public static final int notification_action_text_size = 0x7f070382;
        public static final int notification_big_circle_margin = 0x7f070383;
        public static final int notification_content_margin_start = 0x7f070384;
        public static final int notification_large_icon_height = 0x7f070385;
        public static final int notification_large_icon_width = 0x7f070386;
        public static final int notification_main_column_padding_top = 0x7f070387;
        public static final int notification_media_narrow_margin = 0x7f070388;
        public static final int notification_right_icon_size = 0x7f070389;
        public static final int notification_right_side_padding_top = 0x7f07038a;
        public static final int notification_small_icon_background_padding = 0x7f07038b;
        public static final int notification_small_icon_size_as_large = 0x7f07038c;
        public static final int notification_subtext_size = 0x7f07038d;
        public static final int notification_top_pad = 0x7f07038e;
        public static final int notification_top_pad_large_text = 0x7f07038f;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f0802c7;
        public static final int notification_bg = 0x7f0802c8;
        public static final int notification_bg_low = 0x7f0802c9;
        public static final int notification_bg_low_normal = 0x7f0802ca;
        public static final int notification_bg_low_pressed = 0x7f0802cb;
        public static final int notification_bg_normal = 0x7f0802cc;
        public static final int notification_bg_normal_pressed = 0x7f0802cd;
        public static final int notification_icon_background = 0x7f0802ce;
        public static final int notification_template_icon_bg = 0x7f0802d0;
        public static final int notification_template_icon_low_bg = 0x7f0802d1;
        public static final int notification_tile_bg = 0x7f0802d2;
        public static final int notify_panel_notification_icon_bg = 0x7f0802d3;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 0x7f0a0041;
        public static final int action_divider = 0x7f0a0043;
        public static final int action_image = 0x7f0a0044;
        public static final int action_text = 0x7f0a004b;
        public static final int actions = 0x7f0a004c;
        public static final int async = 0x7f0a0084;
        public static final int blocking = 0x7f0a0097;
        public static final int chronometer = 0x7f0a00c3;
        public static final int forever = 0x7f0a017a;
        public static final int icon = 0x7f0a0195;
        public static final int icon_group = 0x7f0a0197;
        public static final int info = 0x7f0a01b6;
        public static final int italic = 0x7f0a01be;
        public static final int line1 = 0x7f0a01cd;
        public static final int line3 = 0x7f0a01ce;
        public static final int normal = 0x7f0a02ef;
        public static final int notification_background = 0x7f0a02f1;
        public static final int notification_main_column = 0x7f0a02f2;
        public static final int notification_main_column_container = 0x7f0a02f3;
        public static final int right_icon = 0x7f0a0338;
        public static final int right_side = 0x7f0a0339;
        public static final int tag_transition_group = 0x7f0a039e;
        public static final int tag_unhandled_key_event_manager = 0x7f0a039f;
        public static final int tag_unhandled_key_listeners = 0x7f0a03a0;
        public static final int text = 0x7f0a03a4;
        public static final int text2 = 0x7f0a03a5;
        public static final int time = 0x7f0a03b8;
        public static final int title = 0x7f0a03b9;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0b004c;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f0d00eb;
        public static final int notification_action_tombstone = 0x7f0d00ec;
        public static final int notification_template_custom_big = 0x7f0d00f3;
        public static final int notification_template_icon_group = 0x7f0d00f4;
        public static final int notification_template_part_chronometer = 0x7f0d00f8;
        public static final int notification_template_part_time = 0x7f0d00f9;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f13031b;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f140221;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f140222;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f140224;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f140227;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f140229;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f140395;
        public static final int Widget_Compat_NotificationActionText = 0x7f140396;

        private style() {}
    }

    public static final class styleable {
        /**
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #ColorStateListItem_alpha com.lanvatec.milelin:alpha}</code></td><td></td></tr>
         * <tr><td><code>{@link #ColorStateListItem_android_alpha android:alpha}</code></td><td></td></tr>
         * <tr><td><code>{@link #ColorStateListItem_android_color android:color}</code></td><td></td></tr>
         * <tr><td><code>{@link #ColorStateListItem_android_lStar android:lStar}</code></td><td></td></tr>
         * <tr><td><code>{@link #ColorStateListItem_lStar com.lanvatec.milelin:lStar}</code></td><td></td></tr>
         * </table>
         * @see #ColorStateListItem_alpha
         * @see #ColorStateListItem_android_alpha
         * @see #ColorStateListItem_android_color
         * @see #ColorStateListItem_android_lStar
         * @see #ColorStateListItem_lStar
         */
        public static final int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f04003a, 0x7f0402d3 };
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        /**
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderAuthority com.lanvatec.milelin:fontProviderAuthority}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderCerts com.lanvatec.milelin:fontProviderCerts}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFallbackQuery com.lanvatec.milelin:fontProviderFallbackQuery}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy com.lanvatec.milelin:fontProviderFetchStrategy}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout com.lanvatec.milelin:fontProviderFetchTimeout}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderPackage com.lanvatec.milelin:fontProviderPackage}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderQuery com.lanvatec.milelin:fontProviderQuery}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderSystemFontFamily com.lanvatec.milelin:fontProviderSystemFontFamily}</code></td><td></td></tr>
         * </table>
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFallbackQuery
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         * @see #FontFamily_fontProviderSystemFontFamily
         */
        public static final int[] FontFamily = { 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        /**
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_font android:font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontStyle android:fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontVariationSettings android:fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontWeight android:fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_ttcIndex android:ttcIndex}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_font com.lanvatec.milelin:font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontStyle com.lanvatec.milelin:fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontVariationSettings com.lanvatec.milelin:fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontWeight com.lanvatec.milelin:fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_ttcIndex com.lanvatec.milelin:ttcIndex}</code></td><td></td></tr>
         * </table>
         * @see #FontFamilyFont_android_font
         * @see #FontFamilyFont_android_fontStyle
         * @see #FontFamilyFont_android_fontVariationSettings
         * @see #FontFamilyFont_android_fontWeight
         * @see #FontFamilyFont_android_ttcIndex
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontVariationSettings
         * @see #FontFamilyFont_fontWeight
         * @see #FontFamilyFont_ttcIndex
         */
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f04024a, 0x7f040254, 0x7f040255, 0x7f040256, 0x7f040589 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #GradientColorItem_android_color android:color}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColorItem_android_offset android:offset}</code></td><td></td></tr>
         * </table>
         * @see #GradientColorItem_android_color
         * @see #GradientColorItem_android_offset
         */
        public static final int[] GradientColorItem = { 0x010101a5, 0x01010514 };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        /**
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #GradientColor_android_centerColor android:centerColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_centerX android:centerX}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_centerY android:centerY}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_endColor android:endColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_endX android:endX}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_endY android:endY}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_gradientRadius android:gradientRadius}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_startColor android:startColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_startX android:startX}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_startY android:startY}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_tileMode android:tileMode}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_type android:type}</code></td><td></td></tr>
         * </table>
         * @see #GradientColor_android_centerColor
         * @see #GradientColor_android_centerX
         * @see #GradientColor_android_centerY
         * @see #GradientColor_android_endColor
         * @see #GradientColor_android_endX
         * @see #GradientColor_android_endY
         * @see #GradientColor_android_gradientRadius
         * @see #GradientColor_android_startColor
         * @see #GradientColor_android_startX
         * @see #GradientColor_android_startY
         * @see #GradientColor_android_tileMode
         * @see #GradientColor_android_type
         */
        public static final int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {}
    }
}
