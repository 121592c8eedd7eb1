/*
 * Decodes an image stream into a Bitmap for the icon cache.
 */
package com.weather.kamranmaharov.bizimhava.deserializers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Converts InputStream containing image to
 * Bitmap
 */
public class BitmapDeserializer implements Deserializer<Bitmap> {
    @Override
    public Bitmap deserialize(InputStream inputStream) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeStream(inputStream);
    }
}
