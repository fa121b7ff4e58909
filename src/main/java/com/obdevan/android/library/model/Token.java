package com.obdevan.android.library.model;

import org.json.JSONObject;

/**
 * The server's reply to signing in or refreshing: the token to send and how long it lives.
 */
public class Token {

    private String authentication_token;
    private int ttl;
    private int user_id;
    private String name;

    public Token(JSONObject json) {
        // Missing keys leave the strings null and the numbers 0, so this constructor does not
        // throw on a partial reply.
        authentication_token = json.optString("authentication_token", null);
        ttl = json.optInt("ttl");
        user_id = json.optInt("user_id");
        name = json.optString("name", null);
    }

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public int getTtl() {
        return ttl;
    }

    public int getUserId() {
        return user_id;
    }

    public String getName() {
        return name;
    }
}
