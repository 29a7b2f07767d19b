/*
 * Sets up the process-wide application: installs MultiDex before anything else, disables leak
 * watching, and keeps the resources and application context in static fields. It then reads the
 * singleton holders and calls AdManager.init so these are set up at startup.
 */
package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
  private static Resources resources;

  static Context appContext;

  private RefWatcher refWatcher;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs in attachBaseContext so classes from secondary dex files can load before onCreate.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    refWatcher = RefWatcher.DISABLED;

    resources = getResources();
    appContext = getApplicationContext();

    // Reading the singleton instances makes sure they are created at startup.
    EarlySingleton early1 = EarlySingleton.Holder.INSTANCE;
    // Only the first read creates the instance; the later reads return the same reference.
    EarlySingleton early2 = EarlySingleton.Holder.INSTANCE;
    EarlySingleton early3 = EarlySingleton.Holder.INSTANCE;
    EarlySingleton early4 = EarlySingleton.Holder.INSTANCE;
    AdManager.init();

    LateSingleton late1 = LateSingleton.Holder.INSTANCE;
    LateSingleton late2 = LateSingleton.Holder.INSTANCE;
  }
}
