package com.obdevan.android.library.net.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.Globals;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes one JSON call. Arguments by position: context, url, method, body bytes (or null),
 * requires authentication, cache only, extra request headers (or null), the handler that gets
 * the reply. The handler's message holds "target_url" and either "response" (the body of a 2xx
 * reply) or "error" (what went wrong).
 */
public class MakeRequestTask extends AsyncTask<Object, Void, Void> {

    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(Object... params) {
        // Defaults go in first and the caller's headers after, so extra headers override them. A
        // picked file's Content-Type replaces application/json this way.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        // The token is sent only when the call requires authentication and one is held. Otherwise
        // the call goes out without it.
        if ((Boolean) params[4] && Globals.token != null) {
            headers.put("authentication-token", Globals.token);
        }
        if (params[6] != null) {
            headers.putAll((Map<String, String>) params[6]);
        }
        // Connection failures are put under "error", so the handler sees them the same as server
        // errors.
        reply((Handler) params[7], send((String) params[1], (String) params[2], (byte[]) params[3], headers, (Boolean) params[5], "error"));
        return null;
    }

    /**
     * Whether a reply holds a body whose JSON says "success": true.
     */
    public static boolean isSuccessful(Bundle reply) {
        try {
            // A reply without "response", or one whose body is not JSON, counts as unsuccessful.
            return new JSONObject(reply.getString("response", "{}")).optBoolean("success");
        } catch (JSONException e) {
            return false;
        }
    }

    static void reply(Handler handler, Bundle data) {
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Sends the request and reads the reply. A failure to connect is put under failureKey. With
     * cacheOnly the reply must come from the installed HTTP cache.
     */
    static Bundle send(String url, String method, byte[] body, Map<String, String> headers, boolean cacheOnly, String failureKey) {
        Bundle data = new Bundle();
        data.putString("target_url", url);
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws an IOException subclass and ends up under failureKey.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Checked before any body is written. getRequestProperties fails once the connection
            // is open.
            if (cacheOnly && !ApiClient.isResponseCached(url, method, connection.getRequestProperties())) {
                // A cache miss returns here without any network call.
                data.putString(failureKey, "Not in the cache: " + url);
                return data;
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // The error stream can be null. read then gives an empty string.
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Only 2xx yields "response". For example, 204 gives an empty "response", while 404
            // goes under "error".
            if (status / 100 == 2) {
                data.putString("response", text);
            } else {
                // For example, a 404 whose body is {"message":"Not found"} gives "Not found".
                // Without that message it gives "404 Not Found".
                data.putString("error", errorMessage(text, status + " " + connection.getResponseMessage()));
            }
        } catch (IOException e) {
            data.putString(failureKey, e.toString());
        } finally {
            // Runs on every path, including the early cache-miss return.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return data;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            // Always decoded as UTF-8, whatever charset the reply declares.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The server's own message where its reply has one, else the HTTP status.
     */
    private static String errorMessage(String body, String status) {
        try {
            String message = new JSONObject(body).optString("message");
            // An empty or non-JSON body, or a blank message, falls back to the status line.
            return message.isEmpty() ? status : message;
        } catch (Exception e) {
            return status;
        }
    }
}
