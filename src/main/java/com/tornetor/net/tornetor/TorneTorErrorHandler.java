/*
 * Retrofit error hook that logs the user out when the server answers 401 and otherwise leaves
 * errors alone; TorneTorRestClient installs it on its adapter, so each failed call passes through
 * handleError before reaching the caller.
 */
package com.tornetor.net.tornetor;

import com.tornetor.Application;
import com.tornetor.models.UserSession;

import javax.inject.Inject;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * Provides a way to call out app-specific 401 responses
 */
public class TorneTorErrorHandler implements ErrorHandler {

	Application application;

	/**
	 * Method: <code>TorneTorErrorHandler</code>
	 * @param application
	 *	
	 */
	@Inject
	public TorneTorErrorHandler(Application application) {
		this.application = application;
	}

	/*
	 * (non-Javadoc)
	 * @see retrofit.ErrorHandler#handleError(retrofit.RetrofitError)
	 */
	@Override
	public Throwable handleError(RetrofitError cause) {
		// Network failures carry no response, so the null check keeps them from logging anyone
		// out.
		if (cause.getResponse() != null && cause.getResponse().getStatus() == 401) {
			UserSession userSession = application.getSession();
			// Checking the state first restricts logout to a session that is currently LOGGED_IN.
			if (userSession.getState().equals(UserSession.State.LOGGED_IN)) {
				userSession.logout();
			}
		}
		return cause;
	}

}
