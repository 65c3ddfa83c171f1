package com.example.webistealarm;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int refresh=0x7f020002;
        public static final int thumbsdown3=0x7f020003;
        public static final int thumbsup3=0x7f020004;
        public static final int titlebar=0x7f020005;
    }
    public static final class id {
        public static final int AddUsername=0x7f080016;
        public static final int ChangeAutoSMS=0x7f080018;
        public static final int ChangePeriod=0x7f080017;
        public static final int ChooseCarer=0x7f080019;
        public static final int ClearLog=0x7f080012;
        public static final int DeleteCarer=0x7f08001a;
        public static final int GPS=0x7f08001c;
        public static final int GPSinterval=0x7f08001b;
        public static final int ThreeG=0x7f08001e;
        public static final int ViewAcel=0x7f080011;
        public static final int ViewAcelLog=0x7f080015;
        public static final int Wifi=0x7f08001d;
        public static final int about=0x7f080014;
        public static final int btn_no=0x7f080002;
        public static final int btn_yes=0x7f080001;
        public static final int button1=0x7f080009;
        public static final int button2=0x7f080005;
        public static final int button3=0x7f080006;
        public static final int button4=0x7f08000c;
        public static final int currentsettings=0x7f080013;
        public static final int editText1=0x7f08000a;
        public static final int editText2=0x7f080010;
        public static final int imageView1=0x7f080007;
        public static final int modeList3=0x7f08000b;
        public static final int passwordtxt=0x7f08000f;
        public static final int textView1=0x7f080003;
        public static final int textView2=0x7f080004;
        public static final int titlebar=0x7f08000d;
        public static final int toggleButton1=0x7f080008;
        public static final int txt_dia=0x7f080000;
        public static final int usernametxt=0x7f08000e;
    }
    public static final class layout {
        public static final int activity_dialog=0x7f030000;
        public static final int activity_log=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_missed_dialog=0x7f030003;
        public static final int activity_newusername=0x7f030004;
    }
    public static final class menu {
        public static final int activity_log=0x7f070000;
        public static final int activity_main=0x7f070001;
    }
    public static final class raw {
        public static final int albertine=0x7f040000;
        public static final int nokiasms=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_version=0x7f050001;
        public static final int initial_instruction=0x7f050004;
        public static final int menu_settings=0x7f050002;
        public static final int title_activity_main=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int Theme_Dialog=0x7f060001;
    }
}
