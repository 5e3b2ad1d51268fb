/*
 * Hands out the Logger made by ApplicationModule.provideLogger, which takes no other inputs, and
 * fails with NullPointerException if the module returns null.
 */
package com.tornetor;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideLoggerFactory implements Factory<Logger> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideLoggerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Logger get() {
    Logger result = module.provideLogger();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<Logger> create(ApplicationModule module) {
    return new ApplicationModule_ProvideLoggerFactory(module);
  }
}
