package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 2130903085;
        public static int font = 2130903196;
        public static int fontProviderAuthority = 2130903198;
        public static int fontProviderCerts = 2130903199;
        public static int fontProviderFetchStrategy = 2130903201;
        public static int fontProviderFetchTimeout = 2130903202;
        public static int fontProviderPackage = 2130903203;
        public static int fontProviderQuery = 2130903204;
        public static int fontStyle = 2130903206;
        public static int fontVariationSettings = 2130903207;
        public static int fontWeight = 2130903208;
        public static int ttcIndex = 2130903405;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034181;
        public static int notification_icon_bg_color = 2131034182;
        public static int ripple_material_light = 2131034193;
        public static int secondary_text_default_material_light = 2131034195;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099728;
        public static int compat_button_inset_vertical_material = 2131099729;
        public static int compat_button_padding_horizontal_material = 2131099730;
        public static int compat_button_padding_vertical_material = 2131099731;
        public static int compat_control_corner_material = 2131099732;
        public static int compat_notification_large_icon_max_height = 2131099733;
        public static int compat_notification_large_icon_max_width = 2131099734;
        public static int notification_action_icon_size = 2131099750;
        public static int notification_action_text_size = 2131099751;
        public static int notification_big_circle_margin = 2131099752;
        public static int notification_content_margin_start = 2131099753;
        public static int notification_large_icon_height = 2131099754;
        public static int notification_large_icon_width = 2131099755;
        public static int notification_main_column_padding_top = 2131099756;
        public static int notification_media_narrow_margin = 2131099757;
        public static int notification_right_icon_size = 2131099758;
        public static int notification_right_side_padding_top = 2131099759;
        public static int notification_small_icon_background_padding = 2131099760;
        public static int notification_small_icon_size_as_large = 2131099761;
        public static int notification_subtext_size = 2131099762;
        public static int notification_top_pad = 2131099763;
        public static int notification_top_pad_large_text = 2131099764;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131165286;
        public static int notification_bg = 2131165287;
        public static int notification_bg_low = 2131165288;
        public static int notification_bg_low_normal = 2131165289;
        public static int notification_bg_low_pressed = 2131165290;
        public static int notification_bg_normal = 2131165291;
        public static int notification_bg_normal_pressed = 2131165292;
        public static int notification_icon_background = 2131165293;
        public static int notification_template_icon_bg = 2131165295;
        public static int notification_template_icon_low_bg = 2131165296;
        public static int notification_tile_bg = 2131165297;
        public static int notify_panel_notification_icon_bg = 2131165298;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 2131230766;
        public static int action_divider = 2131230768;
        public static int action_image = 2131230769;
        public static int action_text = 2131230775;
        public static int actions = 2131230776;
        public static int async = 2131230786;
        public static int blocking = 2131230788;
        public static int chronometer = 2131230802;
        public static int forever = 2131230822;
        public static int icon = 2131230830;
        public static int icon_group = 2131230832;
        public static int info = 2131230835;
        public static int italic = 2131230836;
        public static int line1 = 2131230839;
        public static int line3 = 2131230840;
        public static int normal = 2131230850;
        public static int notification_background = 2131230851;
        public static int notification_main_column = 2131230852;
        public static int notification_main_column_container = 2131230853;
        public static int right_icon = 2131230867;
        public static int right_side = 2131230868;
        public static int tag_transition_group = 2131230916;
        public static int tag_unhandled_key_event_manager = 2131230917;
        public static int tag_unhandled_key_listeners = 2131230918;
        public static int text = 2131230920;
        public static int text2 = 2131230921;
        public static int time = 2131230924;
        public static int title = 2131230925;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296262;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 2131427363;
        public static int notification_action_tombstone = 2131427364;
        public static int notification_template_custom_big = 2131427365;
        public static int notification_template_icon_group = 2131427366;
        public static int notification_template_part_chronometer = 2131427367;
        public static int notification_template_part_time = 2131427368;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131558459;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131624206;
        public static int TextAppearance_Compat_Notification_Info = 2131624207;
        public static int TextAppearance_Compat_Notification_Line2 = 2131624208;
        public static int TextAppearance_Compat_Notification_Time = 2131624209;
        public static int TextAppearance_Compat_Notification_Title = 2131624210;
        public static int Widget_Compat_NotificationActionContainer = 2131624317;
        public static int Widget_Compat_NotificationActionText = 2131624318;

        private style() {}
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {
            16843173, 16843551, 16844359, 2130903085, 2130903230
        };
        /**
         * <p>This symbol is the offset where the {@link #ColorStateListItem_android_color}
         * attribute's value can be found in the {@link #ColorStateListItem} array.
         *
         * @attr name android:color
         */
        public static int ColorStateListItem_android_color = 0;

        /**
         * <p>This symbol is the offset where the {@link #ColorStateListItem_android_alpha}
         * attribute's value can be found in the {@link #ColorStateListItem} array.
         *
         * @attr name android:alpha
         */
        public static int ColorStateListItem_android_alpha = 1;

        /**
         * <p>This symbol is the offset where the {@link #ColorStateListItem_android_lStar}
         * attribute's value can be found in the {@link #ColorStateListItem} array.
         *
         * @attr name android:lStar
         */
        public static int ColorStateListItem_android_lStar = 2;

        /**
         * <p>This symbol is the offset where the {@link
         * #ColorStateListItem_alpha} attribute's value can be found in the
         * {@link #ColorStateListItem} array.
         *
         * @attr name androidx.viewpager:alpha
         */
        public static int ColorStateListItem_alpha = 3;

        /**
         * <p>This symbol is the offset where the {@link
         * #ColorStateListItem_lStar} attribute's value can be found in the
         * {@link #ColorStateListItem} array.
         *
         * @attr name androidx.viewpager:lStar
         */
        public static int ColorStateListItem_lStar = 4;

        /**
         * Attributes that can be used with a FontFamily.
         * <p>Includes the following declarations:</p>
         * <ul>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderAuthority androidx.viewpager:fontProviderAuthority}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderCerts androidx.viewpager:fontProviderCerts}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderFallbackQuery androidx.viewpager:fontProviderFallbackQuery}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderFetchStrategy androidx.viewpager:fontProviderFetchStrategy}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderFetchTimeout androidx.viewpager:fontProviderFetchTimeout}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderPackage androidx.viewpager:fontProviderPackage}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderQuery androidx.viewpager:fontProviderQuery}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamily_fontProviderSystemFontFamily androidx.viewpager:fontProviderSystemFontFamily}</li>
         * </ul>
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFallbackQuery
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         * @see #FontFamily_fontProviderSystemFontFamily
         */
        public static int[] FontFamily = {
            2130903198, 2130903199, 2130903200, 2130903201,
            2130903202, 2130903203, 2130903204, 2130903205
        };
        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderAuthority} attribute's value can be found in
         * the {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderAuthority
         */
        public static int FontFamily_fontProviderAuthority = 0;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderCerts} attribute's value can be found in the
         * {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderCerts
         */
        public static int FontFamily_fontProviderCerts = 1;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderFallbackQuery} attribute's value can be found
         * in the {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderFallbackQuery
         */
        public static int FontFamily_fontProviderFallbackQuery = 2;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderFetchStrategy} attribute's value can be found
         * in the {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderFetchStrategy
         */
        public static int FontFamily_fontProviderFetchStrategy = 3;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderFetchTimeout} attribute's value can be found
         * in the {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderFetchTimeout
         */
        public static int FontFamily_fontProviderFetchTimeout = 4;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderPackage} attribute's value can be found in
         * the {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderPackage
         */
        public static int FontFamily_fontProviderPackage = 5;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderQuery} attribute's value can be found in the
         * {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderQuery
         */
        public static int FontFamily_fontProviderQuery = 6;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamily_fontProviderSystemFontFamily} attribute's value can be
         * found in the {@link #FontFamily} array.
         *
         * @attr name androidx.viewpager:fontProviderSystemFontFamily
         */
        public static int FontFamily_fontProviderSystemFontFamily = 7;

        /**
         * Attributes that can be used with a FontFamilyFont.
         * <p>Includes the following declarations:</p>
         * <ul>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_android_font android:font}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_android_fontStyle android:fontStyle}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_android_fontVariationSettings android:fontVariationSettings}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_android_fontWeight android:fontWeight}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_android_ttcIndex android:ttcIndex}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_font androidx.viewpager:font}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_fontStyle androidx.viewpager:fontStyle}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_fontVariationSettings androidx.viewpager:fontVariationSettings}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_fontWeight androidx.viewpager:fontWeight}</li>
         *   <li>{@link androidx.viewpager.R.styleable#FontFamilyFont_ttcIndex androidx.viewpager:ttcIndex}</li>
         * </ul>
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
        public static int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130903196, 2130903206, 2130903207,
            2130903208, 2130903405
        };
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#font} attribute's value can be found in the {@link
         * #FontFamilyFont} array.
         *
         * @attr name android:font
         */
        public static int FontFamilyFont_android_font = 0;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#fontWeight} attribute's value can be found in the
         * {@link #FontFamilyFont} array.
         *
         * @attr name android:fontWeight
         */
        public static int FontFamilyFont_android_fontWeight = 1;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#fontStyle} attribute's value can be found in the
         * {@link #FontFamilyFont} array.
         *
         * @attr name android:fontStyle
         */
        public static int FontFamilyFont_android_fontStyle = 2;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#ttcIndex} attribute's value can be found in the
         * {@link #FontFamilyFont} array.
         *
         * @attr name android:ttcIndex
         */
        public static int FontFamilyFont_android_ttcIndex = 3;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#fontVariationSettings} attribute's value can be found
         * in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontVariationSettings
         */
        public static int FontFamilyFont_android_fontVariationSettings = 4;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamilyFont_font} attribute's value can be found in the {@link
         * #FontFamilyFont} array.
         *
         * @attr name androidx.viewpager:font
         */
        public static int FontFamilyFont_font = 5;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamilyFont_fontStyle} attribute's value can be found in the
         * {@link #FontFamilyFont} array.
         *
         * @attr name androidx.viewpager:fontStyle
         */
        public static int FontFamilyFont_fontStyle = 6;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamilyFont_fontVariationSettings} attribute's value can be
         * found in the {@link #FontFamilyFont} array.
         *
         * @attr name androidx.viewpager:fontVariationSettings
         */
        public static int FontFamilyFont_fontVariationSettings = 7;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamilyFont_fontWeight} attribute's value can be found in the
         * {@link #FontFamilyFont} array.
         *
         * @attr name androidx.viewpager:fontWeight
         */
        public static int FontFamilyFont_fontWeight = 8;

        /**
         * <p>This symbol is the offset where the {@link
         * #FontFamilyFont_ttcIndex} attribute's value can be found in the
         * {@link #FontFamilyFont} array.
         *
         * @attr name androidx.viewpager:ttcIndex
         */
        public static int FontFamilyFont_ttcIndex = 9;

        /**
         * Attributes that can be used with a GradientColor.
         * <p>Includes the following declarations:</p>
         * <ul>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_centerColor android:centerColor}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_centerX android:centerX}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_centerY android:centerY}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_endColor android:endColor}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_endX android:endX}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_endY android:endY}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_gradientRadius android:gradientRadius}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_startColor android:startColor}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_startX android:startX}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_startY android:startY}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_tileMode android:tileMode}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColor_android_type android:type}</li>
         * </ul>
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
        public static int[] GradientColor = {
            16843165, 16843166, 16843169, 16843170,
            16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
        };
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#centerColor} attribute's value can be found in the
         * {@link #GradientColor} array.
         *
         * @attr name android:centerColor
         */
        public static int GradientColor_android_centerColor = 7;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#centerX} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:centerX
         */
        public static int GradientColor_android_centerX = 3;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#centerY} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:centerY
         */
        public static int GradientColor_android_centerY = 4;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#endColor} attribute's value can be found in the
         * {@link #GradientColor} array.
         *
         * @attr name android:endColor
         */
        public static int GradientColor_android_endColor = 1;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#endX} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:endX
         */
        public static int GradientColor_android_endX = 10;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#endY} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:endY
         */
        public static int GradientColor_android_endY = 11;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#gradientRadius} attribute's value can be found in the
         * {@link #GradientColor} array.
         *
         * @attr name android:gradientRadius
         */
        public static int GradientColor_android_gradientRadius = 5;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#startColor} attribute's value can be found in the
         * {@link #GradientColor} array.
         *
         * @attr name android:startColor
         */
        public static int GradientColor_android_startColor = 0;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#startX} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:startX
         */
        public static int GradientColor_android_startX = 8;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#startY} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:startY
         */
        public static int GradientColor_android_startY = 9;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#tileMode} attribute's value can be found in the
         * {@link #GradientColor} array.
         *
         * @attr name android:tileMode
         */
        public static int GradientColor_android_tileMode = 6;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#type} attribute's value can be found in the {@link
         * #GradientColor} array.
         *
         * @attr name android:type
         */
        public static int GradientColor_android_type = 2;

        /**
         * Attributes that can be used with a GradientColorItem.
         * <p>Includes the following declarations:</p>
         * <ul>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColorItem_android_color android:color}</li>
         *   <li>{@link androidx.viewpager.R.styleable#GradientColorItem_android_offset android:offset}</li>
         * </ul>
         * @see #GradientColorItem_android_color
         * @see #GradientColorItem_android_offset
         */
        public static int[] GradientColorItem = {
            16843173, 16844052
        };
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#color} attribute's value can be found in the {@link
         * #GradientColorItem} array.
         *
         * @attr name android:color
         */
        public static int GradientColorItem_android_color = 0;

        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#offset} attribute's value can be found in the {@link
         * #GradientColorItem} array.
         *
         * @attr name android:offset
         */
        public static int GradientColorItem_android_offset = 1;

        private styleable() {}
    }
}
