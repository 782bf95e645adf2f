/*
 * Bundles the objects the notifier code needs for one context: the context itself, the system
 * NotificationManager, the private SharedPreferences file named by the activity_name string
 * resource, and a TimeUtils supplied by the caller. All four are set once in the package-private
 * constructor, and the getters only log and return them. Every holder built from the same context
 * therefore reads and writes the same preference file.
 */
package com.amazon.accessorynotifier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * AccessoryUtilsInfo Class for initializing activity/service and fetching
 * its details.
 */
public class AccessoryUtilsInfo {

    private Context mContext;
    private NotificationManager mNotificationManager;
    private SharedPreferences mPreferences;
    private TimeUtils mTimeUtilObj;
    private static final String TAG = LogUtils.getTag(AccessoryUtilsInfo.class);

    AccessoryUtilsInfo(Context context, TimeUtils timeUtilObj) {
        mContext = context;
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mPreferences =
                mContext.getSharedPreferences(mContext.getString(R.string.activity_name),
                        Context.MODE_PRIVATE);
        mTimeUtilObj = timeUtilObj;
    }

    public Context getContext() {
        LogUtils.logd(TAG, "Inside getContext");
        return mContext;
    }

    public NotificationManager getNotificationManager() {
        LogUtils.logd(TAG, "Inside getNotificationManager");
        return mNotificationManager;
    }

    public SharedPreferences getSharedPreferences() {
        LogUtils.logd(TAG, "Inside getSharedPreferences");
        return mPreferences;
    }

    public TimeUtils getTimeUtils() {
        LogUtils.logd(TAG, "Inside getTimeUtils");
        return mTimeUtilObj;
    }
}
