/*
 * Builds an AppInfo on demand. It pulls the Application and TorneTorApiService from their
 * providers and passes them to ApplicationModule.provideAppInfo; create is the static entry the
 * component uses to wire it up.
 */
package com.tornetor;

import com.tornetor.models.AppInfo;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAppInfoFactory implements Factory<AppInfo> {
  private final ApplicationModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  public ApplicationModule_ProvideAppInfoFactory(
      ApplicationModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
  }

  @Override
  public AppInfo get() {
    // Each get asks both providers and the module again; any reuse of one AppInfo comes from the
    // ScopedProvider the component wraps around this factory.
    AppInfo result = module.provideAppInfo(applicationProvider.get(), torneTorApiServiceProvider.get());
    // A null result is refused because the binding is not marked @Nullable.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<AppInfo> create(
      ApplicationModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    return new ApplicationModule_ProvideAppInfoFactory(module, applicationProvider, torneTorApiServiceProvider);
  }
}
