package az.sferamedia.ovladpayi.widgets;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int clinic_widget_image = 2131362043;
    }

    public static final class layout {
        private layout() {}

        public static int clinic_widget_image = 2131558632;
    }

    public static final class string {
        private string() {}

        public static int widget_calendar_description = 2131952080;
        public static int widget_calendar_name = 2131952081;
        public static int widget_clinic_card_description = 2131952082;
        public static int widget_clinic_card_name = 2131952083;
        public static int widget_content_description = 2131952084;
        public static int widget_pregnancy_description = 2131952085;
        public static int widget_pregnancy_name = 2131952086;
        public static int widget_up_next_description = 2131952087;
        public static int widget_up_next_name = 2131952088;
    }

    public static final class xml {
        private xml() {}

        public static int widget_calendar_info = 2132148239;
        public static int widget_clinic_card_info = 2132148240;
        public static int widget_pregnancy_info = 2132148241;
        public static int widget_up_next_info = 2132148242;
    }
}
