package ru.zendafen.healthring;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int healthring_accent_red = 0x7f050061;
        public static int healthring_button_stroke = 0x7f050062;
        public static int healthring_card_bg = 0x7f050063;
        public static int healthring_card_elevated = 0x7f050064;
        public static int healthring_indicator_size = 0x7f050065;
        public static int healthring_label_primary = 0x7f050066;
        public static int healthring_label_secondary = 0x7f050067;
        public static int healthring_label_tertiary = 0x7f050068;
        public static int healthring_preview_bg = 0x7f050069;
        public static int healthring_status_error = 0x7f05006a;
        public static int healthring_status_idle = 0x7f05006b;
        public static int healthring_status_progress = 0x7f05006c;
        public static int healthring_status_ready = 0x7f05006d;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_healthring_card = 0x7f07007a;
        public static int bg_status_indicator = 0x7f070087;
        public static int ic_ring_notification = 0x7f0700b6;
    }

    public static final class id {
        private id() {
        }

        public static int buttonChangeDevice = 0x7f080077;
        public static int buttonDisconnect = 0x7f08007a;
        public static int buttonReconnect = 0x7f08007f;
        public static int buttonScanStart = 0x7f080084;
        public static int buttonScanStop = 0x7f080085;
        public static int layoutConnectedActions = 0x7f080127;
        public static int layoutScanSection = 0x7f080129;
        public static int progressConnecting = 0x7f0801b0;
        public static int recyclerDevices = 0x7f0801ba;
        public static int statusCardContainer = 0x7f080205;
        public static int textConnectionHint = 0x7f08022c;
        public static int textMac = 0x7f08023d;
        public static int textName = 0x7f08023f;
        public static int textRssi = 0x7f080246;
        public static int textScanEmpty = 0x7f080247;
        public static int textScanHint = 0x7f080248;
        public static int textStatusDetail = 0x7f080251;
        public static int textStatusSubtitle = 0x7f080252;
        public static int textStatusTitle = 0x7f080253;
        public static int viewStatusIndicator = 0x7f080284;
    }

    public static final class layout {
        private layout() {
        }

        public static int item_ring_scan_device = 0x7f0b003c;
        public static int view_ring_status_card = 0x7f0b007e;
        public static int view_ring_status_card_preview_scan = 0x7f0b007f;
        public static int view_ring_status_panel = 0x7f0b0080;
    }

    public static final class string {
        private string() {
        }

        public static int healthring_change_device = 0x7f11006d;
        public static int healthring_disconnect = 0x7f11006e;
        public static int healthring_notification_channel = 0x7f11006f;
        public static int healthring_notification_channel_desc = 0x7f110070;
        public static int healthring_notification_connected = 0x7f110071;
        public static int healthring_notification_connecting = 0x7f110072;
        public static int healthring_notification_ecg = 0x7f110073;
        public static int healthring_notification_heart = 0x7f110074;
        public static int healthring_notification_idle = 0x7f110075;
        public static int healthring_notification_ready = 0x7f110076;
        public static int healthring_notification_reconnecting = 0x7f110077;
        public static int healthring_notification_title = 0x7f110078;
        public static int healthring_reconnect = 0x7f110079;
        public static int healthring_rssi = 0x7f11007a;
        public static int healthring_scan_empty = 0x7f11007b;
        public static int healthring_scan_hint = 0x7f11007c;
        public static int healthring_scan_start = 0x7f11007d;
        public static int healthring_scan_stop = 0x7f11007e;
        public static int healthring_status_connecting = 0x7f11007f;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HealthRing_Preview = 0x7f120273;
        public static int Widget_HealthRing_Preview_Button = 0x7f120394;
        public static int Widget_HealthRing_Preview_Button_Outlined = 0x7f120395;
    }
}
