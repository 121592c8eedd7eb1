package com.weather.kamranmaharov.bizimhava.dataloader;

/**
 *
 * Defines how long local data is valid
 * in a case it is not removed before
 * that.
 */

public enum RetentionParams {
    // Actual weather data is valid for 14 minutes,
    // except it is invalidated at midnight.
    CURRENT(14, true),
    // Prediction data is valid for 42 minutes,
    // but is also invalidated at midnight.
    FUTURE(42, true),
    // Icons are valid for 30 days
    // and do not have to be invalidated
    // at midnight.
    ICON(30 * 24 * 60, false);


    private long retentionMinutes;
    private boolean redownloadMidnight; // should data be invalidated at 00:00

    RetentionParams(long retentionMinutes, boolean redownloadMidnight) {
        this.retentionMinutes = retentionMinutes;
        this.redownloadMidnight = redownloadMidnight;
    }

    public boolean getRedownloadMidnight() {
        return redownloadMidnight;
    }

    public long getRetentionMilliseconds() {
        // retention time information stored
        // as minutes, but in code it is represented
        // as milliseconds
        return retentionMinutes * 60 * 1000;
    }
}
