/*
 * Assigns BaseModel's torneTorApiService and logger fields from two providers each time
 * injectMembers is called. A null instance throws NullPointerException first. Unlike the fragment
 * injector, it has no supertype step.
 */
package com.tornetor.models;

import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseModel_MembersInjector implements MembersInjector<BaseModel> {
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;

  public BaseModel_MembersInjector(Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider) {
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public void injectMembers(BaseModel instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.torneTorApiService = torneTorApiServiceProvider.get();
    instance.logger = loggerProvider.get();
  }

  /**
   * Static factory that only forwards both providers to the constructor.
   */
  public static MembersInjector<BaseModel> create(
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider) {
    return new BaseModel_MembersInjector(torneTorApiServiceProvider, loggerProvider);
  }
}
