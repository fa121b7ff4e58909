package com.obdevan.android.library.utilities;

import android.content.Context;
import android.os.Handler;

import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

public class StudyAidHelper {

    /**
     * Asks for the signed-in user's study aids of one type, from the server, or with forceRefresh
     * false only from the HTTP cache.
     */
    public static void requestUsersStudyAids(Context context, String type, boolean requiresAuthentication, boolean forceRefresh, Handler handler) {
        String url = EnvironmentHelper.getUsersStudyAidsUrl(type);
        // With true the request goes to the server. With false only a copy already in the HTTP
        // cache can answer.
        if (forceRefresh) {
            ApiClient.getInstance().doCallWithNoBody(context, url, "GET", requiresAuthentication, null, handler);
        } else {
            ApiClient.getInstance().doCallToCacheOnlyWithNoBody(context, url, "GET", requiresAuthentication, null, handler);
        }
    }

    public static void deleteStudyAid(Context context, int studyAidId, Handler handler) {
        // Deleting always sends authentication, while for the list request the caller chooses.
        ApiClient.getInstance().doCallWithNoBody(context, EnvironmentHelper.getStudyAidUrl(studyAidId), "DELETE", true, null, handler);
    }
}
