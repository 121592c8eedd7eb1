/*
 * Writes a JSONObject's compact text form to a file, deleting the file on any write, flush or
 * close failure.
 */
package com.weather.kamranmaharov.bizimhava.serializers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Save JSONObject to specified file
 */
public class JsonSerializer implements Serializer<JSONObject> {
    @Override
    public void serialize(JSONObject object, File file) {
        FileWriter out = null;

        try {
            out = new FileWriter(file);
            out.write(object.toString());
        } catch (IOException e) {
            e.printStackTrace();
            // a failed write leaves no file, so the cache fetches again
            file.delete();
        } finally {
            try {
                if (out != null) {
                    // The nested finally closes the writer even when flush throws, and that
                    // failure still reaches the outer catch that deletes the file.
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
    }
}
