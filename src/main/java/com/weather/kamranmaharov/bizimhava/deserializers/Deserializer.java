package com.weather.kamranmaharov.bizimhava.deserializers;

import java.io.InputStream;

/**
 * Converts InputStream to specified
 * Object of generic type T
 */

public interface Deserializer<T> {
    T deserialize(InputStream inputStream);
}
