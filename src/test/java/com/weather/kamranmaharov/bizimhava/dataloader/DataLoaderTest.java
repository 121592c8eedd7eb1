/*
 * Exercises CachedDataLoader through load, which gives it a lambda fetcher that counts its calls
 * and serves a given JSON text or null, plus the JSON deserializer and serializer, a fixed key and
 * the city 587084. Each test thus controls what a fetch returns and, through savedMinutesAgo, the
 * save time kept for the cache file; fetches shows whether a load reached the fetcher or was
 * served from the file. The last test goes through DataLoader.loadData to the local OpenWeatherMap
 * server with an empty key.
 */
package com.weather.kamranmaharov.bizimhava.dataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.weather.kamranmaharov.bizimhava.Host;
import com.weather.kamranmaharov.bizimhava.WeatherRawData;
import com.weather.kamranmaharov.bizimhava.deserializers.JsonDeserializer;
import com.weather.kamranmaharov.bizimhava.serializers.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import openweathermap.OpenWeatherMapStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file cache's rules, and what a load gives when the server refuses it. */
@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getFilesDir(), "587084_current");
    private final SharedPreferences descriptors = context.getSharedPreferences("FileDescriptors", Context.MODE_PRIVATE);
    private int fetches;

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(null);
    }

    private JSONObject load(RetentionParams retention, String served) {
        // The file name is the one the app uses for the current weather of 587084, in the app's
        // files directory.
        return new CachedDataLoader<>(context, file.getName(), (apiKey, param) -> {
            fetches++;
            return served == null ? null : new ByteArrayInputStream(served.getBytes(StandardCharsets.UTF_8));
        }, new JsonDeserializer(), new JsonSerializer(), "key", "587084", retention).load();
    }

    private void savedMinutesAgo(long minutes) {
        // Save times are kept in FileDescriptors under the file's absolute path, in milliseconds;
        // rewriting one backdates the file without touching its content.
        descriptors.edit().putLong(file.getAbsolutePath(),
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)).commit();
    }

    @Test
    public void fetchIsSavedWithItsTimeAndServedFromTheFileWhileFresh() throws Exception {
        long before = System.currentTimeMillis();
        assertEquals(21.5, load(RetentionParams.CURRENT, "{\"cod\":200,\"temp\":21.5}").getDouble("temp"), 0);
        assertTrue(file.exists());
        long saved = descriptors.getLong(file.getAbsolutePath(), 0);
        assertTrue(saved >= before && saved <= System.currentTimeMillis());

        // A new fetch would give 30; getting 21.5 with only one fetch shows that the saved file
        // was read.
        assertEquals(21.5, load(RetentionParams.CURRENT, "{\"cod\":200,\"temp\":30}").getDouble("temp"), 0);
        assertEquals(1, fetches);
    }

    @Test
    public void expiresAfterItsRetentionAndWeatherAtMidnight() throws Exception {
        Host.localTimeNow(12, 0);
        load(RetentionParams.CURRENT, "{\"cod\":200,\"temp\":1}");
        savedMinutesAgo(15);
        // At 15 minutes old the file is expected to be fresh for FUTURE, which returns the saved
        // 1, but stale for CURRENT, which fetches 2.
        assertEquals(1, load(RetentionParams.FUTURE, "{\"cod\":200,\"temp\":2}").getInt("temp"));
        assertEquals(2, load(RetentionParams.CURRENT, "{\"cod\":200,\"temp\":2}").getInt("temp"));
        assertEquals(2, fetches);

        // Saved ten minutes ago, before midnight.
        Host.localTimeNow(0, 5);
        savedMinutesAgo(10);
        // At 00:05:30, a file saved ten minutes earlier dates from yesterday; ICON still serves
        // it, while CURRENT is expected to fetch again.
        assertEquals(2, load(RetentionParams.ICON, "{\"cod\":200,\"temp\":3}").getInt("temp"));
        assertEquals(3, load(RetentionParams.CURRENT, "{\"cod\":200,\"temp\":3}").getInt("temp"));
        assertEquals(3, fetches);
    }

    @Test
    public void nothingIsSavedWhenTheFetchFailsOrCodIsNot200() {
        // A null stream and a cod of "404", a string as the service sends it, are both expected to
        // give null and leave no file behind.
        assertNull(load(RetentionParams.CURRENT, null));
        assertNull(load(RetentionParams.CURRENT, "{\"cod\":\"404\",\"message\":\"city not found\"}"));
        assertFalse(file.exists());
    }

    @Test
    public void refusedKeyGivesNoWeather() throws Exception {
        HttpServer server = OpenWeatherMapStandIn.start();
        try {
            // An empty key makes the server answer 401, so both halves of the result are expected
            // to be null.
            WeatherRawData data = DataLoader.loadData(context, "", 587084);
            assertNull(data.actualWeather);
            assertNull(data.predictedWeather);
        } finally {
            server.stop(0);
        }
    }
}
