package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
  @Test
  public void contentAdSlotGetsThePlaceholder() {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    LinearLayout contentAdLayout = new LinearLayout(activity);
    contentAdLayout.setVisibility(View.GONE);
    activity.addContentView(contentAdLayout, new LinearLayout.LayoutParams(-1, -2));

    AdManager.loadAds(activity, contentAdLayout);

    assertEquals(View.VISIBLE, contentAdLayout.getVisibility());
    assertEquals(1, contentAdLayout.getChildCount());
    assertEquals(View.VISIBLE, contentAdLayout.getChildAt(0).getVisibility());
  }
}
