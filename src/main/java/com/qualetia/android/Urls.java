/*
 * Holds the fixed server endpoints and the request parameter keys as constants; the class cannot
 * be instantiated.
 */
package com.qualetia.android;

final class Urls {

    static final String AD_SERVER_URL = "https://r.ads.example/ad";
    static final String IMAGE_SERVER_URL = "https://i.ads.example";

    private Urls() {
        //private constructor to prevent instantiation; only static members
    }


    /**
     * Each constant carries its own request key, and that key need not match the constant name:
     * RELATION_STATUS sends relationship_status and VIDEO_VIEW_LENGTH sends video_view_secs.
     */
    static enum Param {
        APP_ID("app_id"),
        ANDROID_ID("android_id"),
        TEST_MODE("test_mode"),
        MARKET_APP_ID("market_app_id"),
        APP_VERSION("app_version"),
        USER_INFO("user_info"),
        SEQUENCE("sequence"),
        CONNECTION_TYPE("connection_type"),
        SCREEN_WIDTH("screen_width"),
        SCREEN_HEIGHT("screen_height"),
        SDK_VERSION("sdk_version"),
        LOCAL_TIME("local_time"),
        TIME_SINCE_APP_OPENED("time_since_app_opened"),
        VIEW_ID("view_id"),
        VIEW_SEQUENCE("view_id_sequence"),
        TIME_SINCE_VIEW_OPENED("time_since_view_opened"),
        CARRIER("carrier"),
        FORMAT_TYPE("format_type"),
        CONTINUATION_TOKEN("continuation_token"),
        GENDER("gender"),
        EDUCATION("education"),
        RELATION_STATUS("relationship_status"),
        AGE("age"),
        SEARCH_TERMS("search_terms"),
        BIRTHDAY("birthday"),
        INTEREST("interest"),
        KEYWORD("keyword"),
        VIDEO_VIEW_LENGTH("video_view_secs"),
        VIDEO_TOTAL_LENGTH("video_length_secs"),
        LAYOUT_TEXT_INFO("layout_text_info");

        private final String paramName;

        private Param(String value) {
            this.paramName = value;
        }

        /**
         * Returns the key given at construction rather than name(), so request building must use
         * this.
         */
        String getName() {
            return paramName;
        }
    }

}
