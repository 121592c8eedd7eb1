package com.weather.kamranmaharov.bizimhava.remotefetchers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches icons of weather. These icons are available on
 * OpenWeatherMap API, on OPEN_WEATHER_MAP_API url.
 *
 */
public class RemoteIconFetcher implements RemoteFetcher {

    private static final String OPEN_WEATHER_MAP_API = "https://openweathermap.org/img/w/%s.png";

    @Override
    public InputStream getData(String api_key, String param) {
        InputStream inputStream = null;
        try {
            // param defines weather condition (sunny, cloudy, thunder, raining, dewy, etc.),
            // and API will return us respective image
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
