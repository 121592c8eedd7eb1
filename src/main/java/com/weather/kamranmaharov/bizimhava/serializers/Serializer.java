package com.weather.kamranmaharov.bizimhava.serializers;

import java.io.File;

/**
 * Saves object of generic type T to specified file.
 */
public interface Serializer<T> {
    void serialize(T object, File file);
}
