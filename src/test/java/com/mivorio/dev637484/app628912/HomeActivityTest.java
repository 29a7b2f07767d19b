package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
  @Test
  public void appStartsOnTheLauncher() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    ListView list = (ListView) home.findViewById(R.id.home_list);
    assertEquals(2, list.getCount());
    assertFalse(new MivorioActivity.ReachabilityChecker().isReachable(home, "material"));
  }
}
