/*
 * Tests InterstitialHelperBase.show through a stub subclass with a fixed ad state. With NONE, show
 * returns false and runs the action at once. With SHOWING, show returns true and holds the action
 * back until onActivityStopped, which runs it only once even when called twice.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
  /** An interstitial whose ad is in the given state and whose showAd succeeds when there is one. */
  private static class Interstitial extends InterstitialHelperBase {
    /**
     * Takes InterstitialState values. canShowAd and showAd return true for every state except
     * NONE, and isLoaded only for LOADED.
     */
    int state;

    Interstitial(int state) {
      this.state = state;
    }

    @Override protected boolean canShowAd(Activity activity) {
      return state != InterstitialState.NONE;
    }

    @Override protected boolean showAd(Activity activity) {
      return state != InterstitialState.NONE;
    }

    @Override protected int getState() {
      return state;
    }

    @Override protected boolean isLoaded() {
      return state == InterstitialState.LOADED;
    }
  }

  private final Activity activity = Robolectric.setupActivity(HomeActivity.class);
  private final AtomicInteger runs = new AtomicInteger();

  @Test
  public void withNoAdTheActionRunsAtOnce() {
    assertFalse(new Interstitial(InterstitialState.NONE).show(activity, runs::incrementAndGet));
    assertEquals(1, runs.get());
  }

  @Test
  public void aShowingAdHoldsTheActionUntilTheActivityStops() {
    Interstitial interstitial = new Interstitial(InterstitialState.SHOWING);
    assertTrue(interstitial.show(activity, runs::incrementAndGet));
    assertEquals(0, runs.get());

    interstitial.onActivityStopped();
    // A second stop must not run the held action again, so the count stays at 1.
    interstitial.onActivityStopped();
    assertEquals(1, runs.get());
  }
}
