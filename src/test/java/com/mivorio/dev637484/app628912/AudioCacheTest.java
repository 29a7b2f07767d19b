/*
 * Tests AudioCacheService together with FileDownloader, AudioCacheLoader and AudioCacheSaver
 * against a local HTTP server. /track.mp3 serves a 100000-byte body, /error.mp3 answers 503 with
 * no body, and /slow.mp3 sends 1000 bytes then blocks on the release latch. The services are not
 * run by the system. Instead, runNext takes the next started-service intent, passes it through a
 * Parcel and calls onHandleIntent on a fresh instance of the expected class. Each test starts
 * after an empty cache named Test_cache.dat has been loaded.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  /**
   * The body is filled with i cast to a byte, so it wraps every 256 bytes: index 300 holds 44. A
   * truncated or reordered download therefore fails assertArrayEquals.
   */
  private final byte[] body = new byte[100_000];
  /**
   * Counted down once the slow handler has sent its first 1000 bytes, so the test knows a download
   * is in progress.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * Holds the rest of the slow body back until the test has issued its cancel.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    for (int i = 0; i < body.length; i++) body[i] = (byte) i;
    // Port 0 lets the system choose a free port, and base reads that port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/track.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    server.createContext("/error.mp3", ex -> {
      // A length of -1 sends the 503 with no response body at all.
      ex.sendResponseHeaders(503, -1);
      ex.close();
    });
    server.createContext("/slow.mp3", ex -> {
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body, 0, 1000);
        // The flush pushes the first 1000 bytes to the client before the handler blocks, which is
        // what puts the item into DOWNLOADING.
        out.flush();
        requested.countDown();
        // Waits at most 10 seconds, so a test that never releases the latch still lets the handler
        // finish.
        release.await(10, TimeUnit.SECONDS);
        out.write(body, 1000, body.length - 1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    cache = controller.get();
    cache.requestCache("Test_cache.dat");
    runNext(AudioCacheLoader.class); // no file yet: an empty cache is loaded
  }

  @After
  public void tearDown() {
    // Releases a slow handler that is still waiting before the server stops.
    release.countDown();
    server.stop(0);
  }

  /** Runs the next service intent the app started, the way the system would deliver it. */
  private void runNext(Class<?> type) {
    Intent intent = shadowOf(app).getNextStartedService();
    // Fails fast if the next started service is not of the expected class. An empty queue gives
    // null here, and getComponent then throws.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    Parcel parcel = Parcel.obtain();
    // The Parcel round trip marshals the extras the way real delivery would, so an extra that does
    // not parcel correctly breaks the test.
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    intent = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    // The app's class loader is needed to unparcel any app-defined Parcelable extras.
    intent.setExtrasClassLoader(getClass().getClassLoader());
    if (type == AudioCacheLoader.class) {
      Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
    } else if (type == AudioCacheSaver.class) {
      Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
    } else {
      Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
    }
    // Idles so the broadcasts sent by the handler reach the cache service before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent lastBroadcast(String action) {
    Intent found = null;
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      // Keeps the latest matching broadcast, or returns null if there is none.
      if (action.equals(i.getAction())) found = i;
    }
    return found;
  }

  @Test
  public void downloadEndsDownloadedAndTheCacheIsSavedAndLoadedBack() throws Exception {
    String url = base + "/track.mp3";
    // With true as the third argument, the later DOWNLOADED broadcast carries AUTOPLAY true.
    assertTrue(cache.download(url, false, true));
    runNext(FileDownloader.class);
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
    assertTrue(cache.hasFile(url));
    String path = cache.getPath(url);
    assertEquals(CachePreferences.generatePath(url), path);
    assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    assertTrue(lastBroadcast(PREFIX + "AudioCache.broadcast.DOWNLOADED").getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

    controller.destroy(); // saves the loaded cache
    runNext(AudioCacheSaver.class);
    // A new service instance reads the file the saver wrote, which shows that state, the
    // downloaded flag and the path survive.
    AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
    again.requestCache("Test_cache.dat");
    runNext(AudioCacheLoader.class);
    CacheItem item = again.getItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.downloaded);
    assertEquals(path, item.path);
  }

  @Test
  public void serverErrorEndsErrorWithItsMessage() {
    String url = base + "/error.mp3";
    cache.download(url, false, false);
    runNext(FileDownloader.class);
    assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
    Intent error = lastBroadcast(PREFIX + "AudioCache.broadcast.ERROR");
    // The ERROR broadcast's FILE extra carries a message that includes the 503 status code.
    assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains("503"));
    assertFalse(new File(cache.getPath(url)).exists());
  }

  @Test
  public void aDirectoryTargetTakesTheFileNameFromTheUri() throws Exception {
    File dir = new File(cache.getCacheDirPath());
    dir.mkdirs();
    Intent intent = new Intent(app, FileDownloader.class);
    intent.putExtra(PREFIX + "extra.FROM_URI", base + "/track.mp3");
    intent.putExtra(PREFIX + "extra.TO_PATH", dir.getPath());
    // TO_PATH here names a directory, so the file is saved inside it under the URI's last segment,
    // track.mp3.
    Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
    File file = new File(dir, "track.mp3");
    assertEquals(file.getPath(), lastBroadcast(PREFIX + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void cancelMidDownloadEndsCancelledWithNoFileAndTheQueuedDownloadGoesOn() throws Exception {
    String url = base + "/slow.mp3", next = base + "/track.mp3";
    cache.download(url, false, false);
    cache.download(next, false, false);
    // The downloader's own queue runs both, one after the other, on its worker thread.
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
    // Start ids 1 and 2 queue both downloads on the same service instance.
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    // Returns once the slow download has 1000 bytes in, with the rest blocked.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(url));

    cache.cancelDownload(url);
    Intent cancel = shadowOf(app).getNextStartedService();
    // The cancel arrives as start id 3, while the slow download is still blocked.
    downloader.withIntent(cancel).startCommand(0, 3);
    assertFalse(shadowOf(downloader.get()).isStoppedBySelf()); // stopping now would drop the queued download
    release.countDown();
    // The service stops with id 3 only after the last started intent is handled, which is the sign
    // that the queue has drained.
    ScreenTestSupport.await(() -> shadowOf(downloader.get()).getStopSelfId() == 3, () -> {}); // the queue is done
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
    assertFalse(cache.hasFile(url));
    String path = cache.getPath(url);
    assertFalse(new File(path).exists());
    // Neither the final file nor the .part file may be left behind.
    assertFalse(new File(path + ".part").exists());
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(next));
    // Only one DOWNLOADED broadcast is sent, and it is for the queued track, not the cancelled
    // one.
    assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> (PREFIX + "FileDownloader.broadcast.DOWNLOADED").equals(i.getAction())).count());
    assertEquals(next, lastBroadcast(PREFIX + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));

    // A CANCEL reaching the queue of an idle downloader reports nothing.
    shadowOf(app).clearBroadcastIntents();
    // Delivers the same CANCEL to a new downloader that has nothing in progress.
    Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(cancel);
    assertEquals(null, lastBroadcast(PREFIX + "FileDownloader.broadcast.ERROR"));
  }

  @Test
  public void deleteRemovesTheFileAndTheFlag() throws Exception {
    String url = base + "/track.mp3";
    // Builds a downloaded entry by hand, with an empty file, the path, DOWNLOADED state and the
    // flag set.
    File file = new File(cache.generatePath(url));
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    cache.setPath(url, file.getPath());
    cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
    cache.setFlag(url, true);

    assertTrue(cache.deleteFile(url));
    // Deletion finishes later, so this polls up to 3000 times 10 ms (30 seconds), idling the main
    // looper each round until hasFile turns false.
    for (int i = 0; i < 3000 && cache.hasFile(url); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(file.exists());
    assertFalse(cache.hasFile(url));
    // After deletion the entry returns to READY instead of being removed.
    assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    assertNotNull(lastBroadcast(PREFIX + "AudioCache.broadcast.DELETED"));
  }
}
