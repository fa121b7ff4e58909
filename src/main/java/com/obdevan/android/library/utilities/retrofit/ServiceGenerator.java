/*
 * Builds and keeps Retrofit instances of ObdeVanService in three kinds: the main authenticated
 * client, a client answering only from the HTTP cache, and an unauthenticated client. Each is
 * built lazily into a static field and handed back until reset clears it, and
 * getObdeVanService(context, uid) resets first and then switches identity from token to uid. Every
 * client adds shared platform, version and locale headers, body logging outside production, and a
 * Stetho network interceptor. The two authenticated clients also add Basic auth in DEMO, STAGING
 * and INTEGRATION, and a refresh authenticator when no uid is set. The refresh authenticator
 * stores the new token in Globals and CredentialStore and rebuilds the main service.
 */
package com.obdevan.android.library.utilities.retrofit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.obdevan.android.library.media.retrofit.ProgressConverterFactory;
import com.obdevan.android.library.media.retrofit.ProgressInterceptor;
import com.obdevan.android.library.media.retrofit.ProgressListenerPool;
import com.obdevan.android.library.model.Token;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.VersionHelper;
import com.obdevan.android.library.utilities.environment.Environment;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;
import com.obdevan.android.library.utilities.locale.LocaleHelper;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator
{
    /**
     * When non-empty, requests carry it as the "uid" header instead of the token, and clients
     * built afterwards get no refresh authenticator; only getObdeVanService(context, uid) sets it.
     */
    private static String uid;
    private static ObdeVanService obdeVanService;
    private static ObdeVanService obdeVanServiceUnAuthenticated;
    private static ObdeVanService obdeVanCachedService;
    /**
     * The Retrofit most recently built by createService; the main client's refresh authenticator
     * creates its refresh call from whatever this holds at call time.
     */
    private static Retrofit retrofit;
    private static Retrofit retrofitUnauthenticated;
    private static Cache cache;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
     */
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * TextUtils.isEmpty treats null as empty, so this is false both before any uid is set and
     * after an empty one.
     */
    public static boolean isUsingUid()
    {
        return !TextUtils.isEmpty( uid );
    }

    public static ObdeVanService getObdeVanCachedService( Context context )
    {
        // Built from the application context, so the long-lived static service never holds the
        // caller's context.
        if ( obdeVanCachedService == null )
            obdeVanCachedService = createCachedService( context.getApplicationContext(), ObdeVanService.class );

        return obdeVanCachedService;
    }

    public static ObdeVanService getObdeVanServiceUnAuthenticated( Context context )
    {
        if ( obdeVanServiceUnAuthenticated == null )
            obdeVanServiceUnAuthenticated = createUnauthenticatedService( context.getApplicationContext(), ObdeVanService.class );

        return obdeVanServiceUnAuthenticated;
    }

    public static ObdeVanService getObdeVanService( Context context, String uid )
    {
        // All three services are dropped so the next getters rebuild them under the new uid;
        // passing null or "" returns to token mode. retrofit, cache and uid itself are not touched
        // by reset.
        reset();
        ServiceGenerator.uid = uid;

        return getObdeVanService( context );
    }

    public static ObdeVanService getObdeVanService( Context context )
    {
        if ( obdeVanService == null )
        {
            // Runs only when the main service is being built, just before createService; the
            // cached and unauthenticated getters do not call it.
            EnvironmentHelper.configureEnvironment( context.getApplicationContext(), null );

            obdeVanService = createService( context.getApplicationContext(), ObdeVanService.class );
        }

        return obdeVanService;
    }

    /**
     * The one HTTP cache of the app cache directory, shared by the cached and main clients, since
     * two caches on one directory would overwrite each other's journal.
     */
    private static Cache getCache( Context context )
    {
        if ( cache == null )
            cache = new Cache( context.getCacheDir(), DISK_CACHE_SIZE );

        return cache;
    }

    /**
     * Sends no identity headers and sets no cache. The same pool instance is handed to both
     * ProgressInterceptor and ProgressConverterFactory, which links the two.
     */
    private static <S> S createUnauthenticatedService( final Context context, Class<S> serviceClass )
    {
        final ProgressListenerPool pool = new ProgressListenerPool();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor( new Interceptor()
        {
            @Override
            public Response intercept( Chain chain ) throws IOException
            {
                Request original = chain.request();

                // Read on every request rather than once at build time.
                String version = VersionHelper.getVersionName( context );

                // header() replaces any existing value of that name, so these override headers
                // declared on the service interface; method() keeps the original verb and body.
                Request.Builder builder =
                        original.newBuilder()
                                .header( "User-Agent", "Mozilla/5.0 ( compatible )" )
                                .header( "Accept", "*/*" )
                                .header( "examtime-platform", "android" )
                                .header( "obdevan-platform", "android" )
                                .header( "obdevan-app", context.getPackageName() )
                                .header( "examtime-app", context.getPackageName() )
                                .header( "examtime-version", version )
                                .header( "obdevan-version", version )
                                .header( "Content-Type", "application/json" )
                                .header( "i18n-locale", LocaleHelper.getCurrentLocale() )
                                .method( original.method(), original.body() );

                // FORCE_NETWORK makes every request go to the server and never use a stored
                // response.
                builder.cacheControl( CacheControl.FORCE_NETWORK );

                Request request = builder.build();

                return chain.proceed( request );
            }
        } );

        // As a network interceptor it sees the request as actually sent, after OkHttp adds its own
        // headers.
        httpClient.networkInterceptors().add( new StethoInterceptor() );

        // Compares the stored preference with the PRODUCTION name, so logging is on for every
        // other value, including a missing one. It is added after the header interceptor, so the
        // logged request already has those headers.
        if ( !Environment.PRODUCTION.name().equals( EnvironmentHelper.getEnvironmentPreferences( context ) ) )
        {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel( HttpLoggingInterceptor.Level.BODY );
            httpClient.addInterceptor( logging );
        }

        httpClient.addInterceptor( new ProgressInterceptor( pool ) );

        // In OkHttp a value of 0 means no timeout at all, so slow uploads or downloads are never
        // cut off.
        httpClient.connectTimeout( 0, TimeUnit.SECONDS );
        httpClient.readTimeout( 0, TimeUnit.SECONDS );
        httpClient.writeTimeout( 0, TimeUnit.SECONDS );

        // The trailing slash is needed because Retrofit rejects a base URL that does not end in
        // "/". Retrofit asks converter factories in the order added, so Gson is consulted before
        // the progress factory.
        retrofitUnauthenticated = new Retrofit.Builder().baseUrl( EnvironmentHelper.getBaseUrl() + "/" ).addConverterFactory( GsonConverterFactory.create() ).addConverterFactory( new ProgressConverterFactory( pool ) ).client( httpClient.build() ).build();

        return retrofitUnauthenticated.create( serviceClass );
    }

    /**
     * Shares headers and auth with createService, but marks every request FORCE_CACHE and uses a
     * local Retrofit that is not kept in a static field.
     */
    private static <S> S createCachedService( final Context context, Class<S> serviceClass )
    {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor( new Interceptor()
        {
            @Override
            public Response intercept( Chain chain ) throws IOException
            {
                /** Get optional basic authentication */
                String username = null, password = null, usernameAndPasswordString = null;

                // Production sets no username, so no Authorization header is added there.
                if ( EnvironmentHelper.ENVIRONMENT == Environment.DEMO )
                {
                    username = EnvironmentHelper.getDemoUsername();
                    password = EnvironmentHelper.getDemoPassword();
                }
                else if ( EnvironmentHelper.ENVIRONMENT == Environment.STAGING )
                {
                    username = EnvironmentHelper.getStagingUsername();
                    password = EnvironmentHelper.getStagingPassword();
                }
                else if ( EnvironmentHelper.ENVIRONMENT == Environment.INTEGRATION )
                {
                    username = EnvironmentHelper.getIntegrationUsername();
                    password = EnvironmentHelper.getIntegrationPassword();
                }

                if ( !TextUtils.isEmpty( username ) && !TextUtils.isEmpty( password ) )
                    usernameAndPasswordString = Base64.encodeToString( String.format( "%s:%s", username, password ).getBytes(), Base64.NO_WRAP );

                Request original = chain.request();

                String version = VersionHelper.getVersionName( context );

                Request.Builder builder =
                        original.newBuilder()
                                .header( "User-Agent", "Mozilla/5.0 ( compatible )" )
                                .header( "Accept", "*/*" )
                                .header( "examtime-platform", "android" )
                                .header( "obdevan-platform", "android" )
                                .header( "obdevan-app", context.getPackageName() )
                                .header( "examtime-app", context.getPackageName() )
                                .header( "examtime-version", version )
                                .header( "obdevan-version", version )
                                .header( "Content-Type", "application/json" )
                                .header( "i18n-locale", LocaleHelper.getCurrentLocale() )
                                .method( original.method(), original.body() );

                // FORCE_CACHE makes OkHttp answer only from the cache; an uncached request gets a
                // 504 response without touching the network.
                builder.cacheControl( CacheControl.FORCE_CACHE );

                /** If UID is used */
                if ( !TextUtils.isEmpty( uid ) )
                    builder.header( "uid", uid );
                else if ( !TextUtils.isEmpty( Globals.token ) )
                    builder.header( "authentication-token", Globals.token );

                if ( !TextUtils.isEmpty( usernameAndPasswordString ) )
                    builder.header( "Authorization", "Basic " + usernameAndPasswordString );

                Request request = builder.build();

                return chain.proceed( request );
            }
        } );

        if ( !Environment.PRODUCTION.name().equals( EnvironmentHelper.getEnvironmentPreferences( context ) ) )
        {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel( HttpLoggingInterceptor.Level.BODY );
            httpClient.addInterceptor( logging );
        }

        // Checked once, when the client is built; switching to a uid later only takes effect after
        // reset rebuilds the client.
        if ( TextUtils.isEmpty( uid ) )
        {
            httpClient.authenticator( new Authenticator()
            {
                @Override
                public Request authenticate( Route route, Response response ) throws IOException
                {
                    // OkHttp calls this when a response comes back 401, with the stored
                    // credentials as the refresh body.
                    JsonObject params = CredentialStore.getCredentialsJson( context );

                    // The refresh goes through the main service, since this client answers only
                    // from the cache.
                    Call<Token> call = getObdeVanService( context ).refreshToken( params );

                    // A blocking call, made on the thread OkHttp is already using for the failed
                    // request.
                    retrofit2.Response<Token> tokenResponse = call.execute();

                    Token token = tokenResponse.body();

                    if ( token != null )
                    {
                        // If the server returns the token already in use, returning null makes
                        // OkHttp give up and hand back the 401, instead of retrying forever.
                        if ( token.getAuthenticationToken().equals( Globals.token ) )
                            return null;

                        Globals.token = token.getAuthenticationToken();
                        Globals.ttl = token.getTtl();

                        EnvironmentHelper.configureEnvironment( context, null );

                        CredentialStore.saveCredentials( context, token );

                        // Rebuilds the main service with the new token and replaces both
                        // obdeVanService and the static retrofit.
                        obdeVanService = createService( context, ObdeVanService.class );
                    }
                    else
                    {
                        // No body, as on a failed refresh, clears the token so later requests go
                        // without one.
                        Globals.token = null;
                    }

                    // Retries the original request with the new token header; null ends the retry.
                    return Globals.token != null ? response.request().newBuilder().header( "authentication-token", Globals.token ).build() : null;
                }
            } );
        }

        httpClient.networkInterceptors().add( new StethoInterceptor() );
        // Same Cache instance as the main client, from getCache.
        httpClient.cache( getCache( context ) );
        httpClient.addInterceptor( new ForceCacheInterceptor( context ) );

        // Kept only in this local variable, so the static retrofit still belongs to the main
        // client.
        Retrofit cachedRetrofit = new Retrofit.Builder().baseUrl( EnvironmentHelper.getBaseUrl() + "/" ).addConverterFactory( GsonConverterFactory.create() ).client( httpClient.build() ).build();

        return cachedRetrofit.create( serviceClass );
    }

    /**
     * Builds the main authenticated service. It also reassigns the static retrofit that its
     * refresh authenticator uses.
     */
    private static <S> S createService( final Context context, Class<S> serviceClass )
    {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor( new Interceptor()
        {
            @Override
            public Response intercept( Chain chain ) throws IOException
            {
                /** Get optional basic authentication */
                String username = null, password = null, usernameAndPasswordString = null;

                if ( EnvironmentHelper.ENVIRONMENT == Environment.DEMO )
                {
                    username = EnvironmentHelper.getDemoUsername();
                    password = EnvironmentHelper.getDemoPassword();
                }
                else if ( EnvironmentHelper.ENVIRONMENT == Environment.STAGING )
                {
                    username = EnvironmentHelper.getStagingUsername();
                    password = EnvironmentHelper.getStagingPassword();
                }
                else if ( EnvironmentHelper.ENVIRONMENT == Environment.INTEGRATION )
                {
                    username = EnvironmentHelper.getIntegrationUsername();
                    password = EnvironmentHelper.getIntegrationPassword();
                }

                if ( !TextUtils.isEmpty( username ) && !TextUtils.isEmpty( password ) )
                    usernameAndPasswordString = Base64.encodeToString( String.format( "%s:%s", username, password ).getBytes(), Base64.NO_WRAP );

                Request original = chain.request();

                String version = VersionHelper.getVersionName( context );

                Request.Builder builder =
                        original.newBuilder()
                                .header( "User-Agent", "Mozilla/5.0 ( compatible )" )
                                .header( "Accept", "*/*" )
                                .header( "examtime-platform", "android" )
                                .header( "obdevan-platform", "android" )
                                .header( "obdevan-app", context.getPackageName() )
                                .header( "examtime-app", context.getPackageName() )
                                .header( "examtime-version", version )
                                .header( "obdevan-version", version )
                                .header( "Content-Type", "application/json" )
                                .header( "i18n-locale", LocaleHelper.getCurrentLocale() )
                                .method( original.method(), original.body() );

                builder.cacheControl( CacheControl.FORCE_NETWORK );

                /** If UID is used */
                if ( !TextUtils.isEmpty( uid ) )
                    builder.header( "uid", uid );
                else if ( !TextUtils.isEmpty( Globals.token ) )
                    builder.header( "authentication-token", Globals.token );

                if ( !TextUtils.isEmpty( usernameAndPasswordString ) )
                    builder.header( "Authorization", "Basic " + usernameAndPasswordString );

                Request request = builder.build();

                return chain.proceed( request );
            }
        } );

        if ( !Environment.PRODUCTION.name().equals( EnvironmentHelper.getEnvironmentPreferences( context ) ) )
        {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel( HttpLoggingInterceptor.Level.BODY );
            httpClient.addInterceptor( logging );
        }

        // Same rule as the cached client: the authenticator exists only if no uid was set when
        // this client was built.
        if ( TextUtils.isEmpty( uid ) )
        {
            httpClient.authenticator( new Authenticator()
            {
                @Override
                public Request authenticate( Route route, Response response ) throws IOException
                {
                    JsonObject params = CredentialStore.getCredentialsJson( context );

                    // Reads the static field when the 401 arrives, by which time this method has
                    // already assigned it below, so the refresh goes through the current main
                    // client.
                    Call<Token> call = retrofit.create( ObdeVanService.class ).refreshToken( params );

                    retrofit2.Response<Token> tokenResponse = call.execute();

                    Token token = tokenResponse.body();

                    if ( token != null )
                    {
                        if ( token.getAuthenticationToken().equals( Globals.token ) )
                            return null;

                        Globals.token = token.getAuthenticationToken();
                        Globals.ttl = token.getTtl();

                        EnvironmentHelper.configureEnvironment( context, null );

                        CredentialStore.saveCredentials( context, token );

                        // Building again assigns a new static retrofit, so later refreshes use the
                        // client carrying the new token.
                        obdeVanService = createService( context, ObdeVanService.class );
                    }
                    else
                    {
                        Globals.token = null;
                    }

                    return Globals.token != null ? response.request().newBuilder().header( "authentication-token", Globals.token ).build() : null;
                }
            } );
        }

        httpClient.networkInterceptors().add( new StethoInterceptor() );
        httpClient.cache( getCache( context ) );
        httpClient.addInterceptor( new ForceCacheInterceptor( context ) );

        // Stored statically, unlike the cached client's Retrofit, because the refresh
        // authenticator above depends on it.
        retrofit = new Retrofit.Builder().baseUrl( EnvironmentHelper.getBaseUrl() + "/" ).addConverterFactory( GsonConverterFactory.create() ).client( httpClient.build() ).build();

        return retrofit.create( serviceClass );
    }

    /**
     * Clears only the three services; uid, retrofit and the cache remain, so the next
     * getObdeVanService(context) rebuilds with the current uid.
     */
    public static void reset()
    {
        obdeVanService = null;
        obdeVanServiceUnAuthenticated = null;
        obdeVanCachedService = null;
    }
}
