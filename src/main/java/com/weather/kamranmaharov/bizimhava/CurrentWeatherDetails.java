/*
 * Presents the current-conditions JSON and the forecast JSON as display strings for the details
 * interface. The constructor caches the "main" object of current conditions, which the
 * temperature, humidity and pressure getters read; the other getters read the current object
 * directly. Each getter catches JSON errors, prints the trace and returns null for that value. The
 * data point list is built from forecast entries less than a full day ahead of now.
 */
package com.weather.kamranmaharov.bizimhava;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeatherDetails implements WeatherDetails {

    private JSONObject actualWeather;
    private JSONObject predictedWeather;
    /**
     * Cached in the constructor for the temperature, humidity and pressure getters; left null if
     * the lookup fails.
     */
    private JSONObject main;
    private Map<String, Bitmap> iconToImage;

    public CurrentWeatherDetails(JSONObject result, JSONObject forecast, Map<String, Bitmap> iconToImage) {
        this.actualWeather = result;
        this.predictedWeather = forecast;
        this.iconToImage = iconToImage;
        try {
            this.main = result.getJSONObject("main");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getCityName() {
        String cityName = null;
        try {
            cityName = actualWeather.getString("name").toUpperCase(Locale.US);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cityName;
    }

    @Override
    public String getCountryName() {
        String countryName = null;
        try {
            JSONObject sys = actualWeather.getJSONObject("sys");
            countryName = sys.getString("country");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryName;
    }

    @Override
    public String getTemperature() {
        String temperature = null;
        try {
            // Two decimals plus the Celsius sign, so 21.456 becomes "21.46 ℃"; String.format uses
            // the default locale, so the decimal separator can vary.
            temperature = String.format("%.2f", main.getDouble("temp")) + " ℃";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temperature;
    }

    @Override
    public String getHumidity() {
        String humidity = null;
        try {

            // %% yields a literal percent sign, so 65 becomes "65.00%".
            humidity = String.format("%.2f%%", main.getDouble("humidity"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return humidity;
    }

    @Override
    public String getPressure() {
        String pressure = null;
        try {
            pressure = String.format("%.2f hPa", main.getDouble("pressure"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pressure;
    }

    @Override
    public String getWeatherDescription() {
        String weatherDescription = null;
        try {
            JSONObject details = actualWeather.getJSONArray("weather").getJSONObject(0);
            weatherDescription = details.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return weatherDescription;
    }

    @Override
    public String getWindSpeed() {
        String windSpeed = null;
        try {
            JSONObject wind = actualWeather.getJSONObject("wind");
            // One decimal here, so 3.64 becomes "3.6 m/s".
            windSpeed = String.format("%.1f", wind.getDouble("speed")) + " m/s";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return windSpeed;
    }

    @Override
    public String getSunrise() {
        String sunrise = null;
        try {
            // The JSON holds seconds since the epoch; multiplying by 1000 gives the milliseconds
            // Calendar needs, and the hour and minute are read in the device's default time zone.
            long timestamp = actualWeather.getJSONObject("sys").getLong("sunrise") * 1000;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            // %2s right-aligns the number in two characters and the space becomes 0, so hour 7
            // gives "07".
            String hour = String.format("%2s", cal.get(Calendar.HOUR_OF_DAY)).replace(" ","0");
            String minute = String.format("%2s", cal.get(Calendar.MINUTE)).replace(" ","0");
            sunrise = hour + ":" + minute;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sunrise;
    }

    @Override
    public String getSunset() {
        String sunset = null;
        try {
            // Same conversion and zero padding as getSunrise, so hour 19 and minute 5 give
            // "19:05".
            long timestamp = actualWeather.getJSONObject("sys").getLong("sunset") * 1000;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            String hour = String.format("%2s", cal.get(Calendar.HOUR_OF_DAY)).replace(" ","0");
            String minute = String.format("%2s", cal.get(Calendar.MINUTE)).replace(" ","0");
            sunset = hour + ":" + minute;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sunset;
    }

    @Override
    public Bitmap getImageIcon() {
        Bitmap bm = null;
        try {
            // The icon key comes from the first entry of the weather array and is looked up in the
            // preloaded map; a key missing from the map yields null.
            JSONArray weathers = actualWeather.getJSONArray("weather");
            String iconkey = weathers.getJSONObject(0).getString("icon");
            bm = iconToImage.get(iconkey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    public List<DataPointDetails> getTemperatureList() {
        List<DataPointDetails> temperatures = new ArrayList<>();
        try {
            JSONArray list = predictedWeather.getJSONArray("list");
            for(int i = 0; i < list.length(); i++) {
                JSONObject detailed = list.getJSONObject(i);
                // dt is read as a string, parsed, and scaled from seconds to milliseconds.
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                Date date = new Date(timestamp);
                Date now = new Date();
                long millisDiff = date.getTime() - now.getTime();
                // TimeUnit conversion truncates toward zero, so an entry less than 24 hours ahead,
                // or in the past, gives 0 or less and is kept, while one 30 hours ahead gives 1
                // and is skipped.
                long daysDiff = TimeUnit.DAYS.convert(millisDiff, TimeUnit.MILLISECONDS);
                if(daysDiff <= 0) {
                    JSONObject main = detailed.getJSONObject("main");
                    temperatures.add(new DataPointDetails(
                            timestamp,
                            main.getDouble("temp"),
                            main.getDouble("pressure"),
                            main.getDouble("humidity"),
                            iconToImage.get(detailed.getJSONArray("weather").getJSONObject(0).getString("icon"))));
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, and the entries added before it are still returned.
            e.printStackTrace();
        }
        return temperatures;
    }
}
