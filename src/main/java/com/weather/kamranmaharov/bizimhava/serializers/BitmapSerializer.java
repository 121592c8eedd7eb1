/*
 * Writes a Bitmap to a file as PNG for the icon cache.
 */
package com.weather.kamranmaharov.bizimhava.serializers;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Save Bitmap to specified file
 */
public class BitmapSerializer implements Serializer<Bitmap> {

    @Override
    public void serialize(Bitmap object, File file) {
        FileOutputStream out = null;

        try {
            // If the file cannot be opened, the error is only logged and nothing is written; out
            // stays null, so the finally block skips closing.
            out = new FileOutputStream(file);
            object.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    // Flush before close so buffered bytes reach the file; errors here are only
                    // logged.
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
