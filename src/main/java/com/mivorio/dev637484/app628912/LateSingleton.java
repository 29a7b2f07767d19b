package com.mivorio.dev637484.app628912;

/** Created at start-up, after the ad service is initialised. */
public final class LateSingleton {
  private LateSingleton() {
  }

  public static final class Holder {
    public static final LateSingleton INSTANCE = new LateSingleton();
  }
}
