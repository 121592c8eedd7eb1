package com.weather.kamranmaharov.bizimhava;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric: waits for the pages' loads and finds a page's view.
 */
public final class Host {
    private Host() {
    }

    /** Waits until every load queued so far has run, then runs their onPostExecute. */
    public static void finishLoads() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the loads queued after this call until the returned latch is counted down. */
    static CountDownLatch holdLoads() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /**
     * Sets the default time zone so that the local time now is hour:minute and 30 seconds, which
     * leaves half a minute either way for times cut to whole seconds and for the loads.
     */
    public static void localTimeNow(int hour, int minute) {
        long day = TimeUnit.DAYS.toMillis(1);
        long offset = (TimeUnit.SECONDS.toMillis(hour * 3600 + minute * 60 + 30) - System.currentTimeMillis() % day) % day;
        if (offset > day / 2) {
            offset -= day;
        } else if (offset <= -day / 2) {
            offset += day;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Host"));
    }

    static View page(MainActivity activity, int num) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (((ArrayListFragment) fragment).mNum == num && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("page " + num + " has no view");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
