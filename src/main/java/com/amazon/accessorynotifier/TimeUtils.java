package com.amazon.accessorynotifier;

/**
 * TimeUtils help in intializing and getting the current StartTime
 *
 */
public class TimeUtils {
    private final static String TAG = LogUtils.getTag(TimeUtils.class);

    private long mStartTime;

    /**
     * Paramaterized Constructor of the TimeUtils
     *
     * @param startTime  The start time
     */
    TimeUtils(long startTime) {
        // Compared against System.nanoTime() when recording metrics, so it must come from that
        // clock.
        mStartTime = startTime;
    }

    /**
     * Returns the StartTime Variable
     * @return Start Time
     */
    public long getStartTime() {
        LogUtils.logd(TAG, "Inside getStartTime");
        return mStartTime;
    }
}
