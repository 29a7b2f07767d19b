package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: the local media server, the bound services, the launcher, the services' work. */
final class ScreenTestSupport {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";

  private ScreenTestSupport() {
  }

  /** One round of a test's work, such as running the main looper and the started services. */
  interface Step<E extends Exception> {
    void run() throws E;
  }

  /** A media server on 127.0.0.1 at a free port; the test adds its handlers, then calls {@link #serve}. */
  static HttpServer localServer() throws IOException {
    return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  }

  /** Starts the server and points the app's media_base_url setting at it; returns that address. */
  static String serve(HttpServer server) {
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("media_base_url", base).commit();
    return base;
  }

  /** Answers with the code and body (no body when null) and ends the exchange. */
  static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.sendResponseHeaders(code, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
    ex.close();
  }

  /** Hands these services to the screen's bindService calls, as the system would. */
  static void bind(AudioService audio, AudioCacheService cache) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        audio.onBind(new Intent()));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
  }

  /** Clicks the entry with that title in the launcher; returns the intent the launcher started. */
  static Intent launch(String title) {
    HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    ListView list = (ListView) home.findViewById(R.id.home_list);
    for (int i = 0; i < list.getCount(); i++) {
      if (title.equals(list.getItemAtPosition(i))) {
        shadowOf(list).performItemClick(i);
      }
    }
    return shadowOf(home).getNextStartedActivity();
  }

  /** The intent as a service gets it from the system: written to a parcel and read back. */
  static Intent parcelled(Intent intent) {
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent copy = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    copy.setExtrasClassLoader(ScreenTestSupport.class.getClassLoader());
    return copy;
  }

  /** Whether Robolectric listed the intent for a bindService call (the player's start action, the cache's plain intent). */
  static boolean isBind(Intent intent) {
    return AudioService.ACTION_START.equals(intent.getAction())
        || intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName());
  }

  /** Runs the intent on a new instance of the IntentService it names, as the service's worker would. */
  static void handle(Intent intent) {
    try {
      Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
      handle(Robolectric.buildService(type, intent).create().get(), intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the intent on that IntentService, as its worker would. */
  static void handle(IntentService service, Intent intent) {
    try {
      Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      handle.setAccessible(true);
      handle.invoke(service, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits up to 3000 rounds of 10 ms and the step for the app's background work, then asserts the condition. */
  static <E extends Exception> void await(BooleanSupplier done, Step<E> step) throws E {
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      step.run();
    }
    assertTrue(done.getAsBoolean());
  }

  /** Measures and lays out the list 480 px wide at that height, so its rows exist. */
  static void layOut(View list, int height) {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, height);
  }

  /** The last broadcast sent with that action, or null. */
  static Intent lastBroadcast(String action) {
    Intent found = null;
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }

  /**
   * Saves the screen's cache as an earlier visit could leave it, the url's file downloaded and flagged but since
   * deleted, and binds a new cache service, as the system makes one for the next visit; returns that service.
   */
  static AudioCacheService nextVisitCache(AudioService audio, String url, String cacheFile) {
    Application app = RuntimeEnvironment.getApplication();
    AudioCacheMap saved = new AudioCacheMap();
    saved.setStatus(url, CacheItem.CacheState.DOWNLOADED);
    saved.setPath(url, new File(app.getFilesDir(), "gone.wav").getPath());
    saved.setFlag(url, true);
    Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(new Intent(app, AudioCacheSaver.class)
        .putExtra(PREFIX + "extra.AUDIO_CACHE", saved).putExtra(PREFIX + "extra.FILENAME", cacheFile));
    AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
    bind(audio, cache);
    return cache;
  }

  /** Up in the action bar: the screen starts the launcher and finishes. */
  static void assertBackAtLauncher(Activity screen) {
    assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
