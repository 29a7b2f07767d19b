package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
  private static final int[] TITLES = {R.string.Audio158709_activity_title,
      R.string.Audio158712_activity_title,
      R.string.Audio158713_activity_title,
      R.string.Audio158725_activity_title};
  private static final Class<?>[] SCREENS = {Audio158709.class, Audio158712.class,
      Audio158713.class, Audio158725.class};

  @Test
  public void appStartsOnTheLauncherWhichListsTheScreensAndStartsTheOneClicked() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    assertFalse(new MivorioActivity.ReachabilityChecker().isReachable(home, "material"));

    ListView list = (ListView) home.findViewById(R.id.home_list);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      shown.add(list.getItemAtPosition(i).toString());
    }
    List<String> expected = new ArrayList<>();
    for (int title : TITLES) {
      expected.add(home.getString(title));
    }
    expected.add(home.getString(R.string.Market112370_title));
    assertEquals(expected, shown);

    for (int i = 0; i < SCREENS.length; i++) {
      list.performItemClick(null, i, i);
      assertEquals(SCREENS[i].getName(),
          shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
  }
}
