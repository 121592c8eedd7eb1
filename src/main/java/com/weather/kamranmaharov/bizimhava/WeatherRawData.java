/*
 * Bundles the loader's result: the current-conditions JSON, the forecast JSON and icon bitmaps
 * keyed by icon code. The fragment treats either JSON object being null as no data.
 */
package com.weather.kamranmaharov.bizimhava;

import android.graphics.Bitmap;

import java.util.Map;

import org.json.JSONObject;

public class WeatherRawData {
    public final JSONObject actualWeather;
    public final JSONObject predictedWeather;
    public final Map<String, Bitmap> iconToImage;

    public WeatherRawData(JSONObject actualWeather, JSONObject predictedWeather, Map<String, Bitmap> iconToImage) {
        this.actualWeather = actualWeather;
        this.predictedWeather = predictedWeather;
        this.iconToImage = iconToImage;
    }
}
