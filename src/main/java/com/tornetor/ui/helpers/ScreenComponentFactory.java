package com.tornetor.ui.helpers;

/**
 * A screen path that builds its Dagger component from the parent component of its host.
 */
public interface ScreenComponentFactory<T> {
  Object createComponent(T parent);
}
