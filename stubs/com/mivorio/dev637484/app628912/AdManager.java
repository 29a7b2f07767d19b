package com.mivorio.dev637484.app628912;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no real ads.
 */
public final class AdManager {
  private AdManager() {
  }

  /** The real service starts its SDK here; the stand-in has nothing to start. */
  public static void init() {
  }
}
