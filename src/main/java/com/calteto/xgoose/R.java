package com.calteto.xgoose;

/**
 * Represents the Android resources as constant values in an object
 */
public final class R {
    private R() {
    }

    /**
     * Represents the Android animation resources as constant values in an object
     */
    public static final class anim {
        private anim() {
        }

        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int slide_in = 2130772016;
        public static int slide_out = 2130772017;
    }

    /**
     * Represents the Android animator resources as constant values in an object
     */
    public static final class animator {
        private animator() {
        }

        public static int slide_down = 2130837538;
        public static int slide_up = 2130837539;
    }

    /**
     * Represents the Android attribute resources as constant values in an object
     */
    public static final class attr {
        private attr() {
        }

        public static int sectionHeaderBackTint = 2130904034;
        public static int sectionHeaderBackground = 2130904035;
        public static int sectionHeaderText = 2130904036;
    }

    /**
     * Represents the Android color resources as constant values in an object
     */
    public static final class color {
        private color() {
        }

        public static int background_color = 2131034141;
        public static int black = 2131034146;
        public static int colorGrey = 2131034165;
        public static int colorPlayButton = 2131034166;
        public static int color_dark_accent = 2131034167;
        public static int color_dark_active_indicator = 2131034168;
        public static int color_dark_background = 2131034169;
        public static int color_dark_bottom_navigation = 2131034170;
        public static int color_dark_icon = 2131034171;
        public static int color_dark_mini_player_background = 2131034172;
        public static int color_dark_native_ad_background = 2131034173;
        public static int color_dark_primary = 2131034174;
        public static int color_dark_search_bar = 2131034175;
        public static int color_dark_status_bar = 2131034176;
        public static int color_dark_tab_icon_unselected = 2131034177;
        public static int color_dark_text = 2131034178;
        public static int color_dark_toolbar = 2131034179;
        public static int color_default_tab_indicator_color = 2131034180;
        public static int color_dialog_background_dark_overlay = 2131034181;
        public static int color_dialog_background_light = 2131034182;
        public static int color_dialog_navigation_bar_dark = 2131034183;
        public static int color_dialog_navigation_bar_light = 2131034184;
        public static int color_dialog_status_bar_dark = 2131034185;
        public static int color_dialog_status_bar_light = 2131034186;
        public static int color_light_accent = 2131034187;
        public static int color_light_active_indicator = 2131034188;
        public static int color_light_background = 2131034189;
        public static int color_light_bottom_navigation = 2131034190;
        public static int color_light_icon = 2131034191;
        public static int color_light_mini_player_background = 2131034192;
        public static int color_light_native_ad_background = 2131034193;
        public static int color_light_primary = 2131034194;
        public static int color_light_search_bar = 2131034195;
        public static int color_light_status_bar = 2131034196;
        public static int color_light_text = 2131034197;
        public static int color_white = 2131034198;
        public static int gnt_gray = 2131034265;
        public static int grey = 2131034266;
        public static int grey_dark = 2131034267;
        public static int grey_soft = 2131034268;
        public static int ic_launcher_background = 2131034271;
        public static int navigationActive = 2131034940;
        public static int navigationInactive = 2131034941;
        public static int progressBarColor = 2131034953;
    }

    /**
     * Represents the Android dimension resources as constant values in an object
     */
    public static final class dimen {
        private dimen() {
        }

        public static int bottom_navigation_height = 2131099730;
        public static int btn_overflow_offset = 2131099733;
        public static int button_player_padding = 2131099734;
        public static int corner_radius = 2131099746;
        public static int corner_radius_large = 2131099747;
        public static int corner_radius_medium = 2131099748;
        public static int img_width_home_category = 2131099834;
        public static int img_width_home_featured = 2131099835;
        public static int img_width_home_radio = 2131099836;
        public static int item_no_space = 2131099837;
        public static int item_offset_medium = 2131099838;
        public static int item_offset_small = 2131099839;
        public static int item_space = 2131099840;
        public static int item_space_large = 2131099841;
        public static int lyt_margin_bottom_navigation = 2131099845;
        public static int lyt_margin_bottom_tab_layout = 2131099846;
        public static int main_player_padding = 2131100209;
        public static int margin_medium = 2131100210;
        public static int margin_small = 2131100211;
        public static int mini_player_height = 2131100249;
        public static int no_margin = 2131100645;
        public static int padding_medium = 2131100661;
        public static int padding_small = 2131100662;
        public static int radio_thumbnail_height = 2131100663;
        public static int radio_thumbnail_width = 2131100664;
        public static int row_spacing = 2131100665;
        public static int spacing_large = 2131100666;
        public static int text_sub_title_size = 2131100667;
        public static int text_title_size = 2131100668;
        public static int toolbar_elevation = 2131100669;
    }

    /**
     * Represents the Android drawable resources as constant values in an object
     */
    public static final class drawable {
        private drawable() {
        }

        public static int bg_button_primary = 2131165307;
        public static int bg_circular = 2131165308;
        public static int bg_dialog_dark = 2131165309;
        public static int bg_dialog_default = 2131165310;
        public static int bg_player_cover_glass = 2131165311;
        public static int bg_rounded_corner = 2131165312;
        public static int bg_rounded_corner_dark = 2131165313;
        public static int bg_rounded_dark = 2131165314;
        public static int bg_rounded_default = 2131165315;
        public static int bg_shadow_gradient = 2131165316;
        public static int bg_splash_dark = 2131165317;
        public static int bg_splash_default = 2131165318;
        public static int ic_action_next = 2131165366;
        public static int ic_action_play = 2131165367;
        public static int ic_action_previous = 2131165368;
        public static int ic_action_volume = 2131165369;
        public static int ic_arrow_back = 2131165370;
        public static int ic_arrow_down = 2131165372;
        public static int ic_arrow_next = 2131165373;
        public static int ic_arrow_up = 2131165374;
        public static int ic_artwork = 2131165375;
        public static int ic_clear = 2131165382;
        public static int ic_close = 2131165385;
        public static int ic_collection_nav = 2131165386;
        public static int ic_delete = 2131165387;
        public static int ic_dots = 2131165388;
        public static int ic_history = 2131165389;
        public static int ic_launcher_background = 2131165391;
        public static int ic_menu_favorite = 2131165395;
        public static int ic_menu_favorite_outline = 2131165396;
        public static int ic_menu_settings = 2131165397;
        public static int ic_nav_category = 2131165402;
        public static int ic_nav_category_selected = 2131165403;
        public static int ic_nav_category_unselected = 2131165404;
        public static int ic_nav_explore = 2131165405;
        public static int ic_nav_explore_selected = 2131165406;
        public static int ic_nav_explore_unselected = 2131165407;
        public static int ic_nav_favorite = 2131165408;
        public static int ic_nav_favorite_selected = 2131165409;
        public static int ic_nav_favorite_unselected = 2131165410;
        public static int ic_nav_home = 2131165411;
        public static int ic_nav_home_selected = 2131165412;
        public static int ic_nav_home_unselected = 2131165413;
        public static int ic_nav_social = 2131165414;
        public static int ic_nav_social_selected = 2131165415;
        public static int ic_nav_social_unselected = 2131165416;
        public static int ic_no_favorite = 2131165417;
        public static int ic_no_network = 2131165418;
        public static int ic_no_radio = 2131165419;
        public static int ic_no_search_result = 2131165420;
        public static int ic_noti_close = 2131165421;
        public static int ic_noti_next = 2131165422;
        public static int ic_noti_pause = 2131165423;
        public static int ic_noti_play = 2131165424;
        public static int ic_noti_previous = 2131165425;
        public static int ic_pause_black = 2131165427;
        public static int ic_pause_white = 2131165428;
        public static int ic_play_arrow_white = 2131165429;
        public static int ic_play_black = 2131165430;
        public static int ic_quality_high = 2131165431;
        public static int ic_quality_low = 2131165432;
        public static int ic_radio_notif = 2131165433;
        public static int ic_rate = 2131165434;
        public static int ic_report = 2131165435;
        public static int ic_search = 2131165436;
        public static int ic_share = 2131165438;
        public static int ic_skip_next_black = 2131165439;
        public static int ic_skip_previous_black = 2131165440;
        public static int ic_star_outline = 2131165441;
        public static int ic_star_white = 2131165442;
        public static int ic_stat_onesignal_default = 2131165443;
        public static int ic_thumbnail = 2131165444;
        public static int ic_timer = 2131165445;
        public static int ic_view = 2131165446;
        public static int ic_volume_max = 2131165447;
        public static int ic_volume_min = 2131165448;
        public static int logo_toolbar_dark = 2131165449;
        public static int logo_toolbar_light = 2131165450;
        public static int tv_banner = 2131165619;
        public static int tv_dialog_choice_selector = 2131165620;
    }

    /**
     * Represents the Android font resources as constant values in an object
     */
    public static final class font {
        private font() {
        }

        public static int custom_font = 2131230720;
    }

    /**
     * Represents the Android id resources as constant values in an object
     */
    public static final class id {
        private id() {
        }

        public static int app_bar_view_stub = 2131296346;
        public static int bannerAdView = 2131296354;
        public static int bg_line = 2131296360;
        public static int bg_shadow = 2131296361;
        public static int bg_view = 2131296362;
        public static int bottom_navigation = 2131296365;
        public static int bottom_sheet = 2131296366;
        public static int bt_clear = 2131296376;
        public static int btn_back = 2131296377;
        public static int btn_cancel = 2131296378;
        public static int btn_cancel_timer = 2131296379;
        public static int btn_close = 2131296380;
        public static int btn_disable_ads = 2131296381;
        public static int btn_exit = 2131296382;
        public static int btn_failed_retry = 2131296383;
        public static int btn_favorite = 2131296384;
        public static int btn_home_layout = 2131296385;
        public static int btn_minimize = 2131296386;
        public static int btn_negative = 2131296387;
        public static int btn_ota_updates = 2131296388;
        public static int btn_permission = 2131296389;
        public static int btn_player_background_effect = 2131296390;
        public static int btn_positive = 2131296391;
        public static int btn_privacy_policy = 2131296392;
        public static int btn_redirect = 2131296393;
        public static int btn_report = 2131296394;
        public static int btn_search = 2131296395;
        public static int btn_set_timer = 2131296396;
        public static int btn_startup_action = 2131296397;
        public static int btn_stop_timer = 2131296398;
        public static int btn_stream_loss_action = 2131296399;
        public static int btn_switch_theme = 2131296400;
        public static int buttons = 2131296402;
        public static int card_mini_player = 2131296407;
        public static int card_view = 2131296408;
        public static int coordinator_layout = 2131296438;
        public static int dialog_card_view = 2131296487;
        public static int dialog_card_view_timer = 2131296488;
        public static int drag_handle_view = 2131296505;
        public static int equalizer_view = 2131296521;
        public static int et_search = 2131296522;
        public static int fab_play = 2131296527;
        public static int failed_message = 2131296529;
        public static int failed_retry = 2131296530;
        public static int fragment_container = 2131296545;
        public static int ic_start = 2131296566;
        public static int imgSetText = 2131296574;
        public static int img_album_art_large = 2131296575;
        public static int img_album_art_small = 2131296576;
        public static int img_arrow_category = 2131296577;
        public static int img_arrow_recent = 2131296578;
        public static int img_category = 2131296579;
        public static int img_collapse = 2131296580;
        public static int img_favorite = 2131296581;
        public static int img_icon = 2131296582;
        public static int img_music_background = 2131296583;
        public static int img_music_background_blur = 2131296584;
        public static int img_music_background_light = 2131296585;
        public static int img_next_expand = 2131296586;
        public static int img_notification = 2131296587;
        public static int img_notification_close = 2131296588;
        public static int img_notification_next = 2131296589;
        public static int img_notification_play = 2131296590;
        public static int img_notification_previous = 2131296591;
        public static int img_overflow = 2131296592;
        public static int img_player_next = 2131296593;
        public static int img_player_overflow = 2131296594;
        public static int img_player_play = 2131296595;
        public static int img_player_previous = 2131296596;
        public static int img_previous_expand = 2131296597;
        public static int img_radio = 2131296598;
        public static int img_radio_large = 2131296599;
        public static int img_radio_small = 2131296600;
        public static int img_report = 2131296601;
        public static int img_splash = 2131296602;
        public static int img_timer = 2131296603;
        public static int img_volume = 2131296604;
        public static int img_volume_max = 2131296605;
        public static int img_volume_min = 2131296606;
        public static int layout_music_player = 2131296639;
        public static int load_more = 2131296650;
        public static int lyt_background_blur = 2131296652;
        public static int lyt_banner_ad = 2131296653;
        public static int lyt_button = 2131296654;
        public static int lyt_category = 2131296655;
        public static int lyt_category_info = 2131296656;
        public static int lyt_collapse = 2131296657;
        public static int lyt_collapse_color = 2131296658;
        public static int lyt_content = 2131296659;
        public static int lyt_cover_gesture_target = 2131296660;
        public static int lyt_cover_image = 2131296661;
        public static int lyt_dialog_exit = 2131296662;
        public static int lyt_dialog_timer = 2131296663;
        public static int lyt_drag = 2131296664;
        public static int lyt_expand = 2131296665;
        public static int lyt_failed = 2131296666;
        public static int lyt_featured = 2131296667;
        public static int lyt_most_viewed = 2131296668;
        public static int lyt_no_connection = 2131296669;
        public static int lyt_no_favorite = 2131296670;
        public static int lyt_no_item = 2131296671;
        public static int lyt_panel_dialog = 2131296672;
        public static int lyt_panel_dialog_timer = 2131296673;
        public static int lyt_panel_view = 2131296674;
        public static int lyt_panel_view_timer = 2131296675;
        public static int lyt_parent = 2131296676;
        public static int lyt_play_collapse = 2131296677;
        public static int lyt_player_background_container = 2131296678;
        public static int lyt_player_controls_container = 2131296679;
        public static int lyt_player_expand = 2131296680;
        public static int lyt_quality_selector = 2131296681;
        public static int lyt_random = 2131296682;
        public static int lyt_recent = 2131296683;
        public static int lyt_search_bar = 2131296684;
        public static int lyt_seekbar_timer = 2131296685;
        public static int lyt_song_seek_bar = 2131296686;
        public static int lyt_station_info = 2131296687;
        public static int lyt_suggestion = 2131296688;
        public static int lyt_view_count = 2131296689;
        public static int main_content = 2131296691;
        public static int native_ad_view = 2131296819;
        public static int navigation_category = 2131296826;
        public static int navigation_explore = 2131296827;
        public static int navigation_favorite = 2131296828;
        public static int navigation_home = 2131296830;
        public static int navigation_rxplore = 2131296832;
        public static int navigation_social = 2131296833;
        public static int no_item_message = 2131296839;
        public static int notificationbg = 2131296846;
        public static int open_in_browser = 2131296850;
        public static int ota_btn_back = 2131296856;
        public static int ota_content = 2131296857;
        public static int ota_exit_dialog = 2131296858;
        public static int ota_progress = 2131296859;
        public static int ota_root = 2131296860;
        public static int ota_toolbar = 2131296861;
        public static int ota_toolbar_title = 2131296862;
        public static int ota_webview = 2131296863;
        public static int parent_view = 2131296873;
        public static int progressBar = 2131296884;
        public static int progress_bar = 2131296885;
        public static int progress_bar_collapse = 2131296886;
        public static int promo_btn_back = 2131296889;
        public static int promo_toolbar = 2131296890;
        public static int promo_toolbar_title = 2131296891;
        public static int promo_webview = 2131296892;
        public static int recyclerSuggestion = 2131296896;
        public static int recyclerView = 2131296897;
        public static int recyclerViewCategory = 2131296898;
        public static int recyclerViewFeatured = 2131296899;
        public static int recyclerViewMostViewed = 2131296900;
        public static int recyclerViewRandom = 2131296901;
        public static int recyclerViewRecent = 2131296902;
        public static int seek_bar_song = 2131296948;
        public static int seek_bar_timer = 2131296949;
        public static int seek_bar_volume = 2131296950;
        public static int settings = 2131296954;
        public static int settings_scroll = 2131296955;
        public static int sheet_category_name = 2131296958;
        public static int sheet_radio_image = 2131296959;
        public static int sheet_radio_name = 2131296960;
        public static int sliding_layout = 2131296969;
        public static int status_bar_album_art = 2131296993;
        public static int status_bar_artist_name = 2131296994;
        public static int status_bar_collapse = 2131296995;
        public static int status_bar_next = 2131296997;
        public static int status_bar_play = 2131296998;
        public static int status_bar_prev = 2131296999;
        public static int status_bar_track_name = 2131297000;
        public static int swipeRefreshLayout = 2131297006;
        public static int swipe_refresh_layout = 2131297007;
        public static int tab_appbar_layout = 2131297009;
        public static int tab_layout = 2131297010;
        public static int textarea = 2131297034;
        public static int title = 2131297043;
        public static int toolbar = 2131297047;
        public static int toolbar_logo = 2131297048;
        public static int toolbar_title = 2131297051;
        public static int tv_dialog_actions = 2131297063;
        public static int tv_dialog_cancel = 2131297064;
        public static int tv_dialog_content = 2131297065;
        public static int tv_dialog_message = 2131297066;
        public static int tv_dialog_negative = 2131297067;
        public static int tv_dialog_positive = 2131297068;
        public static int tv_dialog_root = 2131297069;
        public static int tv_dialog_title = 2131297070;
        public static int txt_app_version = 2131297071;
        public static int txt_category = 2131297072;
        public static int txt_category_name = 2131297073;
        public static int txt_clear_history = 2131297074;
        public static int txt_favorite = 2131297075;
        public static int txt_home_layout = 2131297076;
        public static int txt_metadata = 2131297077;
        public static int txt_metadata_expand = 2131297078;
        public static int txt_minutes = 2131297079;
        public static int txt_name = 2131297080;
        public static int txt_notification_category = 2131297081;
        public static int txt_notification_name = 2131297082;
        public static int txt_player_background_effect = 2131297083;
        public static int txt_quality_name = 2131297084;
        public static int txt_radio = 2131297085;
        public static int txt_radio_count = 2131297086;
        public static int txt_radio_name = 2131297087;
        public static int txt_radio_name_expand = 2131297088;
        public static int txt_report = 2131297089;
        public static int txt_song_duration = 2131297090;
        public static int txt_startup_action = 2131297091;
        public static int txt_stream_loss_action = 2131297092;
        public static int txt_theme_mode = 2131297093;
        public static int txt_time = 2131297094;
        public static int txt_timer = 2131297095;
        public static int txt_timer_header = 2131297096;
        public static int txt_timer_player = 2131297097;
        public static int txt_total_duration = 2131297098;
        public static int txt_view_count = 2131297099;
        public static int view_all_categories = 2131297109;
        public static int view_all_radios = 2131297110;
        public static int view_bottom_space = 2131297111;
        public static int view_pager = 2131297113;
        public static int view_pager_rtl = 2131297114;
        public static int webView = 2131297122;
    }

    /**
     * Represents the Android layout resources as constant values in an object
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_main_navigation = 2131492893;
        public static int activity_main_tab_layout = 2131492894;
        public static int activity_ota = 2131492895;
        public static int activity_promo_code = 2131492896;
        public static int activity_redirect = 2131492897;
        public static int activity_splash = 2131492898;
        public static int activity_webview = 2131492899;
        public static int dialog_about = 2131492934;
        public static int dialog_custom = 2131492935;
        public static int dialog_exit = 2131492936;
        public static int dialog_tv_panel = 2131492937;
        public static int fragment_category = 2131492938;
        public static int fragment_category_detail = 2131492939;
        public static int fragment_favorite = 2131492940;
        public static int fragment_home = 2131492941;
        public static int fragment_radio = 2131492942;
        public static int fragment_search = 2131492943;
        public static int fragment_settings = 2131492944;
        public static int fragment_social = 2131492945;
        public static int include_app_bar = 2131492948;
        public static int include_app_bar_legacy = 2131492949;
        public static int include_bottom_sheet = 2131492950;
        public static int include_empty_search = 2131492951;
        public static int include_failed = 2131492952;
        public static int include_home = 2131492953;
        public static int include_no_favorite = 2131492954;
        public static int include_no_item = 2131492955;
        public static int include_no_network = 2131492956;
        public static int include_player_collapse = 2131492957;
        public static int include_player_expand = 2131492958;
        public static int item_category = 2131492959;
        public static int item_category_list = 2131492960;
        public static int item_home_category = 2131492961;
        public static int item_home_featured = 2131492962;
        public static int item_home_radio = 2131492963;
        public static int item_load_more = 2131492964;
        public static int item_native_ad = 2131492965;
        public static int item_radio = 2131492966;
        public static int item_social = 2131492967;
        public static int item_social_grid = 2131492968;
        public static int item_suggestion = 2131492969;
        public static int lyt_dialog_select_time = 2131492970;
        public static int lyt_dialog_time = 2131492971;
        public static int lyt_music_player = 2131492972;
        public static int lyt_notification_large = 2131492973;
        public static int lyt_notification_small = 2131492974;
        public static int lyt_volume = 2131492975;
        public static int toolbar = 2131493066;
    }

    /**
     * Represents the Android menu resources as constant values in an object
     */
    public static final class menu {
        private menu() {
        }

        public static int menu_main = 2131623936;
        public static int menu_main_light = 2131623937;
        public static int menu_navigation = 2131623938;
        public static int menu_navigation_simple = 2131623939;
        public static int menu_webview = 2131623940;
    }

    /**
     * Represents the Android mipmap resources as constant values in an object
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    /**
     * Represents the Android string resources as constant values in an object
     */
    public static final class string {
        private string() {
        }

        public static int app_copyright = 2131886108;
        public static int app_name = 2131886109;
        public static int btn_allow_permissions = 2131886117;
        public static int btn_later = 2131886118;
        public static int btn_retry = 2131886119;
        public static int cancel = 2131886127;
        public static int clearing_empty = 2131886132;
        public static int clearing_process = 2131886133;
        public static int clearing_success = 2131886134;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886135;
        public static int dialog_option_cancel = 2131886270;
        public static int dialog_option_minimize = 2131886271;
        public static int dialog_option_quit = 2131886272;
        public static int dialog_title_theme = 2131886273;
        public static int error_loading_radio = 2131886276;
        public static int failed_text = 2131886280;
        public static int failed_title_text = 2131886281;
        public static int favorite_add = 2131886285;
        public static int favorite_added = 2131886286;
        public static int favorite_remove = 2131886287;
        public static int favorite_removed = 2131886288;
        public static int fcm_notification_topic = 2131886290;
        public static int gcm_defaultSenderId = 2131886291;
        public static int google_api_key = 2131886292;
        public static int google_app_id = 2131886293;
        public static int google_crash_reporting_api_key = 2131886294;
        public static int google_storage_bucket = 2131886295;
        public static int img_content_description = 2131886298;
        public static int internet_not_connected = 2131886299;
        public static int menu_report = 2131886342;
        public static int menu_search = 2131886343;
        public static int menu_settings = 2131886344;
        public static int menu_station_options = 2131886345;
        public static int message = 2131886346;
        public static int min = 2131886347;
        public static int msg_about_version = 2131886384;
        public static int msg_cache_cleared = 2131886385;
        public static int msg_cancel_update = 2131886386;
        public static int msg_clear_cache = 2131886387;
        public static int msg_dialog_clear_search_history = 2131886388;
        public static int msg_failed_update = 2131886389;
        public static int msg_loading = 2131886390;
        public static int msg_oops = 2131886391;
        public static int msg_please_wait = 2131886392;
        public static int msg_search_input = 2131886393;
        public static int msg_success_update = 2131886394;
        public static int no_data_found = 2131886457;
        public static int no_favorite_found = 2131886458;
        public static int no_search_found = 2131886459;
        public static int no_social_found = 2131886460;
        public static int onesignal_app_id = 2131886463;
        public static int open_in_browser = 2131886464;
        public static int option_cancel = 2131886465;
        public static int option_ok = 2131886466;
        public static int option_yes = 2131886467;
        public static int permission_message = 2131886473;
        public static int permission_title = 2131886477;
        public static int player_cover_gesture_description = 2131886478;
        public static int project_id = 2131886479;
        public static int quality_high = 2131886480;
        public static int quality_low = 2131886481;
        public static int quality_selected_data_saving = 2131886482;
        public static int quality_selected_high = 2131886483;
        public static int radio_reconnecting = 2131886484;
        public static int redirect_button = 2131886485;
        public static int redirect_error = 2131886486;
        public static int redirect_message = 2131886487;
        public static int redirect_title = 2131886488;
        public static int report_email = 2131886489;
        public static int search_hint = 2131886490;
        public static int set = 2131886495;
        public static int share = 2131886496;
        public static int share_content = 2131886497;
        public static int share_radio_text = 2131886498;
        public static int sleep_time = 2131886501;
        public static int startup_action_favorites = 2131886502;
        public static int startup_action_favorites_short = 2131886503;
        public static int startup_action_home = 2131886504;
        public static int startup_action_home_short = 2131886505;
        public static int startup_action_last_station = 2131886506;
        public static int startup_action_last_station_short = 2131886507;
        public static int station = 2131886508;
        public static int stop = 2131886510;
        public static int stream_quality = 2131886511;
        public static int sub_about_app_version = 2131886512;
        public static int sub_setting_clear_cache_end = 2131886513;
        public static int sub_setting_clear_cache_start = 2131886514;
        public static int sub_title_setting_notification = 2131886515;
        public static int sub_title_setting_theme = 2131886516;
        public static int theme_dark = 2131886517;
        public static int theme_light = 2131886518;
        public static int theme_mode_dark = 2131886519;
        public static int theme_mode_light = 2131886520;
        public static int theme_mode_system = 2131886521;
        public static int theme_primary = 2131886522;
        public static int title_about_privacy = 2131886523;
        public static int title_additional_permission = 2131886524;
        public static int title_dialog_clear_clear_cache = 2131886525;
        public static int title_dialog_clear_search_history = 2131886526;
        public static int title_nav_category = 2131886527;
        public static int title_nav_collection = 2131886528;
        public static int title_nav_explore = 2131886529;
        public static int title_nav_favorite = 2131886530;
        public static int title_nav_home = 2131886531;
        public static int title_nav_social = 2131886532;
        public static int title_setting_about = 2131886533;
        public static int title_setting_clear_cache = 2131886534;
        public static int title_setting_clear_search_history = 2131886535;
        public static int title_setting_more_apps = 2131886536;
        public static int title_setting_notification = 2131886537;
        public static int title_setting_privacy = 2131886538;
        public static int title_setting_rate = 2131886539;
        public static int title_setting_startup_action = 2131886540;
        public static int title_setting_theme = 2131886541;
        public static int title_setting_updates = 2131886542;
        public static int title_settings = 2131886543;
        public static int txt_clear_search_history = 2131886544;
        public static int txt_home_category = 2131886545;
        public static int txt_home_featured_radios = 2131886546;
        public static int txt_home_most_viewed = 2131886547;
        public static int txt_home_random = 2131886548;
        public static int txt_home_recent = 2131886549;
        public static int txt_views = 2131886550;
    }

    /**
     * Represents the Android style resources as constant values in an object
     */
    public static final class style {
        private style() {
        }

        public static int ActionBarStyle = 2131951616;
        public static int AlertDialogTheme = 2131951619;
        public static int AppDarkTheme = 2131951627;
        public static int AppLegacyTheme = 2131951628;
        public static int AppLightTheme = 2131951629;
        public static int AppSectionHeaderBack = 2131951630;
        public static int AppSectionHeaderTitle = 2131951631;
        public static int AppSectionToolbar = 2131951632;
        public static int AppTheme_AppBarOverlay = 2131951633;
        public static int BaseDarkTheme = 2131951907;
        public static int BaseLegacyTheme = 2131951908;
        public static int BaseLightTheme = 2131951909;
        public static int BottomNavigationView_Dark_ActiveIndicator = 2131951910;
        public static int BottomNavigationView_Light_ActiveIndicator = 2131951911;
        public static int BottomNavigationView_TextAppearance_Active = 2131951912;
        public static int Material3AlertDialogDark = 2131951923;
        public static int Material3AlertDialogDefault = 2131951924;
        public static int MaterialButtonStyle = 2131951945;
        public static int MaterialButtonStyleBorderless = 2131951946;
        public static int MaterialButtonStyleRounded = 2131951947;
        public static int MyBottomNavigationView = 2131951966;
        public static int MyBottomNavigationView_Dark = 2131951967;
        public static int MyBottomNavigationView_Light = 2131951968;
        public static int MyBottomNavigationView_TextAppearanceActive = 2131951969;
        public static int MyBottomNavigationView_TextAppearanceInactive = 2131951970;
        public static int MySeekBar = 2131951971;
        public static int NegativeButtonStyle = 2131951972;
        public static int NeutralButtonStyle = 2131951973;
        public static int PositiveButtonStyle = 2131951988;
        public static int ProgressBarStyle = 2131951989;
        public static int ShapeAppearance_Image_Circular = 2131952007;
        public static int ShapeAppearance_Image_Rounded = 2131952008;
        public static int ShapeAppearance_Image_Rounded2 = 2131952009;
        public static int SheetDialogDark = 2131952069;
        public static int SheetDialogDarkRtl = 2131952070;
        public static int SheetDialogLight = 2131952071;
        public static int SheetDialogLightRtl = 2131952072;
        public static int SplashTheme = 2131952073;
        public static int TextAppearance_App_Global = 2131952074;
        public static int TextAppearance_MaterialComponents_Body1 = 2131952181;
        public static int TextAppearance_MaterialComponents_Body2 = 2131952182;
        public static int ToolbarFontStyle = 2131952414;
        public static int Widget_App_Button = 2131952415;
        public static int Widget_App_Button_Dark = 2131952416;
        public static int Widget_App_Switch = 2131952417;
        public static int Widget_App_TabLayout = 2131952418;
    }

    /**
     * Represents the Android xml resources as constant values in an object
     */
    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2132082691;
    }
}
