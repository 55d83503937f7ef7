package com.lorviro.player;

public final class R {

    private R() {

    }

    public static final class anim {
        public static int enter_from_bottom = 2130771996;
        public static int enter_from_top = 2130771997;
        public static int exit_from_bottom = 2130771998;
        public static int exit_from_top = 2130771999;
        public static int fade_in = 2130772000;
        public static int fade_out = 2130772001;
        public static int slide_in_bottom = 2130772020;
        public static int slide_in_center = 2130772021;
        public static int slide_in_right = 2130772023;
        public static int slide_out_bottom = 2130772026;
        public static int slide_out_center = 2130772027;
        public static int slide_out_right = 2130772029;

        private anim() {
        }
    }

    public static final class array {
        public static int pref_entries_pixel_format = 2130903040;
        public static int pref_entries_player = 2130903041;
        public static int pref_entry_summaries_pixel_format = 2130903042;
        public static int pref_entry_summaries_player = 2130903043;
        public static int pref_entry_values_pixel_format = 2130903044;
        public static int pref_entry_values_player = 2130903045;

        private array() {
        }
    }

    public static final class attr {
        public static int video_bottom_view_layout_id = 2130969809;
        public static int video_centre_view_layout_id = 2130969810;
        public static int video_top_view_layout_id = 2130969811;
        public static int video_view_layout_id = 2130969812;

        private attr() {
        }
    }

    public static final class color {
        public static int bg_progress_1 = 2131099681;
        public static int black_40 = 2131099682;
        public static int brand = 2131099683;
        public static int player_item_selected_theme = 2131100539;
        public static int trim_aspect_ratio_color = 2131100562;
        public static int trim_background_gray = 2131100563;
        public static int trim_player_item_selected_theme = 2131100564;
        public static int trim_player_popup_bg = 2131100565;
        public static int trim_player_progress_bg = 2131100566;
        public static int trim_player_text_white = 2131100567;
        public static int trim_speed_color = 2131100568;
        public static int trim_theme_color = 2131100569;
        public static int white = 2131100570;
        public static int white_secondary = 2131100571;

        private color() {
        }
    }

    public static final class dimen {
        public static int normal_bar_height = 2131165966;
        public static int normal_margin = 2131165967;
        public static int normal_text_size = 2131165968;
        public static int seek_bar_image_h = 2131165984;
        public static int seek_bar_image_w = 2131165985;
        public static int small_text_size = 2131165986;
        public static int speed_size = 2131165987;
        public static int video_progress_dialog_margin_top = 2131165996;
        public static int video_volume_dialog_margin_left = 2131165997;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int player_back_normal = 2131230972;
        public static int player_back_pressed = 2131230973;
        public static int player_bar_bg = 2131230974;
        public static int player_bottom_progress = 2131230975;
        public static int player_bottom_seek_poster = 2131230976;
        public static int player_bottom_seek_progress = 2131230977;
        public static int player_brightness_6_white = 2131230978;
        public static int player_center_bg = 2131230979;
        public static int player_click_back_selector = 2131230980;
        public static int player_click_pause_selector = 2131230981;
        public static int player_click_play_selector = 2131230982;
        public static int player_click_replay_selector = 2131230983;
        public static int player_loading_bg = 2131230984;
        public static int player_loading_rotate = 2131230985;
        public static int player_next = 2131230986;
        public static int player_pause_normal = 2131230987;
        public static int player_pause_pressed = 2131230988;
        public static int player_play_normal = 2131230989;
        public static int player_play_pressed = 2131230990;
        public static int player_prev = 2131230991;
        public static int player_restart_normal = 2131230992;
        public static int player_restart_pressed = 2131230993;
        public static int player_seek_poster_normal = 2131230994;
        public static int player_seek_poster_pressed = 2131230995;
        public static int player_track_text = 2131230996;
        public static int player_track_text_normal = 2131230997;
        public static int player_track_text_pressed = 2131230998;
        public static int player_track_text_selected = 2131230999;
        public static int player_volume_up_white = 2131231000;
        public static int trim_close = 2131231007;
        public static int trim_player_forward = 2131231008;
        public static int trim_player_fullscreen = 2131231009;
        public static int trim_player_fullscreen_exit = 2131231010;
        public static int trim_player_lock = 2131231011;
        public static int trim_player_maximize = 2131231012;
        public static int trim_player_minimize = 2131231013;
        public static int trim_player_retreat = 2131231014;
        public static int trim_player_unlock = 2131231015;
        public static int trim_player_unvolume = 2131231016;
        public static int trim_player_volume = 2131231017;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_video_brightness = 2131361879;
        public static int app_video_brightness_box = 2131361880;
        public static int app_video_brightness_icon = 2131361881;
        public static int app_video_center_box = 2131361882;
        public static int app_video_fastForward = 2131361883;
        public static int app_video_fastForward_all = 2131361884;
        public static int app_video_fastForward_box = 2131361885;
        public static int app_video_fastForward_target = 2131361886;
        public static int app_video_volume = 2131361887;
        public static int app_video_volume_box = 2131361888;
        public static int app_video_volume_icon = 2131361889;
        public static int ijk_video_view = 2131362025;
        public static int ivFrameHolder = 2131362034;
        public static int iv_back = 2131362035;
        public static int iv_lock = 2131362037;
        public static int iv_minimize = 2131362038;
        public static int iv_next = 2131362039;
        public static int iv_play_pause = 2131362040;
        public static int iv_prev = 2131362041;
        public static int iv_toggle_expandable = 2131362042;
        public static int iv_video_brightness = 2131362043;
        public static int iv_video_volume = 2131362044;
        public static int iv_volume = 2131362045;
        public static int ll_vide_centre = 2131362063;
        public static int ll_video_brightness = 2131362064;
        public static int ll_video_fastForward = 2131362065;
        public static int ll_video_volume = 2131362066;
        public static int operation_bg = 2131362164;
        public static int overlay_bg_view = 2131362167;
        public static int recycler_view_custom = 2131362191;
        public static int rl_back = 2131362200;
        public static int rl_toggle_expandable = 2131362201;
        public static int seek_bar = 2131362225;
        public static int subtitle_overlay_view = 2131362264;
        public static int trim_video_root = 2131362318;
        public static int tv_0_5 = 2131362329;
        public static int tv_0_75 = 2131362330;
        public static int tv_1 = 2131362331;
        public static int tv_1_25 = 2131362332;
        public static int tv_1_5 = 2131362333;
        public static int tv_2 = 2131362334;
        public static int tv_aspect_ratio = 2131362335;
        public static int tv_current_time = 2131362336;
        public static int tv_name = 2131362338;
        public static int tv_select_audio = 2131362339;
        public static int tv_select_subtitle = 2131362340;
        public static int tv_speed = 2131362342;
        public static int tv_title = 2131362343;
        public static int tv_total_time = 2131362344;
        public static int tv_video_brightness = 2131362345;
        public static int tv_video_fastForward = 2131362346;
        public static int tv_video_fastForward_all = 2131362347;
        public static int tv_video_fastForward_target = 2131362348;
        public static int tv_video_volume = 2131362349;

        private id() {
        }
    }

    public static final class layout {
        public static int item_track = 2131558457;
        public static int player_touch_gestures = 2131558525;
        public static int speed_popup = 2131558529;
        public static int tirm_track_popup = 2131558531;
        public static int trim_video_bottom_view = 2131558532;
        public static int trim_video_centre_view = 2131558533;
        public static int trim_video_top_view = 2131558534;
        public static int trim_view_video = 2131558535;
        public static int video_volume_bright = 2131558536;

        private layout() {
        }
    }

    public static final class string {
        public static int N_A = 2131951616;
        public static int TrackType_audio = 2131951617;
        public static int TrackType_metadata = 2131951618;
        public static int TrackType_subtitle = 2131951619;
        public static int TrackType_timedtext = 2131951620;
        public static int TrackType_unknown = 2131951621;
        public static int TrackType_video = 2131951622;
        public static int VideoView_ar_16_9_fit_parent = 2131951623;
        public static int VideoView_ar_21_9_fit_parent = 2131951624;
        public static int VideoView_ar_4_3_fit_parent = 2131951625;
        public static int VideoView_ar_aspect_fill_parent = 2131951626;
        public static int VideoView_ar_aspect_fit_parent = 2131951627;
        public static int VideoView_ar_aspect_wrap_content = 2131951628;
        public static int VideoView_ar_match_parent = 2131951629;
        public static int VideoView_error_button = 2131951630;
        public static int VideoView_error_text_invalid_progressive_playback = 2131951631;
        public static int VideoView_error_text_unknown = 2131951632;
        public static int VideoView_player_AndroidMediaPlayer = 2131951633;
        public static int VideoView_player_IjkExoMediaPlayer = 2131951634;
        public static int VideoView_player_IjkMediaPlayer = 2131951635;
        public static int VideoView_player_none = 2131951636;
        public static int VideoView_render_none = 2131951637;
        public static int VideoView_render_surface_view = 2131951638;
        public static int VideoView_render_texture_view = 2131951639;
        public static int click_to_restart = 2131951708;
        public static int media_error_io = 2131952835;
        public static int media_error_link_failure = 2131952836;
        public static int media_error_malformed = 2131952837;
        public static int media_error_not_valid_for_progressive_playback = 2131952838;
        public static int media_error_server_died = 2131952839;
        public static int media_error_snap_shot = 2131952840;
        public static int media_error_timed_out = 2131952841;
        public static int media_error_unknown = 2131952842;
        public static int media_error_unsupported = 2131952843;
        public static int no_url = 2131952910;
        public static int player_floating_window_permission_denied_forever = 2131952917;
        public static int player_floating_window_permission_failed = 2131952918;
        public static int pref_key_enable_background_play = 2131952919;
        public static int pref_key_enable_detached_surface_texture = 2131952920;
        public static int pref_key_enable_no_view = 2131952921;
        public static int pref_key_enable_surface_view = 2131952922;
        public static int pref_key_enable_texture_view = 2131952923;
        public static int pref_key_last_directory = 2131952924;
        public static int pref_key_media_codec_handle_resolution_change = 2131952925;
        public static int pref_key_pixel_format = 2131952926;
        public static int pref_key_player = 2131952927;
        public static int pref_key_using_android_player = 2131952928;
        public static int pref_key_using_media_codec = 2131952929;
        public static int pref_key_using_media_codec_auto_rotate = 2131952930;
        public static int pref_key_using_mediadatasource = 2131952931;
        public static int pref_key_using_opensl_es = 2131952932;
        public static int pref_summary_enable_background_play = 2131952933;
        public static int pref_summary_enable_detached_surface_texture = 2131952934;
        public static int pref_summary_enable_no_view = 2131952935;
        public static int pref_summary_enable_surface_view = 2131952936;
        public static int pref_summary_enable_texture_view = 2131952937;
        public static int pref_summary_media_codec_handle_resolution_change = 2131952938;
        public static int pref_summary_using_android_player = 2131952939;
        public static int pref_summary_using_media_codec = 2131952940;
        public static int pref_summary_using_media_codec_auto_rotate = 2131952941;
        public static int pref_summary_using_mediadatasource = 2131952942;
        public static int pref_summary_using_opensl_es = 2131952943;
        public static int pref_title_enable_background_play = 2131952944;
        public static int pref_title_enable_detached_surface_texture = 2131952945;
        public static int pref_title_enable_no_view = 2131952946;
        public static int pref_title_enable_surface_view = 2131952947;
        public static int pref_title_enable_texture_view = 2131952948;
        public static int pref_title_general = 2131952949;
        public static int pref_title_ijkplayer_audio = 2131952950;
        public static int pref_title_ijkplayer_video = 2131952951;
        public static int pref_title_media_codec_handle_resolution_change = 2131952952;
        public static int pref_title_misc = 2131952953;
        public static int pref_title_pixel_format = 2131952954;
        public static int pref_title_player = 2131952955;
        public static int pref_title_render_view = 2131952956;
        public static int pref_title_using_android_player = 2131952957;
        public static int pref_title_using_media_codec = 2131952958;
        public static int pref_title_using_media_codec_auto_rotate = 2131952959;
        public static int pref_title_using_mediadatasource = 2131952960;
        public static int pref_title_using_opensl_es = 2131952961;
        public static int replay = 2131952968;
        public static int retry_other_play = 2131952969;
        public static int tips_not_wifi = 2131952980;
        public static int tips_not_wifi_cancel = 2131952981;
        public static int tips_not_wifi_confirm = 2131952982;
        public static int trim_error_auth_failed = 2131952983;
        public static int trim_error_auth_network = 2131952984;
        public static int trim_error_auth_permission_error = 2131952985;
        public static int trim_error_check_time_out_error = 2131952986;
        public static int trim_error_cloud_fobidden = 2131952987;
        public static int trim_error_cloud_storage_file_io = 2131952988;
        public static int trim_error_duplicate_record = 2131952989;
        public static int trim_error_duplicate_task = 2131952990;
        public static int trim_error_file_not_exist = 2131952991;
        public static int trim_error_file_not_exist_del = 2131952992;
        public static int trim_error_gpu_busy = 2131952993;
        public static int trim_error_gpu_busy_unable_fallback = 2131952994;
        public static int trim_error_gpu_transcode_error = 2131952995;
        public static int trim_error_gpu_unsupport = 2131952996;
        public static int trim_error_gpu_unsupport_admin = 2131952997;
        public static int trim_error_gpu_unsupport_admin_link = 2131952998;
        public static int trim_error_gpu_unsupport_key_msg = 2131952999;
        public static int trim_error_gpu_unsupport_place = 2131953000;
        public static int trim_error_gpu_unsupport_quality = 2131953001;
        public static int trim_error_gpu_unsupport_toast = 2131953002;
        public static int trim_error_internal_error = 2131953003;
        public static int trim_error_invalid__param = 2131953004;
        public static int trim_error_invalid_operation = 2131953005;
        public static int trim_error_no_strm_per = 2131953006;
        public static int trim_error_not_enough_space = 2131953007;
        public static int trim_error_not_enough_space_switch_tips = 2131953008;
        public static int trim_error_not_found_error = 2131953009;
        public static int trim_error_not_implement = 2131953010;
        public static int trim_error_param_error = 2131953011;
        public static int trim_error_password_incorrect = 2131953012;
        public static int trim_error_path_not_exit = 2131953013;
        public static int trim_error_path_not_exit_admin = 2131953014;
        public static int trim_error_path_not_exit_switch_tips = 2131953015;
        public static int trim_error_permission_error = 2131953016;
        public static int trim_error_query_stream_timeout = 2131953017;
        public static int trim_error_sign_verify_failed = 2131953018;
        public static int trim_error_system_busy = 2131953019;
        public static int trim_error_system_internal_error = 2131953020;
        public static int trim_error_timeout = 2131953021;
        public static int trim_error_toast_gpu_busy_transcode_error = 2131953022;
        public static int trim_error_toast_transcode_error = 2131953023;
        public static int trim_error_too_many_request = 2131953024;
        public static int trim_error_transcode_error = 2131953025;
        public static int trim_error_uninitialized = 2131953026;
        public static int trim_mediacodec_error_tips = 2131953027;
        public static int video_loading = 2131953033;
        public static int video_loading_failed = 2131953034;

        private string() {
        }
    }

    public static final class style {
        public static int NormalTextStyle = 2132017474;
        public static int PopupAnimationBottom = 2132017491;
        public static int PopupAnimationRight = 2132017492;
        public static int SmallTextStyle = 2132017572;

        private style() {
        }
    }

    public static final class styleable {
        public static int TrimPlayerVideo_video_view_layout_id;
        public static int TrimPlayerVideoBottom_video_bottom_view_layout_id;
        public static int TrimPlayerVideoCentre_video_centre_view_layout_id;
        public static int TrimPlayerVideoTop_video_top_view_layout_id;

        public static int[] TrimPlayerVideo = new int[]{2130969812};
        public static int[] TrimPlayerVideoBottom = new int[]{2130969809};
        public static int[] TrimPlayerVideoCentre = new int[]{2130969810};
        public static int[] TrimPlayerVideoTop = new int[]{2130969811};

        private styleable() {
        }
    }
}
