package com.tech.freak.wizardpager;

public final class R {

    public static final class array {
        public static final int image_photo_sources = 2130903040;
    }

    public static final class color {
        public static final int review_green = 2131099848;
        public static final int step_pager_next_tab_color = 2131099856;
        public static final int step_pager_previous_tab_color = 2131099857;
        public static final int step_pager_selected_last_tab_color = 2131099858;
        public static final int step_pager_selected_tab_color = 2131099859;
        public static final int text_light = 2131099872;
    }

    public static final class dimen {
        public static final int list_item_height_small = 2131165346;
        public static final int list_item_padding_left = 2131165347;
        public static final int list_item_padding_right = 2131165348;
        public static final int step_pager_tab_height = 2131165384;
        public static final int step_pager_tab_spacing = 2131165385;
        public static final int step_pager_tab_width = 2131165386;
    }

    public static final class drawable {
        public static final int ic_person = 2131230963;
    }

    public static final class id {
        public static final int editTextInput = 2131296423;
        public static final int frameLayoutImageContainer = 2131296466;
        public static final int imageView = 2131296477;
        public static final int progressBar = 2131296649;
        public static final int textViewLocation = 2131296740;
        public static final int textViewLocationStatus = 2131296741;
    }

    public static final class layout {
        public static final int fragment_page = 2131427426;
        public static final int fragment_page_geo = 2131427427;
        public static final int fragment_page_image = 2131427428;
        public static final int fragment_page_text = 2131427429;
        public static final int list_item_review = 2131427446;
    }

    public static final class string {
        public static final int geo_status_found = 2131689727;
        public static final int geo_status_location = 2131689728;
        public static final int geo_status_searching = 2131689729;
        public static final int review = 2131689867;
    }

    public static final class style {
        public static final int WizardFormLabel = 2131755406;
        public static final int WizardPageContainer = 2131755407;
        public static final int WizardPageContent = 2131755408;
        public static final int WizardPageImage = 2131755409;
        public static final int WizardPageImageContainer = 2131755410;
        public static final int WizardPageTitle = 2131755411;
    }
}
