package com.tornetor.ui.helpers;

import android.content.Context;

/**
 * The name under which a Mortar scope holds its Dagger component, and the lookup views use to
 * inject themselves.
 */
public class DaggerService {
  public static final String SERVICE_NAME = DaggerService.class.getName();

  @SuppressWarnings("unchecked")
  public static <T> T getDaggerComponent(Context context) {
    return (T) context.getSystemService(SERVICE_NAME);
  }
}
