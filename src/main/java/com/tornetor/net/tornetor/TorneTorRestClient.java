/*
 * Builds the Retrofit proxy for TorneTorApiService once in the constructor: a Gson that writes
 * nulls, an OkHttpClient carrying the request interceptor and the default cookie handler, and a
 * RestAdapter that ties these to the endpoint, logger and error handler.
 */
package com.tornetor.net.tornetor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tornetor.Logger;
import com.tornetor.net.DynamicEndpoint;
import com.tornetor.util.LenientGsonConverter;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Provides a rest interface for the user data associated
 * with a signed in user
 */
public class TorneTorRestClient {

	private final String TAG = "UserRestClient";

	private TorneTorApiService mTorneTorApiService;
	
	@Inject
	public TorneTorRestClient(Logger logger, TorneTorRequestInterceptor interceptor, TorneTorErrorHandler errorHandler) {
		// serializeNulls keeps fields that are null in the written JSON instead of omitting them.
		Gson gson = new GsonBuilder().serializeNulls().create();
		OkHttpClient client = new OkHttpClient();
		client.interceptors().add(interceptor);
		// The process-wide default cookie handler is read once here, so a handler installed later
		// is not seen by this client.
		client.setCookieHandler(CookieHandler.getDefault());

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.setEndpoint(new DynamicEndpoint())
				.setConverter(new LenientGsonConverter(gson))
				.setClient(new OkClient(client))
				.setLog(logger)
				.setErrorHandler(errorHandler)
				.build();

		mTorneTorApiService = restAdapter.create(TorneTorApiService.class);
	}

	/**
	 * @return the mTorneTorApiService
	 */
	public TorneTorApiService getTorneTorApiService() {
		return mTorneTorApiService;
	}
	
}
