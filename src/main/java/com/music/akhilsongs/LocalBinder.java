package com.music.akhilsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the service itself.
 */
public class LocalBinder<T> extends Binder {
  /**
   * Weak, so a client holding the binder does not keep the service alive; get() can return null.
   */
  public final WeakReference<T> serviceReference;

  public LocalBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
