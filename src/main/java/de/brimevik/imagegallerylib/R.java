package de.brimevik.imagegallerylib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837541;
        public static final int loading_dummy = 2130837544;
    }
    public static final class id {
        public static final int albumSubTitle = 2131296279;
        public static final int albumThumbnail = 2131296277;
        public static final int albumTitle = 2131296278;
        public static final int albumlistFragment = 2131296329;
        public static final int imageGalleryFragment = 2131296276;
        public static final int thumbCheckBox = 2131296323;
        public static final int thumbImage = 2131296322;
        public static final int buttonContainerViewGroup = 2131296324;
        public static final int cancelSelectionButton = 2131296325;
        public static final int acceptSelectionButton = 2131296327;

        public static final int selectionLimitTextView = 2131296326;
        public static final int galleryGridView = 2131296328;
    }
    public static final class layout {
        public static final int album_activity_layout = 2130903042;
        public static final int image_gallery_item = 2130903065;
        public static final int image_gallery_layout = 2130903066;
        public static final int imagegallery_activity_layout = 2130903067;
        public static final int album_item = 2130903043;
    }
    public static final class string {
        public static final int title_choose_photoalbum = 2131361950;
        public static final int fb_app_id = 2131361952;
        public static final int btn_cancel_selection = 2131361945;
        public static final int btn_accept_selection = 2131361944;
        public static final int image_gallery_app_name = 2131361951;
        public static final int msg_prepare_photos = 2131361943;
        public static final int btn_insufficient_photos_proceed = 2131361947;
        public static final int btn_insufficient_photos_select_more = 2131361948;
        public static final int msg_insufficient_photos = 2131361946;
        public static final int msg_photo_limit_reached = 2131361949;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131427331;
        public static final int AppTheme = 2131427332;
    }
}
