/*
 * Holds the app-wide constants as static finals: default date and charset, delays in milliseconds,
 * filter choices and their defaults, intent extra keys, location and map settings, size limits,
 * activity request codes, and the line limits used to collapse long text.
 */
package com.obnefen.naturbasen.base;

public class Constants {

    public static final String DEFAULT_UPDATE_TIME = "1970-01-01";
    public static final String UTF_8 = "utf-8";

    /**
     * Each delay is computed in int arithmetic and then widened to long. The largest, one week, is
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int, so nothing overflows.
     * Two minutes works out to 120,000 ms.
     */
    public static final long VALIDATE_USER_DELAY_TIME = 2 * 60 * 1000; //Two minutes
    public static final long UPDATE_DELAY_TIME = 30 * 60 * 1000; //thirty minutes
    public static final long UPDATE_DATABASE_DELAY_TIME = 7 * 24 * 60 * 60 * 1000; //One week
    public static final long MAX_LAST_LOCATION_TIME = 5 * 60 * 1000; //Five minutes

    /**
     * Default positions are zero-based indexes that line up with the values declared below.
     * Position 4 of 1, 3, 7, 10, 14 is 14, which matches FILTER_DELTA_DAY_DEFAULT. Position 9 of
     * the ten radius values is 5000, which matches FILTER_RADIUS_DEFAULT.
     */
    public static final int FILTER_DELTA_DAY_DEFAULT_POS = 4;
    public static final int FILTER_RADIUS_DEFAULT_POS = 9;
    public static final int FILTER_SPECIES_DEFAULT_POS = 0;
    public static final String FILTER_DELTA_DAY_1 = "1";
    public static final String FILTER_DELTA_DAY_3 = "3";
    public static final String FILTER_DELTA_DAY_7 = "7";
    public static final String FILTER_DELTA_DAY_10 = "10";
    public static final String FILTER_DELTA_DAY_14 = "14";
    public static final String FILTER_DELTA_DAY_DEFAULT = "14";

    public static final String FILTER_RADIUS_100 = "100";
    public static final String FILTER_RADIUS_200 = "200";
    public static final String FILTER_RADIUS_300 = "300";
    public static final String FILTER_RADIUS_400 = "400";
    public static final String FILTER_RADIUS_500 = "500";
    public static final String FILTER_RADIUS_1000 = "1000";
    public static final String FILTER_RADIUS_2000 = "2000";
    public static final String FILTER_RADIUS_3000 = "3000";
    public static final String FILTER_RADIUS_4000 = "4000";
    public static final String FILTER_RADIUS_5000 = "5000";
    public static final String FILTER_RADIUS_DEFAULT = "5000";

    public static final String FILTER_SPECIES_DEFAULT = "0";

    public static final String INTENT_LOCATION_ID = "INTENT_LOCATION_ID";
    public static final String INTENT_SPECIES_ID = "INTENT_SPECIES_ID";
    public static final String INTENT_UNTAGGED_OBSERVATION_ID = "INTENT_UNTAGGED_OBSERVATION_ID";
    public static final String INTENT_DATE = "INTENT_DATE";
    public static final String INTENT_ACCURACY = "INTENT_ACCURACY";
    public static final String INTENT_LATITUDE = "INTENT_LATITUDE";
    public static final String INTENT_LONGITUDE = "INTENT_LONGITUDE";
    public static final String INTENT_SPECIES = "INTENT_SPECIES";
    public static final String INTENT_OBSERVATION = "INTENT_OBSERVATION";
    public static final String INTENT_OBSERVATION_ID = "INTENT_OBSERVATION_ID";
    public static final String INTENT_OBS_LOCATION = "INTENT_OBS_LOCATION";
    public static final String INTENT_GOTO_AFTER_LOGIN = "INTENT_GO_TO_AFTER_LOGIN";
    public static final String INTENT_DIRECT_SEARCH = "INTENT_DIRECT_SEARCH";

    public static final int FAST_INTERVAL_CEILING_IN_MILLISECONDS = 50;
    public static final int UPDATE_INTERVAL_IN_MILLISECONDS = 100;
    public static final float ACCURACY_REQUIREMENT = 500f;
    public static final float MINIMUM_DISTANCE_CHANGE = 10;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public static final int MAX_IMAGE_SIZE = 640;
    public static final int photoSize = 640;
    public static final int OBSERVATION_LIST_LENGTH_LIMIT = 200;
    public static final int DEFAULT_LIMIT = 100;

    public static final double MAX_AREA_SIZE = 10.0;

    /**
     * Request codes are distinct ints, so a result handler can tell which request a returned
     * result belongs to.
     */
    public static final int INTENT_SELECT_IMG = 12192;
    public static final int INTENT_TAKE_PHOTO = 43891;
    public static final int REQUEST_CODE_CREATE = 2223;
    public static final int REQUEST_CODE_MY_OBSERVATION = 2224;
    public static final int REQUEST_CODE_WHERE_AM_I = 2225;
    public static final int REQUEST_CODE_WHAT_IS_THAT = 2226;
    public static final int REQUEST_CODE_ATLAS = 2227;
    public static final int REQUEST_CODE_SEARCH = 2228;
    public static final int REQUEST_CODE_OBSERVATION = 2229;

    /**
     * A text is collapsed only when it reaches 6 + 3 = 9 lines, and it is then cut to 6. Text of 7
     * or 8 lines is therefore never hidden behind a button for just one or two lines.
     */
    public static final int MAX_NUMBER_OF_LINES = 6;
    public static final int MAX_NUMBER_OF_LINES_HYSTERESIS = 3;


}
