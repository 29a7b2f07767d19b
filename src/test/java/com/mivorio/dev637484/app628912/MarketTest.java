package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
  private static final String APP = "details?id=com.mivorio.dev637484.app628912";

  private HomeActivity clickStoreEntry() {
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    ListView list = (ListView) home.findViewById(R.id.home_list);
    // The last row is the store entry.
    list.performItemClick(null, list.getCount() - 1, 0);
    return home;
  }

  @Test
  public void launcherEntryOpensTheMarketLink() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    installViewer("market", new ComponentName("com.android.vending", "Store"));
    installViewer("http", new ComponentName("com.android.browser", "Browser"));

    Intent started = shadowOf(clickStoreEntry()).getNextStartedActivity();

    // With a market handler present, the market scheme is used, followed by the details path for
    // this app's id.
    assertEquals("market://" + APP, started.getDataString());
  }

  @Test
  public void withNoMarketAppTheWebLinkOpens() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    installViewer("http", new ComponentName("com.android.browser", "Browser"));

    Intent started = shadowOf(clickStoreEntry()).getNextStartedActivity();

    assertEquals("http://play.google.com/store/apps/" + APP, started.getDataString());
  }

  @Test
  public void amazonPathNamesTheAppOrNothing() {
    // The app id is kept and the trailing hl parameter is dropped, while a developer path that
    // names no app gives an empty string.
    assertEquals("android?p=com.example.app", MarketUtils.toAmazonPath("details?id=com.example.app&hl=en"));
    assertEquals("", MarketUtils.toAmazonPath("developer?id=Mivorio"));
  }

  private static void installViewer(String scheme, ComponentName component) {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    // The DEFAULT category is needed because implicit activity starts only match filters that
    // declare it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    pm.addIntentFilterForActivity(component, filter);
  }
}
