/*
 * Common view of the weather for one page: display strings, a main icon and hourly data points,
 * implemented for current conditions and for a forecast day.
 */
package com.weather.kamranmaharov.bizimhava;

import android.graphics.Bitmap;

import java.util.List;

public interface WeatherDetails {
    String getCityName();
    String getCountryName();
    String getTemperature();
    String getHumidity();
    String getPressure();
    String getWeatherDescription();
    String getWindSpeed();
    String getSunrise();
    String getSunset();
    Bitmap getImageIcon();
    List<DataPointDetails> getTemperatureList();
}
