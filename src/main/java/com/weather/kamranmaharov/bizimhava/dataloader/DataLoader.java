/*
 * Loads everything the weather screen needs for one city: current conditions and forecast JSON,
 * then one bitmap per icon code found in them, each through its own CachedDataLoader with its own
 * cache file and retention policy. The two JSON loads must run first because the icon codes are
 * read out of their results. Any of these loads can yield null, and the result is still built from
 * whatever was obtained.
 */
package com.weather.kamranmaharov.bizimhava.dataloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.weather.kamranmaharov.bizimhava.WeatherRawData;
import com.weather.kamranmaharov.bizimhava.deserializers.BitmapDeserializer;
import com.weather.kamranmaharov.bizimhava.deserializers.JsonDeserializer;
import com.weather.kamranmaharov.bizimhava.remotefetchers.RemoteCurrentFetcher;
import com.weather.kamranmaharov.bizimhava.remotefetchers.RemoteIconFetcher;
import com.weather.kamranmaharov.bizimhava.remotefetchers.RemotePredictionFetcher;
import com.weather.kamranmaharov.bizimhava.serializers.BitmapSerializer;
import com.weather.kamranmaharov.bizimhava.serializers.JsonSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main model class for data retrieval.
 * First tries to locally load the data
 * and if it is not possible (i.e. data is not present
 * or is outdated), it retrieves it remotely
 */
public class DataLoader {
    /**
     * Cache file names are built as cityId + DELIM + suffix, so city 42 uses "42_current" and
     * "42_predicted" inside the app files dir.
     */
    private static final String CURRENT = "current";
    private static final String PREDICTED = "predicted";
    private static final String DELIM = "_";

    /**
     * Missing data is not reported as an error; null results from the loaders are passed into
     * WeatherRawData as they are.
     */
    public static WeatherRawData loadData(Context context, String api_key, int cityId) {

        String actualFileName = cityId + DELIM + CURRENT;

        CachedDataLoader<JSONObject> actualDataLoader =
                new CachedDataLoader<>(context, actualFileName,
                        new RemoteCurrentFetcher(),
                        new JsonDeserializer(),
                        new JsonSerializer(), api_key,
                        String.valueOf(cityId),
                        RetentionParams.CURRENT);

        JSONObject actualWeather = actualDataLoader.load();

        String predictedFileName = cityId + DELIM + PREDICTED;

        CachedDataLoader<JSONObject> predictedDataLoader =
                new CachedDataLoader<>(context, predictedFileName,
                        new RemotePredictionFetcher(),
                        new JsonDeserializer(),
                        new JsonSerializer(), api_key,
                        String.valueOf(cityId), RetentionParams.FUTURE);

        JSONObject predictedWeather = predictedDataLoader.load();

        List<String> icons = new ArrayList<>();

        // actual weather data and prediction has an
        // icon
        try {
            // Only the first entry of "weather" is used. If actualWeather is null, the
            // NullPointerException here is caught below and no icons are collected at all, not
            // even forecast ones.
            JSONObject weather = actualWeather.getJSONArray("weather").getJSONObject(0);
            String icon = weather.getString("icon");
            icons.add(icon);

            // One icon code per forecast point is appended after the current icon, so the list can
            // hold the same code many times.
            JSONArray dataPoints = predictedWeather.getJSONArray("list");
            for (int i = 0; i < dataPoints.length(); i++) {
                JSONObject dataPoint = dataPoints.getJSONObject(i);
                JSONObject dataWeather = dataPoint.getJSONArray("weather").getJSONObject(0);
                String dataIcon = dataWeather.getString("icon");
                icons.add(dataIcon);
            }
        } catch (JSONException | NullPointerException e) {
            // On a malformed point, the codes gathered before it are kept and the later points are
            // skipped.
            e.printStackTrace();
        }

        Map<String, Bitmap> iconToImage = new HashMap<>();

        // for each icon, we should load icons as bitmaps
        for (String icon : icons) {

            // Icon caches also use the "_current" suffix, so code X is stored as "X_current";
            // repeated codes share one file, so after the first fetch later loads normally read it
            // from cache.
            String iconFileName = icon + DELIM + CURRENT;

            CachedDataLoader<Bitmap> iconDataLoader =
                    new CachedDataLoader<>(context, iconFileName,
                            new RemoteIconFetcher(),
                            new BitmapDeserializer(),
                            new BitmapSerializer(), api_key,
                            icon, RetentionParams.ICON);

            // A failed icon load stores null under its code, and a repeated code overwrites the
            // same map key.
            iconToImage.put(icon, iconDataLoader.load());
        }

        // return the raw data
        return new WeatherRawData(actualWeather, predictedWeather, iconToImage);
    }
}
