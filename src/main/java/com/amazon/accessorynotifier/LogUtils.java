/*
 * Static wrappers over android.util.Log: a class's simple name serves as the tag, and debug lines,
 * error lines and errors with a throwable's stack trace go to the Android log under it.
 */
package com.amazon.accessorynotifier;

import android.util.Log;

/**
 * LogUtils writes the app's debug and error lines to the Android log under each class's tag.
 */
public class LogUtils {

    // Returns the tag of the given class: its simple name.
    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void logd(String tag, String message) {
        Log.d(tag, message);
    }

    public static void loge(String tag, String message) {
        Log.e(tag, message);
    }

    public static void loge(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
