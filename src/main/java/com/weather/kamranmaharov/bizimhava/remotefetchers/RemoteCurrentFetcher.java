package com.weather.kamranmaharov.bizimhava.remotefetchers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather of a city. It is available on
 * OpenWeatherMap API, on OPEN_WEATHER_MAP_API url.
 *
 */
public class RemoteCurrentFetcher implements RemoteFetcher {

    private static final String OPEN_WEATHER_MAP_API =
            "https://api.openweathermap.org/data/2.5/weather?id=%s&units=metric";

    @Override
    public InputStream getData(String api_key, String param) {
        InputStream inputStream = null;
        try {
            // param is the city id
            URL url = new URL(String.format(OPEN_WEATHER_MAP_API, param));
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("x-api-key",api_key);

            inputStream = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }
}
