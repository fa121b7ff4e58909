/*
 * Sends a GET with no body to the profile endpoint through the ApiClient singleton and handles the
 * reply in a Handler. The reply's "profile" object is parsed by Gson into the shared
 * Globals.profile field, so readers of that field see the new profile only after the handler has
 * run; a null reply or bad JSON leaves the field as it was.
 */
package com.obdevan.android.library.utilities.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.obdevan.android.library.model.Profile;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileService {

    /**
     * Fetches the signed-in user's profile into Globals.profile.
     */
    public static void requestProfile(Context context) {
        ApiClient.getInstance().doCallWithNoBody(context, EnvironmentHelper.getProfileUrl(), "GET", true, null, new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The reply text travels in the message's data bundle under the "response" key,
                // and this reads it from there.
                String response = message.getData().getString("response");
                try {
                    if (response != null) {
                        Globals.profile = new Gson().fromJson(new JSONObject(response).getJSONObject("profile").toString(), Profile.class);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged, so the caller is never told that the fetch
                    // failed.
                    Log.e("ProfileService.requestProfile", e.toString());
                }
            }
        });
    }
}
