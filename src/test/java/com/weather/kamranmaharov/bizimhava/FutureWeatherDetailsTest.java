/*
 * Tests FutureWeatherDetails on a forecast list whose entries lie whole hours from now, with local
 * time set to 10:00:30, then asks for the details of day 0, 1 or 3. Each entry's pressure,
 * humidity and wind are derived from its temperature, so one expected mean checks all four fields.
 * The icon map holds one 1x1 bitmap per icon code, so the tests can check by identity which bitmap
 * was picked.
 */
package com.weather.kamranmaharov.bizimhava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The forecast day filter, its means and its most frequent weather. */
@RunWith(RobolectricTestRunner.class)
public class FutureWeatherDetailsTest {
    private final Map<String, Bitmap> icons = new HashMap<>();
    private final JSONArray list = new JSONArray();

    @Before
    public void tenInTheMorning() {
        // At 10:00:30 an entry h hours ahead falls at 10 + h o'clock: -2 is 08:00 today, 13 is
        // 23:00 today, 14 to 37 are tomorrow and 38 onwards the day after.
        Host.localTimeNow(10, 0);
        for (String icon : new String[] {"01d", "10d", "10n"}) {
            icons.put(icon, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
    }

    @After
    public void restoreTimeZone() {
        // Null restores the JVM's own zone, so the shifted zone does not carry into later tests.
        TimeZone.setDefault(null);
    }

    private void entry(int hoursAhead, double temp, String description, String icon) throws Exception {
        // dt is in whole seconds, as in the service's forecast, so the milliseconds are divided by
        // 1000 after the hours are added.
        long dt = (System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hoursAhead)) / 1000;
        list.put(new JSONObject().put("dt", dt)
                .put("main", new JSONObject().put("temp", temp).put("pressure", 1000 + temp).put("humidity", 2 * temp))
                .put("wind", new JSONObject().put("speed", temp / 10))
                .put("weather", new JSONArray().put(new JSONObject().put("description", description).put("icon", icon))));
    }

    private FutureWeatherDetails day(int day) throws Exception {
        return new FutureWeatherDetails(new JSONObject().put("list", list), icons, day);
    }

    @Test
    public void keepsOnlyTheEntriesOfItsDayAndAveragesThem() throws Exception {
        entry(-2, 50, "rain", "10d");  // today, 08:00
        entry(13, 50, "rain", "10d");  // today, 23:00
        entry(15, 10, "rain", "10n");  // tomorrow, 01:00
        entry(20, 12, "clear", "01d");
        entry(37, 14, "rain", "10n");  // tomorrow, 23:00
        entry(40, 50, "clear", "01d"); // in two days, 02:00
        FutureWeatherDetails tomorrow = day(1);
        // Tomorrow's entries are 10, 12 and 14, giving a mean of 12. Pressure 1000 + t then gives
        // 1012, humidity 2t gives 24 and wind t/10 gives 1.2, each shown with two decimals and its
        // unit.
        assertEquals("12.00 ℃", tomorrow.getTemperature());
        assertEquals("1012.00 hPa", tomorrow.getPressure());
        assertEquals("24.00%", tomorrow.getHumidity());
        assertEquals("1.20 m/s", tomorrow.getWindSpeed());
        List<DataPointDetails> strip = tomorrow.getTemperatureList();
        assertEquals(3, strip.size());
        assertEquals("01:00", strip.get(0).getTime());
        assertEquals("14.00 ℃", strip.get(2).getTemperature());
        // Day 0 keeps both the 08:00 and 23:00 entries, so hours of today that have passed stay in
        // its strip.
        assertEquals(2, day(0).getTemperatureList().size());
    }

    @Test
    public void commonestWeatherWinsAndTiesGoToTheFirstToReachTheCount() throws Exception {
        entry(15, 1, "rain", "10d");
        entry(16, 1, "clear", "01d");
        entry(17, 1, "clear", "01d");
        entry(18, 1, "rain", "10d");
        // Rain and clear both count 2 here, but clear reached 2 at the third entry and rain only
        // at the fourth, so clear is expected.
        assertEquals("clear", day(1).getWeatherDescription());
        assertSame(icons.get("01d"), day(1).getImageIcon());
        entry(19, 1, "rain", "10d");
        // A fifth entry raises rain to 3, so it now wins outright.
        assertEquals("rain", day(1).getWeatherDescription());
        assertSame(icons.get("10d"), day(1).getImageIcon());
        // No entry on that day.
        assertEquals("good weather", day(3).getWeatherDescription());
        assertSame(icons.get("10n"), day(3).getImageIcon());
    }
}
