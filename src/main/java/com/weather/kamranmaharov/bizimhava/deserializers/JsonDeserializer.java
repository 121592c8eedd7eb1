/*
 * Reads a whole stream as text and parses it as a JSON object, rejecting responses whose "cod"
 * field is not 200.
 */
package com.weather.kamranmaharov.bizimhava.deserializers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Converts InputStream containing JSON to
 * Object JSONObject
 */

public class JsonDeserializer implements Deserializer<JSONObject> {
    @Override
    public JSONObject deserialize(InputStream inputStream) {
        JSONObject jsonObject = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer json = new StringBuffer(1024);
            String tmp = "";
            while ((tmp = reader.readLine()) != null)
                json.append(tmp).append("\n");
            reader.close();

            jsonObject = new JSONObject(json.toString());
            // If parsing succeeded but "cod" is missing, getInt throws and the catch lets the
            // parsed object be returned; a parse failure returns null.
            if (jsonObject.getInt("cod") != 200) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
