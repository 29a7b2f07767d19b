/*
 * Lists the app's other activities by their labels, read from the package manager, and adds one
 * last entry for the store page. Titles and components are built side by side, so a clicked list
 * position picks its component directly; the position just past them opens the store.
 */
package com.mivorio.dev637484.app628912;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens by their titles and starts the one clicked; the last entry
 * opens the app's store page.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
  /**
   * Same order as the titles, so list position i starts screens.get(i).
   */
  private final List<ComponentName> screens = new ArrayList<>();

  @Override
  protected void setContentView() {
    setContentView(R.layout.home);
    List<String> titles = new ArrayList<>();
    try {
      PackageManager pm = getPackageManager();
      for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
        // Skips the launcher itself, which would otherwise list itself.
        if (!info.name.equals(getClass().getName())) {
          screens.add(new ComponentName(this, info.name));
          titles.add(info.loadLabel(pm).toString());
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // Added after the loop, so its position equals screens.size().
    titles.add(getString(R.string.Market112370_title));
    ListView list = (ListView) findViewById(R.id.home_list);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // With three other screens, positions 0 to 2 start them and position 3 opens the store page.
    if (position == screens.size()) {
      new Market112370().runIntent(this);
      return;
    }
    startActivity(new Intent().setComponent(screens.get(position)));
  }
}
