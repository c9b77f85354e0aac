package com.samsung.android.app.sounddetector;

public final class R {

    public static final class drawable {
        public static final int actionbar_checkbox_selector = 2130837504;
        public static final int detector_animation_1 = 2130837505;
        public static final int detector_animation_2 = 2130837506;
        public static final int detector_animation_3 = 2130837507;
        public static final int detector_crying_animation_1 = 2130837508;
        public static final int detector_crying_animation_2 = 2130837509;
        public static final int detector_crying_animation_3 = 2130837510;
        public static final int detector_crying_pause_normal = 2130837511;
        public static final int detector_crying_pause_pressed = 2130837512;
        public static final int detector_pause_focused = 2130837513;
        public static final int detector_pause_normal = 2130837514;
        public static final int detector_pause_press = 2130837515;
        public static final int detector_pause_selected = 2130837516;
        public static final int detector_play_disabled = 2130837517;
        public static final int detector_play_focused = 2130837518;
        public static final int detector_play_help = 2130837519;
        public static final int detector_play_normal = 2130837520;
        public static final int detector_play_press = 2130837521;
        public static final int detector_play_selected = 2130837522;
        public static final int ic_launcher = 2130837523;
        public static final int ic_menu_delete = 2130837524;
        public static final int listview_recent_alert_selector = 2130837525;
        public static final int main_crying_pause_btn = 2130837526;
        public static final int main_pause_btn = 2130837527;
        public static final int main_start_btn = 2130837528;
        public static final int sound_detector_baby_app = 2130837529;
        public static final int sound_detector_baby_noti = 2130837530;
        public static final int sview_wallpaper_pattern = 2130837531;
        public static final int tw_btn_check_to_off = 2130837532;
        public static final int tw_btn_check_to_on = 2130837533;
        public static final int tw_list_focused_holo_light = 2130837534;
        public static final int tw_list_pressed_holo_light = 2130837535;
        public static final int tw_sub_action_bar_bg_holo_light = 2130837536;
        public static final int tw_sub_action_bar_line_holo_light = 2130837537;
        public static final int tw_toast_frame_holo_light = 2130837538;
        public static final int tw_undo_popup_back_holo_light = 2130837539;
        public static final int tw_undo_popup_line_holo_light = 2130837540;
        public static final int tw_undo_popup_press_r_holo_light = 2130837541;
        public static final int undo_btn_selector = 2130837542;
    }

    public static final class id {
        public static final int action_delete = 2131296313;
        public static final int action_recent_alert = 2131296310;
        public static final int action_settings = 2131296311;
        public static final int actionbar_cancel = 2131296264;
        public static final int actionbar_delete_image_layout = 2131296260;
        public static final int actionbar_delete_text_layout = 2131296263;
        public static final int actionbar_done = 2131296266;
        public static final int actionbar_done_layout = 2131296265;
        public static final int alert_bg = 2131296267;
        public static final int alert_detect_layout = 2131296268;
        public static final int alert_detect_level_1 = 2131296269;
        public static final int alert_detect_level_2 = 2131296270;
        public static final int alert_detect_level_3 = 2131296271;
        public static final int alert_pause_btn = 2131296272;
        public static final int alert_sound_detecting = 2131296273;
        public static final int cover_alert_detect_layout = 2131296291;
        public static final int cover_alert_detect_level_1 = 2131296292;
        public static final int cover_alert_detect_level_2 = 2131296293;
        public static final int cover_alert_detect_level_3 = 2131296294;
        public static final int cover_alert_pause_btn = 2131296295;
        public static final int cover_alert_sound_detecting = 2131296296;
        public static final int cover_color_bg = 2131296289;
        public static final int cover_main_bg = 2131296290;
        public static final int delete = 2131296309;
        public static final int delete_icon = 2131296262;
        public static final int disclaimer_text = 2131296297;
        public static final int list_recent_alert_checkbox = 2131296300;
        public static final int list_recent_alert_header = 2131296303;
        public static final int list_recent_alert_time = 2131296302;
        public static final int list_recent_alert_title = 2131296301;
        public static final int main_app_description = 2131296281;
        public static final int main_detect_layout = 2131296276;
        public static final int main_detect_level_1 = 2131296277;
        public static final int main_detect_level_2 = 2131296278;
        public static final int main_detect_level_3 = 2131296279;
        public static final int main_layout = 2131296274;
        public static final int main_pause_btn = 2131296280;
        public static final int main_sound_detecting = 2131296282;
        public static final int main_state_btn = 2131296275;
        public static final int navigate_up_layout = 2131296256;
        public static final int navigation_bar = 2131296258;
        public static final int never_show_dialog_again = 2131296298;
        public static final int notification_vibration_seekbar = 2131296299;
        public static final int recent_alert_listView = 2131296286;
        public static final int recent_no_alert_layout = 2131296287;
        public static final int recent_no_alert_text = 2131296288;
        public static final int select_all = 2131296312;
        public static final int select_all_checkbox = 2131296284;
        public static final int select_all_container = 2131296283;
        public static final int select_all_text = 2131296285;
        public static final int selected_text = 2131296257;
        public static final int selection_menu = 2131296259;
        public static final int separator = 2131296307;
        public static final int undo_area = 2131296306;
        public static final int undo_button_icon = 2131296308;
        public static final int undo_container = 2131296304;
        public static final int undo_popup_delete_text = 2131296305;
        public static final int viewicon = 2131296261;
    }

    public static final class dimen {
        public static final int action_bar_switch_padding = 2131034112;
        public static final int activity_horizontal_margin = 2131034113;
        public static final int activity_vertical_margin = 2131034114;
    }

    public static final class menu {
        public static final int actionbar_delete_menu = 2131230720;
        public static final int main = 2131230721;
        public static final int menu_popup_for_select_item = 2131230722;
        public static final int menu_recent_alert = 2131230723;
    }

    public static final class layout {
        public static final int action_bar_select_mode = 2130903040;
        public static final int actionbar_multiple_select = 2130903041;
        public static final int activity_alertpopup = 2130903042;
        public static final int activity_main = 2130903043;
        public static final int activity_recent_alert = 2130903044;
        public static final int coverview_alertpopup = 2130903045;
        public static final int dialog_disclaimer_confirm = 2130903046;
        public static final int dialog_vibration_intensity = 2130903047;
        public static final int list_popup_item = 2130903048;
        public static final int listview_recent_alert_delete_mode = 2130903049;
        public static final int listview_recent_alert_entry = 2130903050;
        public static final int listview_recent_alert_header = 2130903051;
        public static final int recent_alert_undo_popup = 2130903052;
    }

    public static final class string {
        public static final int action_delete = 2131099652;
        public static final int action_recent_alert = 2131099650;
        public static final int action_select = 2131099676;
        public static final int action_settings = 2131099651;
        public static final int app_name = 2131099648;
        public static final int app_running = 2131099649;
        public static final int baby_crying_detected = 2131099655;
        public static final int cancel = 2131099663;
        public static final int deleted = 2131099669;
        public static final int deselect_all = 2131099678;
        public static final int disclaimer = 2131099675;
        public static final int do_not_show = 2131099674;
        public static final int done = 2131099677;
        public static final int flash_notification = 2131099659;
        public static final int flash_notification_summary = 2131099660;
        public static final int main_app_description = 2131099653;
        public static final int no_alert = 2131099672;
        public static final int notifications = 2131099657;
        public static final int ok = 2131099662;
        public static final int select_all = 2131099667;
        public static final int selected = 2131099668;
        public static final int sent_alert = 2131099661;
        public static final int sound_detecting = 2131099654;
        public static final int stop_detecting_warning = 2131099666;
        public static final int today = 2131099670;
        public static final int undo = 2131099673;
        public static final int use_mic_warning = 2131099664;
        public static final int use_playing_warning = 2131099665;
        public static final int vibration_intensity = 2131099656;
        public static final int vibrations = 2131099658;
        public static final int yesterday = 2131099671;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int BaseActionBarStyle = 2131165188;
        public static final int BaseActionOverflowButtonStyle = 2131165189;
        public static final int VibrationFeedBackStyle = 2131165186;
        public static final int myclose = 2131165187;
    }

    public static final class xml {
        public static final int settings_headers = 2130968576;
        public static final int settings_preference = 2130968577;
    }

    public static final class attr {
    }
}
