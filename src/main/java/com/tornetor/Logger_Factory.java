/*
 * Dagger factory that builds a new Logger from the provided Application on every get(); each build
 * replaces the instance that Logger.getInstance() returns and reloads the stored upload level.
 */
package com.tornetor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Logger_Factory implements Factory<Logger> {
	  private final Provider<Application> applicationProvider;

	  public Logger_Factory(Provider<Application> applicationProvider) {
	    this.applicationProvider = applicationProvider;
	  }

	  @Override public Logger get() {
	    return new Logger(applicationProvider.get());
	  }

	  public static Factory<Logger> create(Provider<Application> applicationProvider) {
	    return new Logger_Factory(applicationProvider);
	  }
	}
