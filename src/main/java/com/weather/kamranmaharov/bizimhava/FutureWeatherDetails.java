/*
 * Summarises one forecast day from the multi-entry forecast JSON for the details interface. Each
 * aggregate getter walks the "list" array and keeps the entries whose day offset from now, counted
 * by daydiff, equals the day given at construction. It then averages a numeric field or picks the
 * most frequent description or icon. City and country come from the forecast's "city" object, and
 * sunrise and sunset return null. JSON errors are printed, and the string getters then return
 * null.
 */
package com.weather.kamranmaharov.bizimhava;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureWeatherDetails implements WeatherDetails {
    private JSONObject jsonObject;
    private Map<String, Bitmap> iconToImage;
    /**
     * Day offset compared against daydiff: 1 means tomorrow, 2 the day after, and so on.
     */
    private int day;

    public FutureWeatherDetails(JSONObject jsonObject, Map<String, Bitmap> iconToImage, int day) {
        this.jsonObject = jsonObject;
        this.iconToImage = iconToImage;
        this.day = day;
    }

    @Override
    public String getCityName() {
        String cityName = null;
        try {
            cityName = jsonObject.getJSONObject("city").getString("name").toUpperCase(Locale.US);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cityName;
    }

    @Override
    public String getCountryName() {
        String countryName = null;
        try {
            countryName = jsonObject.getJSONObject("city").getString("country");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryName;
    }

    // Counts days forward from now until the day of month matches the future date
    private static int daydiff(Calendar future, Calendar now) {
        // Works on a copy, so the caller's now is not advanced; e.g. now on the 30th of a 30-day
        // month and an entry on the 2nd gives 2.
        Calendar cursor = (Calendar)now.clone();
        int result = 0;
        // Only the day of month is compared, so an entry on today's date gives 0.
        while(cursor.get(Calendar.DATE) != future.get(Calendar.DATE)) {
            result++;
            cursor.add(Calendar.DATE, 1);
        }
        return result;
    }
    @Override
    public String getTemperature() {
        String res = null;
        try {
            JSONArray list = jsonObject.getJSONArray("list");
            double total_temp = 0;
            int data_count = 0;
            Calendar now = Calendar.getInstance();
            // now and future are built once per call; future is reused for each entry by resetting
            // its time.
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
                    total_temp += detailed.getJSONObject("main").getDouble("temp");
                    ++data_count;
                }
            }
            // Mean of the matching temperatures, so 20, 22 and 24 give "22.00 ℃".
            res = String.format("%.2f", total_temp/data_count) + " ℃";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getHumidity() {
        String res = null;
        try {
            JSONArray list = jsonObject.getJSONArray("list");
            double total_humidity = 0;
            int data_count = 0;
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
                    total_humidity += detailed.getJSONObject("main").getDouble("humidity");
                    ++data_count;
                }
            }
            // Average humidity with a literal percent sign, so 60 and 70 give "65.00%".
            res = String.format("%.2f%%", total_humidity/data_count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getPressure() {
        String res = null;
        try {
            JSONArray list = jsonObject.getJSONArray("list");
            double total_pressure = 0;
            int data_count = 0;
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
                    total_pressure += detailed.getJSONObject("main").getDouble("pressure");
                    ++data_count;
                }
            }
            // Average pressure, so 1010 and 1014 give "1012.00 hPa".
            res = String.format("%.2f hPa", total_pressure/data_count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getWeatherDescription() {
        String res = null;
        try {
            // Counts each description among the day's entries. The chosen one changes only on a
            // strictly higher count, so for "clear, rain" clear wins the tie, and for "rain,
            // clear, rain" rain wins with 2. With no matching entries the fixed default text is
            // returned.
            Map<String, Integer> map = new HashMap<String, Integer>();
            int max_count = 0;
            String desc = "good weather";
            JSONArray list = jsonObject.getJSONArray("list");
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
                    JSONObject weather = detailed.getJSONArray("weather").getJSONObject(0);
                    String current_desc = weather.getString("description");
                    Integer count = map.get(current_desc);
                    if (count == null)
                        count = 0;
                    count = count + 1;
                    map.put(current_desc, count);
                    if (count > max_count) {
                        max_count = count;
                        desc = current_desc;
                    }
                }
            }
            res = desc;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getWindSpeed() {
        String res = null;
        try {
            JSONArray list = jsonObject.getJSONArray("list");
            double total_speed = 0;
            int data_count = 0;
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
                    total_speed += detailed.getJSONObject("wind").getDouble("speed");
                    ++data_count;
                }
            }
            // Two decimals here, while current conditions format wind speed with one.
            res = String.format("%.2f", total_speed/data_count) + " m/s";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getSunrise() {
        // Sun times are not read from the forecast data; callers get null.
        return null;
    }

    @Override
    public String getSunset() {
        return null;
    }

    @Override
    public Bitmap getImageIcon() {
        Bitmap res = null;
        try {
            // Same majority count as getWeatherDescription, applied to icon keys. A fixed fallback
            // key is used when no entry matches the day, and the chosen key is then looked up in
            // the icon map.
            Map<String, Integer> map = new HashMap<String, Integer>();
            int max_count = 0;
            String icon = "10n";
            JSONArray list = jsonObject.getJSONArray("list");
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
                    JSONObject weather = detailed.getJSONArray("weather").getJSONObject(0);
                    String current_icon = weather.getString("icon");
                    Integer count = map.get(current_icon);
                    if (count == null)
                        count = 0;
                    count = count + 1;
                    map.put(current_icon, count);
                    if (count > max_count) {
                        max_count = count;
                        icon = current_icon;
                    }
                }
            }
            res = iconToImage.get(icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public List<DataPointDetails> getTemperatureList() {
        // Collects one data point per entry on the selected day, in array order, for the hourly
        // strip.
        List<DataPointDetails> temperatures = new ArrayList<DataPointDetails>();
        try {
            JSONArray list = jsonObject.getJSONArray("list");
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            Calendar future = Calendar.getInstance();
            for(int i = 0; i < list.length(); i++) {
                JSONObject detailed = list.getJSONObject(i);
                long timestamp = Long.parseLong(detailed.getString("dt")) * 1000;
                future.setTimeInMillis(timestamp);
                if(daydiff(future, now) == day) {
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
            e.printStackTrace();
        }
        return temperatures;
    }
}
