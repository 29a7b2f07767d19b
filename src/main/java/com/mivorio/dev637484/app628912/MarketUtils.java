package com.mivorio.dev637484.app628912;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. Which store the build is for is the setting R.string.market_store: "google" (Google
 * Play, the default), "amazon" (the Amazon Appstore) or "alternate" (the store whose app link
 * R.string.market_alternate_link gives).
 */
public final class MarketUtils {
  private static final String APP_ID_PREFIX = "details?id=";

  private MarketUtils() {
  }

  public static boolean isAmazonStore(Context context) {
    return "amazon".equals(context.getString(R.string.market_store));
  }

  public static boolean isAlternateStore(Context context) {
    return "alternate".equals(context.getString(R.string.market_store));
  }

  /** The Amazon path of a Google Play sublink ("details?id=X" gives "android?p=X"); "" if it names no app. */
  public static String toAmazonPath(String sublink) {
    String appId = toAppId(sublink);
    return appId.length() > 0 ? "android?p=" + appId : "";
  }

  /** The alternate store's link to the app a Google Play sublink names; null if it names none. */
  public static String getAlternateStoreLink(Context context, String sublink) {
    String appId = toAppId(sublink);
    return appId.length() > 0 ? context.getString(R.string.market_alternate_link, appId) : null;
  }

  /** Opens the store link, or the web link when no app handles the store link. */
  public static void openLink(Context context, String uri, String webUrl) {
    try {
      context.startActivity(viewIntent(context, uri));
    } catch (ActivityNotFoundException e) {
      try {
        context.startActivity(viewIntent(context, webUrl));
      } catch (ActivityNotFoundException e2) {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static Intent viewIntent(Context context, String uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  private static String toAppId(String sublink) {
    if (!sublink.startsWith(APP_ID_PREFIX)) {
      return "";
    }
    String appId = sublink.substring(APP_ID_PREFIX.length());
    int end = appId.indexOf('&');
    return end >= 0 ? appId.substring(0, end) : appId;
  }
}
