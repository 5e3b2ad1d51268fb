/*
 * Returns the SipDevices object from TorneTorUserModule.provideSipDevices. It needs no providers,
 * and it throws a NullPointerException if that method yields null.
 */
package com.tornetor.models.user;

import com.tornetor.models.SipDevices;

import dagger.internal.Factory;

public final class TorneTorUserModule_ProvideSipDevicesFactory implements Factory<SipDevices> {
  private final TorneTorUserModule module;

  public TorneTorUserModule_ProvideSipDevicesFactory(TorneTorUserModule module) {  
    this.module = module;
  }

  @Override public SipDevices get() {    
    SipDevices result = module.provideSipDevices();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as Factory<SipDevices>.
   */
  public static Factory<SipDevices> create(TorneTorUserModule module) {    
    return new TorneTorUserModule_ProvideSipDevicesFactory(module);
  }
}
