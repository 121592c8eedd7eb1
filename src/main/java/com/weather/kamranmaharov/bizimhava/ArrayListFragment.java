/*
 * Shows one page of weather. When its view is created it inflates the layout, requests an ad and
 * starts a background load of raw weather data. The loader reads the saved city id, fetches the
 * data off the main thread and hands the result to render. render chooses current conditions for
 * page 0 or a forecast day for pages 1 to 4, both through the WeatherDetails interface. A progress
 * dialog is scheduled half a second after the load starts and is suppressed if the load finishes
 * first; render then fills a top panel, a middle panel of pressure, humidity and wind, and a
 * scrolling row of data points.
 */
package com.weather.kamranmaharov.bizimhava;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.weather.kamranmaharov.bizimhava.dataloader.DataLoader;

import java.util.List;

public class ArrayListFragment extends Fragment {
    /**
     * Page index read from the arguments in onCreate; render treats 0 as current weather and 1 to
     * 4 as a forecast day offset.
     */
    int mNum;

    /**
     * Factory that stores the page index in the arguments bundle under "num", which the framework
     * keeps when it recreates the fragment, instead of passing it to a constructor.
     */
    static ArrayListFragment newInstance(int num) {
        ArrayListFragment f = new ArrayListFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * Root view and inflater kept from onCreateView, because render runs later from the loader's
     * onPostExecute and needs both to find panels and to inflate data point rows.
     */
    private View v;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the page defaults to 1, the first forecast day.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    /**
     * Progress dialog with a flag that the loader sets when loading ends, so a show request that
     * arrives afterwards is ignored.
     */
    public static class DelayedProgressDialog extends ProgressDialog {
        private boolean disabled = false;
        public DelayedProgressDialog(Context context) {
            super(context);
        }

        public void disable() {
            disabled = true;
        }
        public boolean isDisabled() {
            return disabled;
        }
    }

    /**
     * Handler bound to one dialog; a delayed message sent to it shows that dialog unless the
     * dialog's flag already says loading has ended.
     */
    private static class ProgressHandler extends Handler {
        private DelayedProgressDialog dialog;

        public ProgressHandler(DelayedProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // Only show the dialog if loading has not finished yet
            if(!dialog.isDisabled()) {
                dialog.setMessage("Loading...");
                dialog.show();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is stored before the loader starts, since render reads v when the result
        // arrives.
        v = inflater.inflate(R.layout.fragment_layout, container, false);
        this.inflater = inflater;
        new WeatherRawDataLoader(this).execute();

        AdView mAdView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return v;
    }

    /**
     * Background task: onPreExecute schedules the dialog, doInBackground loads data through the
     * activity captured at construction, and onPostExecute, on the main thread, closes the dialog
     * and calls render.
     */
    private static class WeatherRawDataLoader extends AsyncTask<Void, Void, WeatherRawData> {
        ArrayListFragment fragment;
        private DelayedProgressDialog dialog;
        private Activity activity;

        public WeatherRawDataLoader(ArrayListFragment fragment) {
            this.fragment = fragment;
            // The dialog and the activity are taken from the fragment here, so the loader must be
            // constructed while the fragment is attached; the load then still runs after it is
            // detached, as when the screen turns.
            this.dialog = new DelayedProgressDialog(this.fragment.getContext());
            this.activity = this.fragment.getActivity();
        }

        @Override
        protected void onPreExecute() {
            ProgressHandler handler = new ProgressHandler(dialog);
            // The dialog appears only if loading takes longer than 500 ms; a quicker load disables
            // it in onPostExecute before the message is handled.
            handler.sendMessageDelayed(new Message(), 500);
        }

        @Override
        protected WeatherRawData doInBackground(Void... params) {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            // City id saved in the activity's private preferences under "cityId", with a fixed
            // default when none has been saved.
            int cityId = prefs.getInt("cityId", 587084);
            return DataLoader.loadData(activity,
                    activity.getString(R.string.open_weather_maps_app_id),
                    cityId);
        }

        @Override
        protected void onPostExecute(WeatherRawData result) {
            // Disabling before dismissing covers both orders: if the delayed message has not fired
            // yet it will do nothing, and if it already fired the showing dialog is closed.
            dialog.disable();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            fragment.render(result);
        }
    }


    /**
     * Builds a WeatherDetails for this page from the raw data and writes its values into the three
     * panels; when either JSON object is null, only the description field is set, to a
     * no-connection message.
     */
    public void render(WeatherRawData rawData) {
        ViewGroup rootView = v.findViewById(R.id.content_main);
        WeatherDetails details = null;
        if(rawData.actualWeather != null && rawData.predictedWeather != null) {
            if(mNum == 0) {
                details = new CurrentWeatherDetails(rawData.actualWeather, rawData.predictedWeather, rawData.iconToImage);
            } else if(mNum < 5) {
                details = new FutureWeatherDetails(rawData.predictedWeather, rawData.iconToImage, mNum);
            }
            RelativeLayout topPanel = rootView.findViewById(R.id.top_panel);
            TextView cityField = topPanel.findViewById(R.id.city_field);
            TextView currentTemperatureField = topPanel.findViewById(R.id.current_temperature_field);
            ImageView weatherIcon = topPanel.findViewById(R.id.weatherIcon);
            TextView weatherDescription = topPanel.findViewById(R.id.weatherDescription);

            cityField.setText(details.getCityName() + ", " + details.getCountryName());
            // A city and country label longer than 10 characters, such as a 12-character one, is
            // switched to a fixed 25dp text size.
            if(cityField.getText().length() > 10) {
                cityField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            }
            currentTemperatureField.setText(details.getTemperature());
            weatherIcon.setImageBitmap(details.getImageIcon());
            weatherDescription.setText(details.getWeatherDescription());

            LinearLayout middlePanel = rootView.findViewById(R.id.middlePanel);
            drawMiddle(middlePanel, details);

            HorizontalScrollView bottomPanel = rootView.findViewById(R.id.bottomPanel);
            drawBottom(bottomPanel, details, inflater);
        } else {
            RelativeLayout topPanel = rootView.findViewById(R.id.top_panel);
            TextView weatherDescription = topPanel.findViewById(R.id.weatherDescription);
            weatherDescription.setText("No internet connection");
        }
    }

    public void drawMiddle(LinearLayout middlePanel, WeatherDetails details) {
        TextView pressure = middlePanel.findViewById(R.id.pressure);
        pressure.setText(details.getPressure());
        TextView humidity = middlePanel.findViewById(R.id.humidity);
        humidity.setText(details.getHumidity());
        TextView windspeed = middlePanel.findViewById(R.id.windspeed);
        windspeed.setText(details.getWindSpeed());
    }

    /**
     * Inflates one row per data point into the horizontal strip, alternating two background
     * colours by position (even, odd), and fills each row's time, icon and temperature.
     */
    public void drawBottom(HorizontalScrollView bottomPanel, WeatherDetails details, LayoutInflater inflater) {
        LinearLayout hourlyView = bottomPanel.findViewById(R.id.hourlyView);

        List<DataPointDetails> temperatureList = details.getTemperatureList();
        int dp_cnt = 0;
        for(DataPointDetails dataPointDetails : temperatureList) {
            // attachToRoot is false, so the row is returned unattached and is added explicitly
            // with addView below.
            View datapointView = inflater.inflate(R.layout.datapoint_layout, hourlyView, false);
            if (dp_cnt % 2 == 0)
                datapointView.setBackgroundColor(0xff669900);
            else
                datapointView.setBackgroundColor(0xff99cc00);
            dp_cnt++;
            TextView dataPointTime = datapointView.findViewById(R.id.datapointtime);
            ImageView dataPointImage = datapointView.findViewById(R.id.datapointimage);
            TextView dataPointTemp = datapointView.findViewById(R.id.datapointtemp);

            dataPointTime.setText(dataPointDetails.getTime());
            dataPointImage.setImageBitmap(dataPointDetails.getImageIcon());
            dataPointTemp.setText(dataPointDetails.getTemperature());

            hourlyView.addView(datapointView);
        }
    }
}
