package com.mivorio.dev637484.app628912;

import android.content.Context;

/**
 * The app's settings the screens read for their share text.
 */
public final class AppSettings {
  private AppSettings() {
  }

  /** The string resource of the app's name, which the screens keep and hand to getAppName. */
  public static int getDefaultSourceId(Context context) {
    return R.string.app_name;
  }

  /** The app's name, from the string resource getDefaultSourceId gave. */
  public static String getAppName(Context context, int id) {
    return context.getString(id);
  }
}
