package com.mivorio.dev637484.app628912;

/** Created at start-up, before the ad service is initialised. */
public final class EarlySingleton {
  private EarlySingleton() {
  }

  public static final class Holder {
    public static final EarlySingleton INSTANCE = new EarlySingleton();
  }
}
