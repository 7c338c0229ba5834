package com.rentato.watch;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2130903043;
        public static int card = 2130903046;
        public static int line = 2130903055;
        public static int text = 2130903062;
        public static int accent = 2130903040;
        public static int muted = 2130903056;
        public static int launcher_bg = 2130903054;
    
        private color() {}
    }

    public static final class drawable {
        public static int card_bg = 2131034114;
        public static int chip_bg = 2131034115;
        public static int mode_bg = 2131034286;
        public static int radio_bg = 2131034301;
        public static int btn_round = 2131034113;
        public static int btn_play = 2131034112;
        public static int ic_fullscreen = 2131034203;
        public static int ic_fullscreen_exit = 2131034204;
        public static int ic_play = 2131034207;
        public static int ic_pause = 2131034206;
        public static int ic_settings = 2131034208;
        public static int pill_live = 2131034300;
        public static int logo_bg = 2131034209;
        public static int ic_launcher_foreground = 2131034205;
    
        private drawable() {}
    }

    public static final class string {
        public static int pause = 2131492965;
        public static int play = 2131492966;
        public static int app_name = 2131492870;
        public static int tv = 2131492974;
        public static int radio = 2131492967;
        public static int live = 2131492952;
        public static int more_news = 2131492959;
        public static int latest_news = 2131492951;
        public static int no_news = 2131492960;
        public static int fullscreen = 2131492950;
        public static int cancel = 2131492878;
        public static int save = 2131492970;
        public static int address_hint = 2131492866;
        public static int address_reset = 2131492867;
        public static int settings = 2131492972;
        public static int saver = 2131492971;
        public static int unreachable = 2131492975;
        public static int connecting = 2131492879;
        public static int now_fmt = 2131492964;
        public static int about_fmt = 2131492864;
        public static int address_bad = 2131492865;
        public static int all = 2131492868;
        public static int no_radio = 2131492961;
        public static int no_tv = 2131492962;
        public static int nothing = 2131492963;
        public static int radio_playing = 2131492968;
        public static int radio_stopped = 2131492969;
        public static int zoom_fill = 2131492976;
        public static int zoom_fit = 2131492977;
    
        private string() {}
    }

    public static final class xml {
        public static int network = 2131689472;
    
        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
    
        private mipmap() {}
    }

    public static final class id {
        public static int root = 2131165335;
        public static int scroll = 2131165337;
        public static int header = 2131165300;
        public static int station = 2131165342;
        public static int status = 2131165343;
        public static int settings = 2131165338;
        public static int modes = 2131165315;
        public static int modeTv = 2131165314;
        public static int modeRadio = 2131165313;
        public static int radioPanel = 2131165329;
        public static int radioPlay = 2131165330;
        public static int radioName = 2131165328;
        public static int radioState = 2131165331;
        public static int stage = 2131165341;
        public static int fullscreen = 2131165299;
        public static int saver = 2131165336;
        public static int now = 2131165324;
        public static int newsList = 2131165318;
        public static int moreNews = 2131165316;
        public static int chips = 2131165235;
        public static int aboutBox = 2131165184;
        public static int aboutTitle = 2131165186;
        public static int aboutText = 2131165185;
        public static int below = 2131165229;
        public static int cats = 2131165233;
        public static int chipsScroll = 2131165236;
        public static int video = 2131165366;
        public static int logo = 2131165310;
        public static int siteBox = 2131165339;
        public static int contactList = 2131165238;
    
        private id() {}
    }

    public static final class layout {
        public static int main = 2131296269;
    
        private layout() {}
    }

    public static final class style {
        public static int Theme_Watch = 2131558444;
        public static int ModeButton = 2131558433;
        public static int Chip = 2131558400;
    
        private style() {}
    }
}
