/*
 * For each of the NUM_PAGES pages in turn, moves the pager there, waits for the loads, and prints
 * the page's six fields and its hourly strip as time and temperature pairs. It then draws the
 * whole window into a PNG under target. The local OpenWeatherMap server is stopped in finally,
 * even when a page fails.
 */
package com.weather.kamranmaharov.bizimhava;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import openweathermap.OpenWeatherMapStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs MainActivity under Robolectric against the OpenWeatherMap
 * stand-in, prints what each of the five pages shows and writes target/page-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        HttpServer server = OpenWeatherMapStandIn.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.pager);
            for (int num = 0; num < MainActivity.NUM_PAGES; num++) {
                pager.setCurrentItem(num, false);
                // The loads are drained after each move, so pages created by the move have loaded
                // before they are read.
                Host.finishLoads();
                View page = Host.page(activity, num);
                System.out.println("Page " + num + ": " + Host.text(page, R.id.city_field)
                        + " | " + Host.text(page, R.id.current_temperature_field)
                        + " | " + Host.text(page, R.id.weatherDescription)
                        + " | " + Host.text(page, R.id.pressure) + " | " + Host.text(page, R.id.humidity)
                        + " | " + Host.text(page, R.id.windspeed));
                StringBuilder strip = new StringBuilder("  hourly:");
                ViewGroup hourly = page.findViewById(R.id.hourlyView);
                for (int i = 0; i < hourly.getChildCount(); i++) {
                    strip.append(' ').append(Host.text(hourly.getChildAt(i), R.id.datapointtime))
                            .append(' ').append(Host.text(hourly.getChildAt(i), R.id.datapointtemp)).append(';');
                }
                System.out.println(strip);
                View screen = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size, so the shot covers the whole
                // window, not only the page; NATIVE graphics mode makes the draw below paint real
                // pixels.
                Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(shot));
                // The target folder must already exist, or FileOutputStream throws
                // FileNotFoundException.
                File png = new File("target", "page-" + num + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality of 100 is ignored.
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  screenshot: " + png);
            }
        } finally {
            server.stop(0);
        }
    }
}
