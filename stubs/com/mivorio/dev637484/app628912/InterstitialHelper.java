package com.mivorio.dev637484.app628912;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial, which is not rebuilt: there is never an ad (state
 * NONE), so show() runs its action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
  @Override
  protected boolean canShowAd(Activity activity) {
    return false;
  }

  @Override
  protected boolean showAd(Activity activity) {
    return false;
  }

  @Override
  protected int getState() {
    return InterstitialState.NONE;
  }

  @Override
  protected boolean isLoaded() {
    return false;
  }
}
