package com.weather.kamranmaharov.bizimhava.dataloader;

import android.content.Context;
import android.content.SharedPreferences;

import com.weather.kamranmaharov.bizimhava.deserializers.Deserializer;
import com.weather.kamranmaharov.bizimhava.remotefetchers.RemoteFetcher;
import com.weather.kamranmaharov.bizimhava.serializers.Serializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * Defines caching policy and caching mechanisms.
 * It loads data locally if possible,
 * and connects to remote server otherwise.
 * It is responsible for data to always
 * be saved in caches.
 */
public class CachedDataLoader<T>{

    private static final String FILE_DESCRIPTORS = "FileDescriptors";
    private final File file;
    private final Context context;
    private final RemoteFetcher fetcher;
    private final Deserializer<T> deserializer;
    private final Serializer<T> serializer;
    private final String api_key;
    private final String param;
    private final RetentionParams retentionParams;

    public CachedDataLoader(Context context, String fileName, RemoteFetcher fetcher,
                            Deserializer<T> deserializer, Serializer<T> serializer,
                            String api_key, String param, RetentionParams retentionParams) {
        this.context = context;
        file = new File(context.getFilesDir(), fileName);
        this.fetcher = fetcher;
        this.deserializer = deserializer;
        this.serializer = serializer;
        this.api_key = api_key;
        this.param = param;

        this.retentionParams = retentionParams;
    }

    private static Calendar getCalendar(long timestamp) {
        Date date = new Date(timestamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c;
    }

    private boolean isInsideFilesDir() {
        try {
            String base = context.getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public T load() {
        T object = null;
        if (!isInsideFilesDir()) {
            return null;
        }
        SharedPreferences filePreferences = context.getSharedPreferences(
                FILE_DESCRIPTORS, Context.MODE_PRIVATE);
        // we check the stored timestamp of the cached file
        // to determine if we should trust data locally or retrieve remotely
        // from server
        long lasttimestamp = filePreferences.getLong(file.getAbsolutePath(), 0);

        Calendar last = getCalendar(lasttimestamp);
        Calendar now = getCalendar(System.currentTimeMillis());
        if (file.exists() && (System.currentTimeMillis() - lasttimestamp <
                retentionParams.getRetentionMilliseconds())
                && (!retentionParams.getRedownloadMidnight() ||
                now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH))) {
            // local data is both present and valid,
            // now just deserialize to Object of type T
            try (FileInputStream reader = new FileInputStream(file)) {
                object = deserializer.deserialize(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // data is not present or not valid,
            // connect to remote server and retrieve InputStream
            InputStream inputStream = fetcher.getData(api_key, param);
            if (inputStream != null) {
                // if data is present remotely, deserialize to
                // Object of appropriate type
                object = deserializer.deserialize(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (object != null) {
                    // save the data locally, so the next time
                    // the same data is requested, it will be taken
                    // from local cache for performance
                    serializer.serialize(object, file);
                    // and update file descriptor info so that we have
                    // the correct timestamp for the data we just
                    // cached
                    filePreferences.edit().putLong(file.getAbsolutePath(),
                            System.currentTimeMillis()).apply();
                }
            }
        }

        return object;
    }
}
