package ru.zendafen.cfu.healthring;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ble_status_idle = 2131034146;
        public static int ble_status_progress = 2131034147;
        public static int ble_status_ready = 2131034148;
        public static int ios_accent_green = 2131034224;
        public static int ios_accent_green_dark = 2131034225;
        public static int ios_accent_red = 2131034226;
        public static int ios_accent_red_dark = 2131034227;
        public static int ios_accent_red_muted = 2131034228;
        public static int ios_background = 2131034229;
        public static int ios_background_grouped = 2131034230;
        public static int ios_card = 2131034231;
        public static int ios_card_elevated = 2131034232;
        public static int ios_chart_bar = 2131034233;
        public static int ios_chart_ecg = 2131034234;
        public static int ios_chart_grid = 2131034235;
        public static int ios_chart_line = 2131034236;
        public static int ios_chart_scatter = 2131034237;
        public static int ios_floating_bar = 2131034238;
        public static int ios_label_primary = 2131034239;
        public static int ios_label_secondary = 2131034240;
        public static int ios_label_tertiary = 2131034241;
        public static int ios_separator = 2131034242;
        public static int white = 2131035092;

        private color() {}
    }

    public static final class dimen {
        public static int fab_margin = 2131099794;
        public static int ios_floating_bar_height = 2131099805;
        public static int ios_floating_button_size = 2131099806;
        public static int ios_header_height = 2131099807;
        public static int ios_icon_button_size = 2131099808;
        public static int ios_item_spacing = 2131099809;
        public static int ios_radius_button = 2131099810;
        public static int ios_radius_card = 2131099811;
        public static int ios_radius_large = 2131099812;
        public static int ios_radius_pill = 2131099813;
        public static int ios_screen_padding = 2131099814;
        public static int ios_section_spacing = 2131099815;
        public static int ios_tab_size = 2131099816;
        public static int ios_tile_height = 2131099817;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_ios_card = 2131165307;
        public static int bg_ios_fab_circle = 2131165308;
        public static int bg_ios_floating_bar = 2131165309;
        public static int bg_ios_pulse_banner = 2131165310;
        public static int bg_ios_stop_icon = 2131165311;
        public static int bg_ios_stop_ring = 2131165312;
        public static int bg_ios_stop_square = 2131165313;
        public static int bg_ios_tab_default = 2131165314;
        public static int bg_ios_tab_selected = 2131165315;
        public static int bg_ios_tile_ecg = 2131165316;
        public static int bg_ios_tile_heart = 2131165317;
        public static int bg_ios_warning_banner = 2131165318;
        public static int bg_status_indicator = 2131165319;
        public static int ic_chart_histogram = 2131165340;
        public static int ic_chart_rhythm = 2131165341;
        public static int ic_chart_scatter = 2131165342;
        public static int ic_chart_spectrum = 2131165343;
        public static int ic_ios_chevron_back = 2131165348;
        public static int ic_ios_chevron_right = 2131165349;
        public static int ic_ios_ecg = 2131165350;
        public static int ic_ios_ecg_white = 2131165351;
        public static int ic_ios_heart = 2131165352;
        public static int ic_ios_heart_white = 2131165353;
        public static int ic_ios_settings = 2131165354;
        public static int ic_launcher_background = 2131165356;
        public static int ic_launcher_foreground = 2131165357;

        private drawable() {}
    }

    public static final class id {
        public static int FirstFragment = 2131230725;
        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230774;
        public static int action_SecondFragment_to_FirstFragment = 2131230775;
        public static int action_clear_command_results = 2131230783;
        public static int action_copy_logs_path = 2131230786;
        public static int action_refresh_device_info = 2131230794;
        public static int action_refresh_logs = 2131230795;
        public static int action_share_file = 2131230796;
        public static int action_tools = 2131230798;
        public static int buttonBatteryOptimization = 2131230836;
        public static int buttonBleHelp = 2131230837;
        public static int buttonBrowseLogs = 2131230838;
        public static int buttonCommand = 2131230840;
        public static int buttonDeviceInfo = 2131230841;
        public static int buttonEcgHrv = 2131230843;
        public static int buttonHeartMonitor = 2131230844;
        public static int buttonOpenLogs = 2131230845;
        public static int buttonRingChangeDevice = 2131230848;
        public static int buttonRingDisconnect = 2131230849;
        public static int buttonRingReconnect = 2131230850;
        public static int buttonSaveHeartPollInterval = 2131230851;
        public static int buttonSdkCommands = 2131230854;
        public static int buttonSendApi = 2131230855;
        public static int buttonSettings = 2131230856;
        public static int buttonShareLast = 2131230857;
        public static int buttonSharePostman = 2131230858;
        public static int buttonShareRow = 2131230859;
        public static int buttonShareSession = 2131230860;
        public static int buttonStartStop = 2131230861;
        public static int buttonStopFromSheet = 2131230862;
        public static int buttonSyncCollectBlobs = 2131230863;
        public static int buttonSyncHealthHistory = 2131230864;
        public static int buttonSyncHeartHistory = 2131230865;
        public static int buttonToggleMonitor = 2131230866;
        public static int button_first = 2131230867;
        public static int button_second = 2131230868;
        public static int cardHeartChart = 2131230872;
        public static int cardInstructions = 2131230873;
        public static int chartContainer = 2131230883;
        public static int chartTabs = 2131230884;
        public static int editAge = 2131230945;
        public static int editDurationMinutes = 2131230946;
        public static int editHeartPollInterval = 2131230947;
        public static int imageStartStop = 2131231001;
        public static int layoutDurationMinutes = 2131231016;
        public static int nav_graph = 2131231088;
        public static int nav_host_fragment_content_main = 2131231090;
        public static int progress = 2131231151;
        public static int progressMeasurement = 2131231153;
        public static int progressMeasuring = 2131231154;
        public static int pulseBanner = 2131231157;
        public static int recyclerCommands = 2131231161;
        public static int recyclerHeartHistory = 2131231163;
        public static int recyclerLogs = 2131231164;
        public static int ringStatusPanel = 2131231172;
        public static int scrollContent = 2131231182;
        public static int setupWarningBanner = 2131231200;
        public static int switchDeviceAuto = 2131231243;
        public static int switchLivePoll = 2131231244;
        public static int switchRealCallbacks = 2131231245;
        public static int switchRingTrafficLog = 2131231246;
        public static int tabEcg = 2131231247;
        public static int tabHistogram = 2131231248;
        public static int tabRhythmogram = 2131231250;
        public static int tabScatter = 2131231251;
        public static int tabSpectrum = 2131231252;
        public static int textBpm = 2131231270;
        public static int textBpmValue = 2131231271;
        public static int textBreatheHint = 2131231272;
        public static int textChartEmpty = 2131231273;
        public static int textChartTitle = 2131231274;
        public static int textConnection = 2131231275;
        public static int textConnectionHint = 2131231276;
        public static int textContent = 2131231277;
        public static int textDebug = 2131231278;
        public static int textDetails = 2131231279;
        public static int textEmpty = 2131231280;
        public static int textEmptyHint = 2131231281;
        public static int textHeartStatus = 2131231283;
        public static int textHistoryEmpty = 2131231284;
        public static int textHistoryHeader = 2131231285;
        public static int textInfo = 2131231286;
        public static int textInstructionBody = 2131231287;
        public static int textInstructionTitle = 2131231288;
        public static int textLastUpdate = 2131231289;
        public static int textLogMeta = 2131231290;
        public static int textLogName = 2131231291;
        public static int textLogPath = 2131231292;
        public static int textMac = 2131231293;
        public static int textMonitorState = 2131231294;
        public static int textName = 2131231295;
        public static int textNextRequest = 2131231296;
        public static int textPollInterval = 2131231297;
        public static int textPulseValue = 2131231298;
        public static int textResult = 2131231299;
        public static int textResults = 2131231300;
        public static int textRingConnectionHint = 2131231301;
        public static int textRssi = 2131231302;
        public static int textSessionTime = 2131231305;
        public static int textSetupWarningBody = 2131231306;
        public static int textSetupWarningTitle = 2131231307;
        public static int textSource = 2131231308;
        public static int textStage = 2131231311;
        public static int textTime = 2131231316;
        public static int textTrafficLogStatus = 2131231318;
        public static int textview_first = 2131231328;
        public static int textview_second = 2131231329;
        public static int toolbar = 2131231335;
        public static int viewEcgWave = 2131231358;
        public static int viewHeartChart = 2131231359;
        public static int viewHistogram = 2131231360;
        public static int viewRhythmogram = 2131231361;
        public static int viewScatter = 2131231362;
        public static int viewSpectrum = 2131231363;
        public static int viewToggleMonitorIcon = 2131231365;

        private id() {}
    }

    public static final class layout {
        public static int activity_device_info = 2131427356;
        public static int activity_ecg_hrv = 2131427357;
        public static int activity_heart_monitor = 2131427358;
        public static int activity_log_viewer = 2131427359;
        public static int activity_logs_browser = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_sdk_commands = 2131427362;
        public static int activity_tools = 2131427363;
        public static int bottom_sheet_ecg_contact = 2131427364;
        public static int content_main = 2131427365;
        public static int fragment_first = 2131427382;
        public static int fragment_second = 2131427383;
        public static int item_heart_history = 2131427386;
        public static int item_log_file = 2131427387;
        public static int item_scan_device = 2131427389;
        public static int item_sdk_command = 2131427390;

        private layout() {}
    }

    public static final class menu {
        public static int device_info_menu = 2131558400;
        public static int menu_log_viewer = 2131558401;
        public static int menu_logs_browser = 2131558402;
        public static int menu_main = 2131558403;
        public static int sdk_commands_menu = 2131558404;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int app_name_with_version = 2131820573;
        public static int auto_reconnect_status = 2131820575;
        public static int battery_opt_already = 2131820576;
        public static int battery_opt_button = 2131820577;
        public static int battery_opt_hint = 2131820578;
        public static int ble_troubleshoot_button = 2131820579;
        public static int ble_troubleshoot_message = 2131820580;
        public static int ble_troubleshoot_title = 2131820581;
        public static int browse_logs = 2131820587;
        public static int device_info = 2131820600;
        public static int device_info_not_connected = 2131820601;
        public static int device_info_screen_title = 2131820602;
        public static int disconnect = 2131820603;
        public static int ecg_age = 2131820604;
        public static int ecg_api_header_default = 2131820605;
        public static int ecg_api_sending = 2131820606;
        public static int ecg_api_settings = 2131820607;
        public static int ecg_api_token_default = 2131820608;
        public static int ecg_cancel = 2131820609;
        public static int ecg_chart_ecg_title = 2131820610;
        public static int ecg_chart_histogram_title = 2131820611;
        public static int ecg_chart_rhythm_title = 2131820612;
        public static int ecg_chart_scatter_title = 2131820613;
        public static int ecg_chart_spectrum_title = 2131820614;
        public static int ecg_charts = 2131820615;
        public static int ecg_contact_dialog_message = 2131820616;
        public static int ecg_contact_dialog_title = 2131820617;
        public static int ecg_contact_sheet_message = 2131820618;
        public static int ecg_duration_minutes = 2131820619;
        public static int ecg_finished_hint = 2131820620;
        public static int ecg_idle_hint = 2131820621;
        public static int ecg_need_connection = 2131820622;
        public static int ecg_no_rr = 2131820623;
        public static int ecg_no_session = 2131820624;
        public static int ecg_notification_measuring = 2131820625;
        public static int ecg_open_screen = 2131820626;
        public static int ecg_pulse_banner_empty = 2131820627;
        public static int ecg_pulse_banner_label = 2131820628;
        public static int ecg_pulse_value = 2131820629;
        public static int ecg_screen_title = 2131820630;
        public static int ecg_send_api = 2131820631;
        public static int ecg_session_settings = 2131820632;
        public static int ecg_share_postman_json = 2131820633;
        public static int ecg_share_session = 2131820634;
        public static int ecg_stage_api_done = 2131820635;
        public static int ecg_stage_calibration = 2131820636;
        public static int ecg_stage_contact_lost = 2131820637;
        public static int ecg_stage_error = 2131820638;
        public static int ecg_stage_finished = 2131820639;
        public static int ecg_stage_idle = 2131820640;
        public static int ecg_stage_measuring = 2131820641;
        public static int ecg_stage_sending_api = 2131820642;
        public static int ecg_stage_waiting_contact = 2131820643;
        public static int ecg_start = 2131820644;
        public static int ecg_stop = 2131820645;
        public static int ecg_stop_measurement = 2131820646;
        public static int first_fragment_label = 2131820652;
        public static int heart_breathe_hint = 2131820672;
        public static int heart_chart_empty = 2131820673;
        public static int heart_chart_title = 2131820674;
        public static int heart_device_auto_monitor = 2131820675;
        public static int heart_empty_subtitle = 2131820676;
        public static int heart_history_empty = 2131820677;
        public static int heart_history_sync_done = 2131820678;
        public static int heart_history_title = 2131820679;
        public static int heart_instruction_between = 2131820680;
        public static int heart_instruction_idle = 2131820681;
        public static int heart_instruction_no_response = 2131820682;
        public static int heart_instruction_not_connected = 2131820683;
        public static int heart_instruction_received = 2131820684;
        public static int heart_instruction_requesting = 2131820685;
        public static int heart_instruction_title = 2131820686;
        public static int heart_instruction_title_done = 2131820687;
        public static int heart_instruction_title_measuring = 2131820688;
        public static int heart_instruction_waiting = 2131820689;
        public static int heart_last_update = 2131820690;
        public static int heart_live_ok = 2131820691;
        public static int heart_measurement_start_failed = 2131820692;
        public static int heart_monitor_footer = 2131820693;
        public static int heart_next_request = 2131820694;
        public static int heart_next_request_first = 2131820695;
        public static int heart_next_request_idle = 2131820696;
        public static int heart_not_connected = 2131820697;
        public static int heart_open_screen = 2131820698;
        public static int heart_poll_interval_current = 2131820699;
        public static int heart_poll_interval_default = 2131820700;
        public static int heart_poll_interval_hint = 2131820701;
        public static int heart_poll_interval_invalid = 2131820702;
        public static int heart_poll_interval_label = 2131820703;
        public static int heart_poll_interval_save = 2131820704;
        public static int heart_poll_interval_saved = 2131820705;
        public static int heart_poll_settings_title = 2131820706;
        public static int heart_screen_title = 2131820707;
        public static int heart_service_unavailable = 2131820708;
        public static int heart_start_monitoring = 2131820709;
        public static int heart_state_connected = 2131820710;
        public static int heart_state_disconnected = 2131820711;
        public static int heart_state_idle = 2131820712;
        public static int heart_state_no_response = 2131820713;
        public static int heart_state_received = 2131820714;
        public static int heart_state_requesting = 2131820715;
        public static int heart_state_stopped = 2131820716;
        public static int heart_state_waiting = 2131820717;
        public static int heart_stop_monitoring = 2131820718;
        public static int heart_stopped = 2131820719;
        public static int heart_sync_history = 2131820720;
        public static int heart_unit_bpm = 2131820721;
        public static int heart_waiting = 2131820722;
        public static int live_poll = 2131820726;
        public static int log_access_denied = 2131820727;
        public static int log_binary_hint = 2131820728;
        public static int log_read_error = 2131820729;
        public static int log_truncated_header = 2131820730;
        public static int logs_empty = 2131820731;
        public static int logs_screen_title = 2131820732;
        public static int lorem_ipsum = 2131820733;
        public static int main_ecg_subtitle = 2131820751;
        public static int main_heart_subtitle = 2131820752;
        public static int main_measurements_title = 2131820753;
        public static int next = 2131820846;
        public static int no_log_files = 2131820847;
        public static int open_logs_folder = 2131820848;
        public static int open_sdk_commands = 2131820849;
        public static int path_copied = 2131820851;
        public static int previous = 2131820856;
        public static int real_callbacks = 2131820857;
        public static int refresh_device_info = 2131820858;
        public static int refresh_logs = 2131820859;
        public static int ring_action_change_device = 2131820860;
        public static int ring_action_disconnect = 2131820861;
        public static int ring_action_reconnect = 2131820862;
        public static int ring_actions_section_title = 2131820863;
        public static int ring_connection_hint_connecting = 2131820864;
        public static int ring_connection_hint_disconnected = 2131820865;
        public static int ring_connection_hint_ready = 2131820866;
        public static int ring_connection_hint_unstable = 2131820867;
        public static int ring_traffic_log_active = 2131820868;
        public static int ring_traffic_log_disabled_toast = 2131820869;
        public static int ring_traffic_log_enabled_toast = 2131820870;
        public static int ring_traffic_log_hint = 2131820871;
        public static int ring_traffic_log_off = 2131820872;
        public static int ring_traffic_log_switch = 2131820873;
        public static int ring_traffic_log_title = 2131820874;
        public static int ring_traffic_log_waiting = 2131820875;
        public static int scan_start = 2131820876;
        public static int scan_stop = 2131820877;
        public static int sdk_commands_clear_results = 2131820878;
        public static int sdk_commands_need_connection = 2131820879;
        public static int sdk_commands_screen_title = 2131820880;
        public static int sdk_commands_waiting = 2131820881;
        public static int sdk_reconnect_ble = 2131820882;
        public static int second_fragment_label = 2131820887;
        public static int setup_action_allow = 2131820888;
        public static int setup_action_enable_bluetooth = 2131820889;
        public static int setup_action_got_it = 2131820890;
        public static int setup_action_later = 2131820891;
        public static int setup_action_open_settings = 2131820892;
        public static int setup_banner_action_hint = 2131820893;
        public static int setup_banner_bluetooth_off_body = 2131820894;
        public static int setup_banner_bluetooth_off_title = 2131820895;
        public static int setup_banner_permissions_denied_body = 2131820896;
        public static int setup_banner_permissions_denied_title = 2131820897;
        public static int setup_banner_permissions_missing_body = 2131820898;
        public static int setup_banner_permissions_missing_title = 2131820899;
        public static int setup_dialog_bluetooth_off_message = 2131820900;
        public static int setup_dialog_bluetooth_off_title = 2131820901;
        public static int setup_dialog_permissions_denied_message = 2131820902;
        public static int setup_dialog_permissions_denied_title = 2131820903;
        public static int setup_dialog_permissions_message = 2131820904;
        public static int setup_dialog_permissions_title = 2131820905;
        public static int setup_toast_need_bluetooth = 2131820906;
        public static int setup_toast_need_permissions = 2131820907;
        public static int setup_toast_permissions_granted = 2131820908;
        public static int share_file = 2131820909;
        public static int share_last_log = 2131820910;
        public static int share_ring_traffic_log = 2131820911;
        public static int sync_collect_blobs = 2131820915;
        public static int sync_health_history = 2131820916;
        public static int tools_menu_title = 2131820917;
        public static int tools_screen_subtitle = 2131820918;
        public static int tools_screen_title = 2131820919;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_HealthRing = 2131886168;
        public static int Shape_HealthRing_BottomSheet = 2131886431;
        public static int TextAppearance_HealthRing_LargeTitle = 2131886587;
        public static int TextAppearance_HealthRing_MetricValue = 2131886588;
        public static int TextAppearance_HealthRing_PulseBanner = 2131886589;
        public static int TextAppearance_HealthRing_SectionHeader = 2131886590;
        public static int Theme_HealthRing = 2131886705;
        public static int Theme_HealthRing_BottomSheet = 2131886706;
        public static int Widget_HealthRing_BottomSheet = 2131886991;
        public static int Widget_HealthRing_Button = 2131886992;
        public static int Widget_HealthRing_Button_Outlined = 2131886993;
        public static int Widget_HealthRing_Button_Text = 2131886994;
        public static int Widget_HealthRing_Card = 2131886995;
        public static int Widget_HealthRing_Switch = 2131886998;
        public static int Widget_HealthRing_Toolbar = 2131886999;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {}
    }
}
