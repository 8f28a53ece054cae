/*
 * Holds the fixed keys and values shared across the app, all of them compile-time constants
 * inlined where they are used. Most entries are key names whose meaning depends on the code that
 * reads them. CAMERA_PACKAGE is the package that ActionUtil.openCamera launches, and the ACTION_
 * entries are intent action strings. NOT_SHOW_AGAIN_DEFAULT is the only value here that is not a
 * string.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.util

object Constant {
    const val PREMIUM = "PREMIUM"
    const val PICK_PHONE = "PICK_PHONE"
    const val POCKET_MODE = "pocket_mode";
    const val WAVE_PROXIMITY = "WAVE_PROXIMITY";
    const val SCHEDULE = "schedule";
    const val VIBRATION_CHECK = "VIBRATION_CHECK"
    const val VIBRATION = "VIBRATION"
    const val HOME_SCREEN = "HOME_SCREEN"
    const val HOME_BUTTON = "HOME_BUTTON"
    /**
     * openCamera tries no other package, so a device without this one opens no camera.
     */
    const val CAMERA_PACKAGE = "com.sec.android.app.camera"
    const val MAIN_TAG = "MAIN_TAG_ROOT"
    const val SCREEN_LOCK = "SCREEN_LOCK"
    const val ENABLE = "ENABLE"
    const val LOCK_TYPE = "LOCK_TYPE"
    const val START_TIME = "start_time"
    const val END_TIME = "end_time"
    const val FAQ_TAG = "FAQ_TAG"
    const val VERTICAL_POSITION = "VERTICAL_POSITION";
    const val LICENSE_KEY = "YOUR_LICENSE_KEY";
    const val MOBILE_ADS_ID = "YOUR_ADMOB_APP_ID"
    const val PRODUCT_ID = "com.ralvador.screenonandoff.tapswitch.onoff";
    const val LANGUAGE = "LANGUAGE";

    const val FRAGMENT_DATA = "FRAGMENT_DATA";
    const val NEED_ASK_REVIEW = "NEED_ASK_REVIEW";
    const val NOTE_TIME_FOR_ASK = "NOTE_TIME_FOR_ASK";

    const val BEHAVIOR_TAG = "BEHAVIOR_TAG";


    const val NOT_SHOW_AGAIN = "NOT_SHOW_AGAIN";
    /**
     * This is the boolean default paired with the NOT_SHOW_AGAIN key.
     */
    const val NOT_SHOW_AGAIN_DEFAULT = false

    const val VOLUME_BUTTON = "VOLUME_BUTTON";
    const val ACTION_NEVER_DIE = "com.agooday.doubletap.ACTION_NEVER_DIE"
    const val ACTION_ENABLE = "com.agooday.doubletap.ACTION_ENABLE"

}
