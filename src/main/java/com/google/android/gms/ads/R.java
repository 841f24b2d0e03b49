package com.google.android.gms.ads;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_IAPTheme = 0x7f0b00fb;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] AdsAttrs = {
                0x7f010022, 0x7f010023, 0x7f010024
        };
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        public static final int[] LoadingImageView = {
                0x7f010056, 0x7f010057, 0x7f010058
        };
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int[] MapAttrs = {
                0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c,
                0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060,
                0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064,
                0x7f010065, 0x7f010066, 0x7f010067, 0x7f010068,
                0x7f010069
        };
        public static final int MapAttrs_ambientEnabled = 0x00000010;
        public static final int MapAttrs_cameraBearing = 0x00000001;
        public static final int MapAttrs_cameraTargetLat = 0x00000002;
        public static final int MapAttrs_cameraTargetLng = 0x00000003;
        public static final int MapAttrs_cameraTilt = 0x00000004;
        public static final int MapAttrs_cameraZoom = 0x00000005;
        public static final int MapAttrs_liteMode = 0x00000006;
        public static final int MapAttrs_mapType = 0x00000000;
        public static final int MapAttrs_uiCompass = 0x00000007;
        public static final int MapAttrs_uiMapToolbar = 0x0000000f;
        public static final int MapAttrs_uiRotateGestures = 0x00000008;
        public static final int MapAttrs_uiScrollGestures = 0x00000009;
        public static final int MapAttrs_uiTiltGestures = 0x0000000a;
        public static final int MapAttrs_uiZoomControls = 0x0000000b;
        public static final int MapAttrs_uiZoomGestures = 0x0000000c;
        public static final int MapAttrs_useViewLifecycle = 0x0000000d;
        public static final int MapAttrs_zOrderOnTop = 0x0000000e;
    }

    public static final class raw {
        private raw() {
        }

        public static final int gtm_analytics = 0x7f070000;
    }

    public static final class string {
        private string() {
        }

        public static final int accept = 0x7f0800a3;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f0800a7;
        public static final int auth_google_play_services_client_google_display_name = 0x7f0800a8;
        public static final int common_android_wear_notification_needs_update_text = 0x7f080013;
        public static final int common_android_wear_update_text = 0x7f080014;
        public static final int common_android_wear_update_title = 0x7f080015;
        public static final int common_google_play_services_api_unavailable_text = 0x7f080016;
        public static final int common_google_play_services_enable_button = 0x7f080017;
        public static final int common_google_play_services_enable_text = 0x7f080018;
        public static final int common_google_play_services_enable_title = 0x7f080019;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f08001a;
        public static final int common_google_play_services_install_button = 0x7f08001b;
        public static final int common_google_play_services_install_text_phone = 0x7f08001c;
        public static final int common_google_play_services_install_text_tablet = 0x7f08001d;
        public static final int common_google_play_services_install_title = 0x7f08001e;
        public static final int common_google_play_services_invalid_account_text = 0x7f08001f;
        public static final int common_google_play_services_invalid_account_title = 0x7f080020;
        public static final int common_google_play_services_needs_enabling_title = 0x7f080021;
        public static final int common_google_play_services_network_error_text = 0x7f080022;
        public static final int common_google_play_services_network_error_title = 0x7f080023;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f080024;
        public static final int common_google_play_services_notification_ticker = 0x7f080025;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f080026;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f080027;
        public static final int common_google_play_services_unknown_issue = 0x7f080028;
        public static final int common_google_play_services_unsupported_text = 0x7f080029;
        public static final int common_google_play_services_unsupported_title = 0x7f08002a;
        public static final int common_google_play_services_update_button = 0x7f08002b;
        public static final int common_google_play_services_update_text = 0x7f08002c;
        public static final int common_google_play_services_update_title = 0x7f08002d;
        public static final int common_google_play_services_updating_text = 0x7f08002e;
        public static final int common_google_play_services_updating_title = 0x7f08002f;
        public static final int common_open_on_phone = 0x7f080030;
        public static final int common_signin_button_text = 0x7f0800af;
        public static final int common_signin_button_text_long = 0x7f0800b0;
        public static final int create_calendar_message = 0x7f0800b4;
        public static final int create_calendar_title = 0x7f0800b5;
        public static final int decline = 0x7f0800b6;
        public static final int store_picture_message = 0x7f0800c0;
        public static final int store_picture_title = 0x7f0800c1;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 0x7f0d0005;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 0x7f10003c;
        public static final int adjust_width = 0x7f10003d;
        public static final int hybrid = 0x7f10000f;
        public static final int none = 0x7f10001a;
        public static final int normal = 0x7f100010;
        public static final int satellite = 0x7f100011;
        public static final int terrain = 0x7f100012;
        public static final int wrap_content = 0x7f100045;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 0x7f02008c;
        public static final int common_ic_googleplayservices = 0x7f02008d;
        public static final int common_signin_btn_icon_dark = 0x7f02008e;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f02008f;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020090;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020091;
        public static final int common_signin_btn_icon_disabled_light = 0x7f020092;
        public static final int common_signin_btn_icon_focus_dark = 0x7f020093;
        public static final int common_signin_btn_icon_focus_light = 0x7f020094;
        public static final int common_signin_btn_icon_light = 0x7f020095;
        public static final int common_signin_btn_icon_normal_dark = 0x7f020096;
        public static final int common_signin_btn_icon_normal_light = 0x7f020097;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f020098;
        public static final int common_signin_btn_icon_pressed_light = 0x7f020099;
        public static final int common_signin_btn_text_dark = 0x7f02009a;
        public static final int common_signin_btn_text_disabled_dark = 0x7f02009b;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02009c;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f02009d;
        public static final int common_signin_btn_text_disabled_light = 0x7f02009e;
        public static final int common_signin_btn_text_focus_dark = 0x7f02009f;
        public static final int common_signin_btn_text_focus_light = 0x7f0200a0;
        public static final int common_signin_btn_text_light = 0x7f0200a1;
        public static final int common_signin_btn_text_normal_dark = 0x7f0200a2;
        public static final int common_signin_btn_text_normal_light = 0x7f0200a3;
        public static final int common_signin_btn_text_pressed_dark = 0x7f0200a4;
        public static final int common_signin_btn_text_pressed_light = 0x7f0200a5;
    }

    public static final class color {
        private color() {
        }

        public static final int common_action_bar_splitter = 0x7f0f001a;
        public static final int common_signin_btn_dark_text_default = 0x7f0f001b;
        public static final int common_signin_btn_dark_text_disabled = 0x7f0f001c;
        public static final int common_signin_btn_dark_text_focused = 0x7f0f001d;
        public static final int common_signin_btn_dark_text_pressed = 0x7f0f001e;
        public static final int common_signin_btn_default_background = 0x7f0f001f;
        public static final int common_signin_btn_light_text_default = 0x7f0f0020;
        public static final int common_signin_btn_light_text_disabled = 0x7f0f0021;
        public static final int common_signin_btn_light_text_focused = 0x7f0f0022;
        public static final int common_signin_btn_light_text_pressed = 0x7f0f0023;
        public static final int common_signin_btn_text_dark = 0x7f0f0083;
        public static final int common_signin_btn_text_light = 0x7f0f0084;
    }

    public static final class attr {
        private attr() {
        }

        public static final int adSize = 0x7f010022;

        public static final int adSizes = 0x7f010023;

        public static final int adUnitId = 0x7f010024;

        public static final int circleCrop = 0x7f010058;

        public static final int imageAspectRatio = 0x7f010057;

        public static final int imageAspectRatioAdjust = 0x7f010056;

        public static final int mapType = 0x7f010059;

        public static final int cameraBearing = 0x7f01005a;

        public static final int cameraTargetLat = 0x7f01005b;

        public static final int cameraTargetLng = 0x7f01005c;

        public static final int cameraTilt = 0x7f01005d;

        public static final int cameraZoom = 0x7f01005e;

        public static final int liteMode = 0x7f01005f;

        public static final int uiCompass = 0x7f010060;

        public static final int uiRotateGestures = 0x7f010061;

        public static final int uiScrollGestures = 0x7f010062;

        public static final int uiTiltGestures = 0x7f010063;

        public static final int uiZoomControls = 0x7f010064;

        public static final int uiZoomGestures = 0x7f010065;

        public static final int useViewLifecycle = 0x7f010066;

        public static final int zOrderOnTop = 0x7f010067;

        public static final int uiMapToolbar = 0x7f010068;

        public static final int ambientEnabled = 0x7f010069;
    }
}
