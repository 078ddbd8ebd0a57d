package com.pelrezo.seeder;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int LinearLayout=0x7f070005;
        public static final int ScrollView=0x7f070003;
        public static final int autoStartCheckBox=0x7f070009;
        public static final int availableEntropyLabel=0x7f07000e;
        public static final int bottomBar=0x7f070004;
        public static final int enableSeederLabel=0x7f070001;
        public static final int entropyBar=0x7f07000d;
        public static final int entropyText=0x7f07000c;
        public static final int extendIoQueueCheckBox=0x7f070008;
        public static final int rngdPerformanceProfileLabel=0x7f07000a;
        public static final int rngdPerformanceProfileSpinner=0x7f07000b;
        public static final int seederConfigurationLabel=0x7f070006;
        public static final int seederOnOffButton=0x7f070000;
        public static final int spinner=0x7f07000f;
        public static final int suspendRngdOnSleepCheckBox=0x7f070007;
        public static final int topBar=0x7f070002;
    }
    public static final class layout {
        public static final int activity_main_panel=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main_panel=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int title_activity_main_panel=0x7f040003;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
