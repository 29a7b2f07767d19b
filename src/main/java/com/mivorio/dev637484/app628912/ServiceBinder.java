package com.mivorio.dev637484.app628912;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns: it hands the service itself to the screen that binds it. */
public class ServiceBinder<S extends Service> extends Binder {
  public final WeakReference<S> serviceReference;

  public ServiceBinder(S service) {
    serviceReference = new WeakReference<>(service);
  }
}
