/*
 * Drives MainActivity end to end under Robolectric against a local OpenWeatherMap server started
 * before each test; the expected texts come from that server's data. Each test builds the activity
 * through start, which can first store a city id in the activity's own preferences. It then waits
 * for the pages' background loads with Host.finishLoads and reads a page's views through Host.page
 * and Host.text. After each test the loads are drained before the server stops, and the default
 * time zone is restored.
 */
package com.weather.kamranmaharov.bizimhava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import openweathermap.OpenWeatherMapStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the app does, through MainActivity against the OpenWeatherMap stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        server = OpenWeatherMapStandIn.start();
    }

    @After
    public void stop() throws Exception {
        Host.finishLoads();
        server.stop(0);
        TimeZone.setDefault(null);
    }

    private static MainActivity start(Integer cityId) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        if (cityId != null) {
            // The id is written before setup so that it is there when onCreate and the pages'
            // loads read it; commit writes it at once, where apply would not.
            controller.get().getPreferences(Context.MODE_PRIVATE).edit().putInt("cityId", cityId).commit();
        }
        // setup runs create, start, postCreate, resume and visible, so the pager and its first
        // pages exist when this returns.
        return controller.setup().get();
    }

    /** Checks the city, temperature, description, pressure, humidity and wind that a page shows. */
    private static void assertShows(View page, String... texts) {
        // The texts must come in this order; fewer than six texts end in an
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.city_field, R.id.current_temperature_field, R.id.weatherDescription,
                R.id.pressure, R.id.humidity, R.id.windspeed};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], Host.text(page, ids[i]));
        }
    }

    @Test
    public void startsWithFivePagesEachAskingForItsAd() {
        MainActivity activity = start(null);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int num = 0; num < 5; num++) {
            // Moving without smooth scrolling and then idling the main looper lets the pager
            // create that position's fragment and view before it is looked up.
            pager.setCurrentItem(num, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Host.page(activity, num).findViewById(R.id.adView) instanceof AdView);
        }
    }

    @Test
    public void todayShowsCurrentConditionsAndTheHourlyStrip() throws Exception {
        MainActivity activity = start(null);
        Host.finishLoads();
        View page = Host.page(activity, 0);
        // These are the server's values for the default city, 587084, the id in the cache file
        // names below; wind has one decimal here, two on the forecast pages.
        assertShows(page, "BAKU, AZ", "8.40 ℃", "broken clouds", "1021.00 hPa", "71.00%", "6.2 m/s");
        // The icon, like the weather, comes over HTTPS: the stand-in refuses plain HTTP.
        assertNotNull(((BitmapDrawable) ((ImageView) page.findViewById(R.id.weatherIcon)).getDrawable()).getBitmap());
        // The stand-in's entries 1 to 22 hours ahead; the one 25 hours ahead is left out.
        ViewGroup hourly = page.findViewById(R.id.hourlyView);
        assertEquals(8, hourly.getChildCount());
        assertEquals("3.80 ℃", Host.text(hourly.getChildAt(0), R.id.datapointtemp));
        assertEquals("5.70 ℃", Host.text(hourly.getChildAt(7), R.id.datapointtemp));
        // The strip's backgrounds alternate between two colours, starting with the darker one.
        assertEquals(0xff669900, ((ColorDrawable) hourly.getChildAt(0).getBackground()).getColor());
        assertEquals(0xff99cc00, ((ColorDrawable) hourly.getChildAt(1).getBackground()).getColor());
        assertEquals(0xff669900, ((ColorDrawable) hourly.getChildAt(2).getBackground()).getColor());
    }

    @Test
    public void forecastPageShowsItsDaysMeansAndCommonestWeather() throws Exception {
        // At 00:30 the stand-in's entries 49 to 70 hours ahead fall on the day after tomorrow.
        Host.localTimeNow(0, 30);
        MainActivity activity = start(null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The loads are drained after the move, so pages created by the move have also loaded.
        Host.finishLoads();
        View page = Host.page(activity, 2);
        // The expected figures are the means and the commonest weather of that day's eight
        // entries.
        assertShows(page, "BAKU, AZ", "6.00 ℃", "light rain", "1013.13 hPa", "83.00%", "9.60 m/s");
        assertNotNull(((ImageView) page.findViewById(R.id.weatherIcon)).getDrawable());
        ViewGroup hourly = page.findViewById(R.id.hourlyView);
        assertEquals(8, hourly.getChildCount());
        // Local time 00:30:30 plus 49 hours is 01:30:30 two days on, shown cut to 01:30.
        assertEquals("01:30", Host.text(hourly.getChildAt(0), R.id.datapointtime));
        assertEquals("2.80 ℃", Host.text(hourly.getChildAt(0), R.id.datapointtemp));
    }

    @Test
    public void cityComesFromTheActivitysPreferences() throws Exception {
        // 498817 is a city in the server's data, and the page is expected to show it as SAINT
        // PETERSBURG, RU instead of the default city.
        MainActivity activity = start(498817);
        Host.finishLoads();
        TextView city = Host.page(activity, 0).findViewById(R.id.city_field);
        assertEquals("SAINT PETERSBURG, RU", city.getText().toString());
        // Longer than 10 characters: shrunk to 25dp.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                activity.getResources().getDisplayMetrics()), city.getTextSize(), 0.01f);
    }

    @Test
    public void loadsThroughTheFileCache() throws Exception {
        // Taken before any load, so that each saved time can be checked to fall within this test.
        long before = System.currentTimeMillis();
        MainActivity activity = start(null);
        Host.finishLoads();
        SharedPreferences descriptors = activity.getSharedPreferences("FileDescriptors", Context.MODE_PRIVATE);
        // Two weather files named by city id and kind, and two icon files named by icon code, each
        // with its save time kept in FileDescriptors under the file's absolute path.
        for (String name : new String[] {"587084_current", "587084_predicted", "04d_current", "10n_current"}) {
            File file = new File(activity.getFilesDir(), name);
            assertTrue(name, file.exists());
            long saved = descriptors.getLong(file.getAbsolutePath(), 0);
            assertTrue(name, saved >= before && saved <= System.currentTimeMillis());
        }
        // With the server stopped, the second activity can fill its page only from the files saved
        // above, which are still fresh.
        server.stop(0);
        // The page's view is taken before the loads finish and checked afterwards, once they have
        // filled it.
        View page = Host.page(start(null), 0);
        Host.finishLoads();
        assertEquals("BAKU, AZ", Host.text(page, R.id.city_field));
        assertNotNull(((ImageView) page.findViewById(R.id.weatherIcon)).getDrawable());
    }

    @Test
    public void unknownCityOrUnreachableServerShowsNoInternetConnection() throws Exception {
        // City id 1 is not in the server's data, so the server answers 404 city not found; the
        // page is expected to show the no-connection text and an empty city.
        MainActivity unknownCity = start(1);
        Host.finishLoads();
        assertEquals("No internet connection", Host.text(Host.page(unknownCity, 0), R.id.weatherDescription));
        assertEquals("", Host.text(Host.page(unknownCity, 0), R.id.city_field));

        // With the server stopped, connections to it fail, and page 1 shows that the forecast
        // pages fall back to the same text.
        server.stop(0);
        MainActivity unreachable = start(null);
        Host.finishLoads();
        assertEquals("No internet connection", Host.text(Host.page(unreachable, 1), R.id.weatherDescription));
    }

    @Test
    public void turningTheScreenWhileThePagesLoadKeepsTheAppRunning() throws Exception {
        // A copy-on-write list, because the handler can be called from load threads while the test
        // reads the list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception thrown on any thread is recorded instead of ending the run, so the
        // assertion below can show it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // holdLoads queues a waiting task on the serial executor, so every load queued after
            // it waits until countDown.
            CountDownLatch slow = Host.holdLoads();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The first pages' loads are still queued when the activity is made again.
            controller.recreate();
            // Releasing the hold lets the loads of both the destroyed and the new activity run;
            // finishLoads then delivers their results.
            slow.countDown();
            Host.finishLoads();
            // Comparing the list's text makes any recorded throwable appear in the failure
            // message.
            assertEquals("[]", crashes.toString());
            assertEquals("BAKU, AZ", Host.text(Host.page(controller.get(), 0), R.id.city_field));
        } finally {
            // Runs even when an assertion fails, so later tests get the usual handler back.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void loadingDialogOnlyForLoadsOver500Milliseconds() throws Exception {
        start(null);
        Host.finishLoads();
        // When the loads finish at once, no dialog appears even after a full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        CountDownLatch slow = Host.holdLoads();
        start(null);
        // The clock stands at 499 ms, just short of 500; the next 2 ms pass it, so the dialog must
        // appear between 499 and 501 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", shadowOf(dialog).getMessage().toString());
        slow.countDown();
        Host.finishLoads();
        // Every dialog shown during the test must be closed once the loads have ended.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }
}
