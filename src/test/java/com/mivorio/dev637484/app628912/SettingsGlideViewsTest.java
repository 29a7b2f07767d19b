/*
 * Smoke-tests several view and setup classes under Robolectric. The preferences fragment must
 * attach inside HomeActivity, Glide's manifest parser must find one module, AspectRatioImageView
 * must size itself from its arFit, arParentView and ratio attributes, and
 * MaxTextureSizeLinearLayout must copy a hardware canvas's bitmap limits into TextureLimits. The
 * image views hold a 100x50 GradientDrawable, so each measured size can be traced from that
 * intrinsic size.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsGlideViewsTest {
  @Test
  public void preferencesFragmentAttachesToAnActivity() {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
    // commitNow runs the transaction at once, so the fragment is added and its list exists before
    // the asserts.
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    assertTrue(fragment.isAdded());
    assertNotNull(fragment.getListView());
  }

  @Test
  public void glideFindsTheModuleInTheManifest() {
    List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
    // Exactly one module is declared, and it must be GlideConfiguration.
    assertEquals(1, modules.size());
    assertTrue(modules.get(0) instanceof GlideConfiguration);
  }

  @Test
  public void aspectRatioImageViewSizesByFlagsAndRatio() {
    // A 100x50 drawable fitted to a width of 200 is 100 high.
    AspectRatioImageView fitWidth = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.arFit, "width").build());
    fitWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    assertEquals(200, fitWidth.getMeasuredWidth());
    assertEquals(100, fitWidth.getMeasuredHeight());

    // Fitted both ways within half of a 600x600 ancestor: 300x150.
    AspectRatioImageView fitBoth = imageView(Robolectric.buildAttributeSet()
        .addAttribute(R.attr.arFit, "width|height")
        .addAttribute(R.attr.arParentView, "@id/home_list")
        .addAttribute(R.attr.arRatioX, "0.5")
        .addAttribute(R.attr.arRatioY, "0.5")
        .build());
    // The ancestor carries the home_list id that arParentView names and is 600x600; halving gives
    // a 300x300 box, and the 2:1 drawable fitted inside it is 300 wide and 150 high.
    FrameLayout ancestor = new FrameLayout(fitBoth.getContext());
    ancestor.setId(R.id.home_list);
    ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
    ancestor.addView(fitBoth);
    fitBoth.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
    assertEquals(300, fitBoth.getMeasuredWidth());
    assertEquals(150, fitBoth.getMeasuredHeight());
  }

  private static AspectRatioImageView imageView(AttributeSet attrs) {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(100, 50);
    view.setImageDrawable(drawable);
    return view;
  }

  @Test
  public void maxTextureSizeLayoutRecordsLimitsOnFirstAcceleratedDraw() {
    MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    parent.addView(layout);
    parent.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
    parent.layout(0, 0, 10, 10);

    // The first accelerated draw records 4096 for both width and height.
    parent.draw(new AcceleratedCanvas(4096));
    assertEquals(4096, TextureLimits.maxBitmapWidth);
    assertEquals(4096, TextureLimits.maxBitmapHeight);

    // A later draw reporting 8192 does not overwrite the recorded width.
    parent.draw(new AcceleratedCanvas(8192));
    assertEquals(4096, TextureLimits.maxBitmapWidth);
  }

  /**
   * Reports hardware acceleration and a chosen maximum bitmap size in both directions, and draws
   * into a 10x10 bitmap that matches the layout's bounds.
   */
  private static class AcceleratedCanvas extends Canvas {
    private final int max;

    AcceleratedCanvas(int max) {
      super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
      this.max = max;
    }

    @Override public boolean isHardwareAccelerated() {
      return true;
    }

    @Override public int getMaximumBitmapWidth() {
      return max;
    }

    @Override public int getMaximumBitmapHeight() {
      return max;
    }
  }
}
