package com.tornetor.ui.helpers;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.Gson;

import flow.StateParceler;

/**
 * Parcels history entries as their class name and JSON, so only the fields the Gson instance
 * writes are restored.
 */
public class GsonParceler implements StateParceler {
  private static final String CLASS = "class";
  private static final String JSON = "json";

  private final Gson gson;

  public GsonParceler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public Parcelable wrap(Object instance) {
    Bundle bundle = new Bundle();
    bundle.putString(CLASS, instance.getClass().getName());
    bundle.putString(JSON, gson.toJson(instance));
    return bundle;
  }

  @Override
  public Object unwrap(Parcelable parcelable) {
    Bundle bundle = (Bundle) parcelable;
    try {
      return gson.fromJson(bundle.getString(JSON), Class.forName(bundle.getString(CLASS)));
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
