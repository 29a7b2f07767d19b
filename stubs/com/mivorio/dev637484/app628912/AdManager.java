package com.mivorio.dev637484.app628912;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no real ads. The content ad
 * slot gets a plain placeholder view, and there is never an interstitial.
 */
public final class AdManager {
  /** Height of the placeholder, that of a standard banner, in dp. */
  private static final int PLACEHOLDER_HEIGHT_DP = 50;

  private AdManager() {
  }

  /** The real service starts its SDK here; the stand-in has nothing to start. */
  public static void init() {
  }

  /** Fills the screen's content ad slot with a placeholder where the real service shows its ad. */
  public static void loadAds(Activity activity, LinearLayout contentAdLayout) {
    if (contentAdLayout == null) {
      return;
    }
    View placeholder = new View(activity);
    placeholder.setBackgroundColor(Color.LTGRAY);
    int height = (int) (PLACEHOLDER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
    contentAdLayout.removeAllViews();
    contentAdLayout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    contentAdLayout.setVisibility(View.VISIBLE);
  }

  /** A screen came back (onRestart): the real service reloads its ads; the placeholder stays as it is. */
  public static void refresh() {
  }

  /** An interstitial has finished (or there was none): the real service loads the next one. */
  public static void onInterstitialFinished() {
  }
}
