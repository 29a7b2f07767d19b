package com.mivorio.dev637484.app628912;

/**
 * States of an interstitial ad, compared with == by InterstitialHelperBase.
 */
public final class InterstitialState {
  /** No ad. */
  public static final int NONE = 0;
  /** An ad is loaded and can be shown. */
  public static final int LOADED = 1;
  /** The ad is on screen. */
  public static final int SHOWING = 2;
  /** The ad was shown and closed. */
  public static final int CLOSED = 3;

  private InterstitialState() {
  }
}
