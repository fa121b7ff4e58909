/*
 * Lets the system picker choose a file, reads the whole file into memory, posts it to the media
 * URL, and then finishes with the parsed media or shows a toast. The upload reports back through a
 * handler that holds only a weak reference to the activity. The picker is launched only when there
 * is no saved state, so a recreated activity waits for the pending result instead of opening a
 * second picker.
 */
package com.obdevan.android.library.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obdevan.android.library.R;
import com.obdevan.android.library.model.Media;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * Lets the user pick a file of the given MIME type, uploads it as media and hands the media back
 * in the "media" extra. Cancelling or a failed upload gives RESULT_CANCELED.
 */
public class MediaPickerActivity extends Activity {

    public static final String MIME_TYPE_KEY = "MIME_TYPE";
    private static final int PICK_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(getIntent().getStringExtra(MIME_TYPE_KEY))
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of the picker, or getting no URI, finishes without setResult, which leaves
        // the result as RESULT_CANCELED.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        // A provider may report no type; in that case the MIME type requested by the launching
        // intent is sent as Content-Type.
        String contentType = getContentResolver().getType(data.getData());
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ApiClient.getInstance().doCallWithByteBody(this, EnvironmentHelper.getMediaUrl(), "POST", true, in.readAllBytes(),
                    Collections.singletonMap("Content-Type", contentType != null ? contentType : getIntent().getStringExtra(MIME_TYPE_KEY)),
                    new UploadMediaHandler(this));
        } catch (IOException e) {
            // A file that cannot be read takes the same toast-and-finish path as a failed upload.
            onUploadFailed(e.toString());
        }
    }

    private void onUploadFailed(String message) {
        // Using the application context lets the toast stay on screen after the activity finishes.
        Toast.makeText(getApplicationContext(), getString(R.string.media_upload_failed_message, message), Toast.LENGTH_LONG).show();
        finish();
    }

    private static class UploadMediaHandler extends Handler {

        private final WeakReference<MediaPickerActivity> activity;

        UploadMediaHandler(MediaPickerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            try {
                // A missing response becomes "{}", which has no success flag and so falls to the
                // failure path.
                JSONObject json = new JSONObject(data.getString("response", "{}"));
                if (json.optBoolean("success")) {
                    Media media = new Gson().fromJson(json.getJSONObject("media").toString(), Media.class);
                    activity.get().setResult(RESULT_OK, new Intent().putExtra("media", media));
                    activity.get().finish();
                    return;
                }
                // The network layer's error text comes first; without it the server's message is
                // shown, or an empty string if neither exists.
                activity.get().onUploadFailed(data.getString("error", json.optString("message")));
            } catch (JSONException e) {
                // Malformed JSON, or a successful reply without a media object, ends up here.
                activity.get().onUploadFailed(e.toString());
            }
        }
    }
}
