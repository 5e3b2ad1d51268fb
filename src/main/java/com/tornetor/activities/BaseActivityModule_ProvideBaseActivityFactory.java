/*
 * Supplies the BaseActivity held by a BaseActivityModule as a Dagger Factory, turning a null from
 * the module into a NullPointerException.
 */
package com.tornetor.activities;

import dagger.internal.Factory;

public final class BaseActivityModule_ProvideBaseActivityFactory
    implements Factory<BaseActivity> {
  private final BaseActivityModule module;

  public BaseActivityModule_ProvideBaseActivityFactory(BaseActivityModule module) {
    this.module = module;
  }

  @Override
  public BaseActivity get() {
    BaseActivity provided = module.provideBaseActivity();
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Builds a factory over the given module; each get() asks that module again.
   */
  public static Factory<BaseActivity> create(BaseActivityModule module) {
    return new BaseActivityModule_ProvideBaseActivityFactory(module);
  }
}
