/*
 * Turns request payloads into UTF-8 bytes for an HTTP body: a Gson JSON object as its JSON text,
 * or a string map as URL-encoded form fields.
 */
package com.obdevan.android.library.utilities.dataconversion;

import android.net.Uri;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DataConversionHelper {

    public static byte[] getBytesFromJsonObject(JsonObject jsonObject) {
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Form data such as "email=a%40b.com&password=x".
     */
    public static byte[] getUrlEncodedBytesFromParametersMap(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // The '&' goes before every pair except the first, so an empty map gives zero bytes
            // and one entry gives "k=v" alone.
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Uri.encode escapes '&' and '=' inside keys and values, so they cannot split a pair;
            // pairs follow the map's iteration order.
            builder.append(Uri.encode(parameter.getKey())).append('=').append(Uri.encode(parameter.getValue()));
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }
}
