package es.zenvavio.sineview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int sv_sine_alpha = 2130904227;
        public static final int sv_sine_amplitude = 2130904228;
        public static final int sv_sine_animation_time_millis = 2130904229;
        public static final int sv_sine_color = 2130904230;
        public static final int sv_sine_fill = 2130904231;
        public static final int sv_sine_periods_to_show = 2130904232;
        public static final int sv_sine_phase = 2130904233;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int[] SineView = new int[]{R.attr.sv_sine_alpha, R.attr.sv_sine_amplitude, R.attr.sv_sine_animation_time_millis, R.attr.sv_sine_color, R.attr.sv_sine_fill, R.attr.sv_sine_periods_to_show, R.attr.sv_sine_phase};
        public static final int SineView_sv_sine_alpha = 0;
        public static final int SineView_sv_sine_amplitude = 1;
        public static final int SineView_sv_sine_animation_time_millis = 2;
        public static final int SineView_sv_sine_color = 3;
        public static final int SineView_sv_sine_fill = 4;
        public static final int SineView_sv_sine_periods_to_show = 5;
        public static final int SineView_sv_sine_phase = 6;

        private styleable() {
        }
    }
}
