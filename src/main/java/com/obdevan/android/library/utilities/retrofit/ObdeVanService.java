/*
 * Retrofit interface with one call: it posts a JSON body of credentials to the authentication path
 * and reads the reply as a Token.
 */
package com.obdevan.android.library.utilities.retrofit;

import com.google.gson.JsonObject;
import com.obdevan.android.library.model.Token;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The server's calls made through Retrofit.
 */
public interface ObdeVanService {

    @POST("api/v1/authentication")
    Call<Token> refreshToken(@Body JsonObject credentials);
}
