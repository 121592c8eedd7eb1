/*
 * Holds one forecast point for a row of the hourly strip: its time in milliseconds, its values
 * preformatted to two decimals, and its icon bitmap.
 */
package com.weather.kamranmaharov.bizimhava;

import android.graphics.Bitmap;

import java.util.Calendar;

public class DataPointDetails {
    private final Long timestamp;
    private final String temperature;
    private final String pressure;
    private final String humidity;
    private final Bitmap bitmap;

    public DataPointDetails(Long timestamp, Double temperature, Double pressure, Double humidity, Bitmap bitmap) {
        this.timestamp = timestamp;
        // Formatted once here with two decimals, so 18.0 becomes "18.00".
        this.temperature = String.format("%.2f", temperature);
        this.pressure = String.format("%.2f", pressure);
        this.humidity = String.format("%.2f", humidity);
        this.bitmap = bitmap;
    }

    public String getTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Each field is padded to two characters and every space is turned into 0, so 9 and 5 give
        // "09:05", in the default time zone.
        return String.format("%2s:%2s", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)).replace(' ', '0');
    }

    public String getTemperature() {
        return temperature + " ℃";
    }

    public String getPressure() {
        return pressure;
    }

    public String getHumidity() {
        return humidity;
    }

    public Bitmap getImageIcon() {
        return bitmap;
    }
}
