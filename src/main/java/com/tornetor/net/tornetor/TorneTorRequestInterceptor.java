/*
 * OkHttp interceptor that adds referer, CSRF, user-agent and session-key headers to each outgoing
 * request before passing it on. setAuth writes the token and key under the object's lock, and
 * intercept reads both under the same lock, so one instance can serve concurrent calls.
 */
package com.tornetor.net.tornetor;

import android.os.Build;

import com.tornetor.Settings;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class TorneTorRequestInterceptor implements Interceptor {
	public static final String TAG = TorneTorRequestInterceptor.class
			.getSimpleName();
	/**
	 * Until setAuth runs, the CSRF and session-key headers go out with empty values.
	 */
	private String csrfToken = "";
	private String sessionKey = "";

	@Override
	public Response intercept(Chain chain)
			throws IOException {
		Request request = chain.request();
		String token;
		String key;
		// Copying both values inside one lock means a request never pairs an old token with a new
		// key while setAuth is running.
		synchronized (this) {
			token = csrfToken;
			key = sessionKey;
		}

		Request.Builder builder = request.newBuilder()
				.addHeader("Referer", Settings.HOST)
				.addHeader("X-CSRFToken", token)
				.addHeader("X-SH-User-Agent", "Platform::Android/OSVersion::"
						+ Build.VERSION.RELEASE + "/AppVersion::4.5.9")
				.addHeader(
						"User-Agent",
						"Mozilla/5.0 (Linux; U; Android "
								+ Build.VERSION.RELEASE + "; en-us; "
								+ Build.MODEL + ") AppleWebKit/534");

		builder.addHeader("HTTP_X_SH_SESSION_KEY", key);

		request = builder.build();

		return chain.proceed(request);
	}

	public synchronized void setAuth(String csrfToken, String sessionKey) {
		this.csrfToken = csrfToken;
		this.sessionKey = sessionKey;
	}
}
