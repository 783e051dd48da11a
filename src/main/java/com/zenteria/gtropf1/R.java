package com.zenteria.gtropf1;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;

        private drawable() {
        }
    }

    public static final class id {
        public static int connectButton = 2131230852;
        public static int errorMessage = 2131230911;
        public static int errorTitle = 2131230912;
        public static int errorView = 2131230913;
        public static int formatCircle = 2131230932;
        public static int formatLabel = 2131230933;
        public static int formatRadioGroup = 2131230934;
        public static int formatRectangle = 2131230935;
        public static int formatSquare = 2131230936;
        public static int labelTextInput = 2131230974;
        public static int labelTextLayout = 2131230975;
        public static int previewCard = 2131231105;
        public static int previewImage = 2131231106;
        public static int printButton = 2131231107;
        public static int printerStatus = 2131231108;
        public static int progressBar = 2131231109;
        public static int progressIndicator = 2131231110;
        public static int qrContentInput = 2131231113;
        public static int qrContentLayout = 2131231114;
        public static int retryButton = 2131231120;
        public static int titleText = 2131231225;
        public static int webView = 2131231259;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_print = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int base_url = 2131755039;
        public static int error_google_signin = 2131755076;
        public static int error_google_signin_cancelled = 2131755077;
        public static int error_network = 2131755079;
        public static int error_token_unavailable = 2131755080;
        public static int error_webview_callback = 2131755081;
        public static int google_web_client_id = 2131755085;
        public static int loading = 2131755098;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GTROPF1 = 2131821163;

        private style() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035054;
        public static int purple_500 = 2131035055;
        public static int purple_700 = 2131035056;
        public static int teal_200 = 2131035069;
        public static int teal_700 = 2131035070;
        public static int white = 2131035073;

        private color() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
