package com.Quavanor.Rock;

import android.os.Binder;

/**
 * Binder that hands clients bound in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

  private final T service;

  public LocalBinder(T service) {
      this.service = service;
  }

  public T getService() {
      return this.service;
  }
}
