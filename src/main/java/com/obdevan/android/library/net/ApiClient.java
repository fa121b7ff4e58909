/*
 * Provides a single shared client for HTTP work: each call method passes its arguments as an
 * untyped array to an AsyncTask on the shared thread pool executor, and results come back to the
 * caller as a Handler message. The JSON, byte and no-body variants all go through doCallInternal,
 * which differs only in the cacheOnly flag and body bytes it hands to MakeRequestTask. Static
 * helpers manage the platform HttpResponseCache, and installCache must run before the other cache
 * helpers report anything but absent or zero. Every dispatched request is also written to a static
 * history keyed by method and URL, which getLastRequest reads back. refreshToken wraps the
 * caller's handler so a successful refresh updates Globals and CredentialStore before the caller
 * is told.
 */
package com.obdevan.android.library.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdevan.android.library.R;
import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.model.Token;
import com.obdevan.android.library.net.task.MakeRequestTask;
import com.obdevan.android.library.net.task.MakeSimpleGetRequestTask;
import com.obdevan.android.library.net.task.MakeUrlEncodedRequestTask;
import com.obdevan.android.library.net.task.RefreshTokenTask;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.dataconversion.DataConversionHelper;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;
import com.obdevan.android.library.utilities.file.FileHelper;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient 
{
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ApiClient instance = null;
	/**
	 * Static and shared by all callers; null until the first request is recorded, and a repeated
	 * method and URL overwrites its earlier entry.
	 */
	private static Map<String, RequestDetails> requestHistory;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private ApiClient()
    {       
    }
	
	public static ApiClient getInstance() 
	{
		if (ApiClient.instance == null) 
		{
			ApiClient.instance = new ApiClient();
		}
		
		return ApiClient.instance;
	}
	
	public static void installCache(Context context) 
	{
		try
		{
			// Installing only when none is installed keeps repeated calls from replacing a live
			// cache.
			if (HttpResponseCache.getInstalled() == null)
			{
				// 100 * 1024 * 1024 = 104,857,600 bytes, the most the cache keeps on disk.
				final int cacheMaxSizeBytes = 100 * 1024 * 1024;
				File cacheDir = FileHelper.getHttpCacheDirectory(context);
				HttpResponseCache.install(cacheDir, cacheMaxSizeBytes);
				Log.d("ApiClient.installCache", String.format("Cache of size %s bytes installed.", cacheMaxSizeBytes));
			}
		}
		catch (Exception e)
		{
			// Any failure, including a checked IOException, is rethrown as ObdeVanException so
			// callers need no checked handling.
			throw new ObdeVanException(String.format("Error occurred when installing cache: %s.", e.getMessage()));
		}
	}
	
	public static void flushCache() 
	{
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		
		if (cache != null) 
		{
			try
			{
				// Writes buffered cache state to the file system; with no cache installed the
				// method does nothing.
				cache.flush();
			}
			catch (Exception e)
			{
				throw new ObdeVanException(String.format("Error occurred when flushing cache: %s.", e.getMessage()));
			}
		}
	}
	
	public static void deleteCache() 
	{
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		
		if (cache != null)
		{
			try
			{
				// Uninstalls the cache and deletes its contents, so getInstalled returns null
				// until installCache runs again.
				cache.delete();
				Log.d("ApiClient.deleteCache", "Cache cleared!");
			}
			catch (Exception e)
			{
				throw new ObdeVanException(String.format("Error occurred when deleting HTTP cache: %s.", e.getMessage()));
			}
		}
	}
	
	public static boolean isResponseCached(String url, String method, Map<String, List<String>> headers)
    {
		try
		{
			// A malformed URL throws URISyntaxException here, which surfaces as ObdeVanException.
			URI uri = new URI(url); 
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			// Both a missing cache and no stored response for this URI, method and headers give
			// false.
			return cache != null && cache.get(uri, method, headers) != null;
		}
		catch (Exception e)
		{
			throw new ObdeVanException(String.format("Error when checking if response is cached: %s.", e.getMessage()));
		}
    }
	
	public static long getCacheSize()
    {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        
        if (cache != null) 
        {
            return cache.size();
        }
        else
        {
            // Returns zero when no cache is installed, so callers need no null check.
            return 0;
        }
    }
	
	public boolean doesDeviceHaveConnection(Context context)
	{
		// Stays false for a null context, no active network, or a network that is not both
		// available and connected.
		boolean result = false;
		
		if (context != null)
		{
            NetworkInfo activeNetwork = null;
    		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		activeNetwork = manager.getActiveNetworkInfo();
    		
    		if (activeNetwork != null)
    		{
    			if (activeNetwork.isAvailable() && activeNetwork.isConnected())
    			{
    				result = true;
    			}
    		}
		}
		
		return result;
	}
	
	public void refreshToken(final Context context, final Handler responseHandler)
	{
		// The no-argument Handler binds to the calling thread's Looper, so refreshToken must be
		// called from a thread that has one.
		Handler refreshTokenHandler = new Handler()
		{
			public void handleMessage(Message message)
			{
				Message outgoingMessage = new Message();
			    Bundle outgoingData = new Bundle();
			    
			    Bundle incomingData = message.getData();
			    // INTERNAL_ERROR is checked before "error"; either one skips parsing and reports a
			    // connection problem.
			    String error = incomingData.getString("INTERNAL_ERROR");
			    
			    if (error == null)
			    {
			    	error = incomingData.getString("error");
			    }
			   
			    if (error == null)
                {
				    String response = incomingData.getString("response");
				
				    try
				    {
				    	JSONObject obj = new JSONObject(response);
						boolean success = obj.getBoolean("success");
						
						if (success)
						{
							// On success the token, its ttl and the login time in epoch
							// milliseconds go into Globals and are persisted together.
							Token token = new Token(obj);
							Globals.token = token.getAuthenticationToken();
							Globals.ttl = token.getTtl();
							Globals.loginTime = new Date().getTime();
							CredentialStore.saveRefreshCredentials(context, token, Globals.loginTime);			    		
							outgoingData.putBoolean("success", true);
						}
						else
						{
							outgoingData.putBoolean("success", false);
						}
					}
				    catch (JSONException e)
				    {
				    	// The caller still gets a message here, but its bundle has no success key,
				    	// so getBoolean("success") reads false.
				    	Log.e("ApiClient.refreshToken", e.toString());
				    	TokenHelper.getInstance(context); 
				    	TokenHelper.errorHandler.sendMessage(new Message());
				   	}
                }
			    else
			    {
			    	outgoingData.putBoolean("success", false);
			    	outgoingData.putString("error", context.getString(R.string.connection_problem_message));
			    }
			    
        		outgoingMessage.setData(outgoingData);
    			responseHandler.sendMessage(outgoingMessage);
			}
		};
		
		RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
		// The array's order and types form the contract with the task: context first, then the
		// wrapping handler.
		refreshTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {context, refreshTokenHandler});
		// Runs right after the task is queued, so the history holds the token stored before this
		// refresh replaces it.
		recordRequestInHistory(context, "POST", EnvironmentHelper.getAuthenticationUrl());
	}
	
	public void doCallWithNoBody(final Context context, String url, String method, boolean requiresAuthentication, Map<String, String> additionalInternalParams, final Handler responseHandler)
	{
		doCallInternal(context, url, method, requiresAuthentication, false, null, additionalInternalParams, responseHandler);
	}
	
	public void doCallWithByteBody(final Context context, String url, String method, boolean requiresAuthentication, byte[] jsonBodyBytes, Map<String, String> additionalInternalParams, final Handler responseHandler)
	{
		doCallInternal(context, url, method, requiresAuthentication, false, jsonBodyBytes, additionalInternalParams, responseHandler);
	}
	
	public void doCallWithJsonBody(final Context context, String url, String method, boolean requiresAuthentication, JsonObject jsonObject, Map<String, String> otherInternalParams, final Handler responseHandler)
	{
		// A null jsonObject means no body is sent, not an empty one.
		byte[] jsonBodyBytes = jsonObject != null ? DataConversionHelper.getBytesFromJsonObject(jsonObject) : null;
		doCallInternal(context, url, method, requiresAuthentication, false, jsonBodyBytes, otherInternalParams, responseHandler);
	}
	
	public void doCallToCacheOnlyWithNoBody(final Context context, String url, String method, boolean requiresAuthentication, Map<String, String> otherInternalParams, final Handler responseHandler)
    {
        // Same as doCallWithNoBody except that cacheOnly is true.
        doCallInternal(context, url, method, requiresAuthentication, true, null, otherInternalParams, responseHandler);
    }
	
	public void doCallToCacheOnlyWithJsonBody(Context context, String url, String method, boolean requiresAuthentication, JsonObject jsonObject, Map<String, String> otherInternalParams, Handler handler)
    {
        byte[] jsonBodyBytes = jsonObject != null ? DataConversionHelper.getBytesFromJsonObject(jsonObject) : null;
		doCallInternal(context, url, method, requiresAuthentication, true, jsonBodyBytes, otherInternalParams, handler);
    }
	
	public void doUrlEncodedCall(Context context, String method, String url, Map<String, String> parameters, Handler responseHandler)
	{
		// Parameters are encoded on the calling thread, before the task starts.
		byte[] urlEncodedBytes = DataConversionHelper.getUrlEncodedBytesFromParametersMap(parameters);
		MakeUrlEncodedRequestTask makeUrlEncodedRequestTask = new MakeUrlEncodedRequestTask();
		// This method takes method before url, unlike the other calls, but the array still passes
		// url before method.
		makeUrlEncodedRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {context, url, method, urlEncodedBytes, responseHandler});
		recordRequestInHistory(context, method, url);
	}
	
	public void doSimpleGet(final Context context, String url, final Handler responseHandler)
	{
		MakeSimpleGetRequestTask makeSimpleGetRequestTask = new MakeSimpleGetRequestTask();
		// No authentication flag or extra parameters are passed, and the request is recorded as a
		// GET.
		makeSimpleGetRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {context, url, responseHandler});
		recordRequestInHistory(context, "GET", url);
	}
	
	public static RequestDetails getLastRequest(String method, String url)
	{
		RequestDetails lastRequest = null;
		
		if (requestHistory != null)
		{
			// Looks up the exact "METHOD url" key. Returns null when nothing has been recorded or
			// the entry was lost in a history reset.
			lastRequest = requestHistory.get(getRequestHistoryKey(method, url));
		}
		
		return lastRequest;
	}
	
	private void doCallInternal(Context context, String url, String method, boolean requiresAuthentication, boolean cacheOnly, byte[] jsonBodyBytes, Map<String, String> additionalInternalParams, Handler responseHandler)
    {
        MakeRequestTask makeRequestTask = new MakeRequestTask();
        // The array passes context, url, method, body, authentication flag, cacheOnly, extra
        // parameters and handler in that order.
        makeRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {context, url, method, jsonBodyBytes, requiresAuthentication, cacheOnly, additionalInternalParams, responseHandler});
        recordRequestInHistory(context, method, url);
    }
	
	private static void recordRequestInHistory(Context context, String method, String url)
	{
		// Start a fresh history once it holds 100 entries
		if (requestHistory == null || requestHistory.size() >= 100)
		{
			requestHistory = new HashMap<String, RequestDetails>();
		}
		
		Date time = new Date();
		// Records the token stored when the request is dispatched, not one the request later
		// obtains.
		String authenticationToken = CredentialStore.getCredentials(context).getToken();		
		requestHistory.put(getRequestHistoryKey(method, url), new RequestDetails(time, authenticationToken));
	}
	
	private static String getRequestHistoryKey(String method, String url)
	{
		// For example, "POST" and "/auth" give "POST /auth"; a null part is formatted as "null".
		return String.format("%s %s", method, url);
	}
}
