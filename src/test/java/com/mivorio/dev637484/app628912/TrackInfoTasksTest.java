/*
 * Tests the background lookup tasks under Robolectric: serve() starts a local HttpServer that
 * answers each request in turn, the tasks run through execute(), and finish() pumps the main
 * looper until each one is done. The shared callback and listener record every result in calls, in
 * arrival order, and paths records each request the server sees. Tag lookups read metadata and
 * exceptions registered on ShadowMediaMetadataRetriever, not real media. stopServer() shuts the
 * server down after every test.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
  private HttpServer server;
  /**
   * Results from both the callback and the listener, in arrival order; an error is stored as the
   * string "url code" so tests can compare entries by position.
   */
  private final List<Object> calls = new ArrayList<>();
  private final List<String> paths = new ArrayList<>();

  private final OnlineTrackInfoTask.Callback callback = new OnlineTrackInfoTask.Callback() {
    @Override
    public void onTrackResolved(ResolvedTrack track) {
      calls.add(track);
    }

    @Override
    public void onError(String url, int code) {
      calls.add(url + " " + code);
    }
  };

  private final TrackInfoListener listener = new TrackInfoListener() {
    @Override
    public void onTrackInfo(TrackInfo info) {
      calls.add(info);
    }
  };

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Serves the given answers, one per request, as (status, body) pairs; see below for a null body. */
  private String serve(final Object... answers) throws Exception {
    // Port 0 lets the system pick a free port, which the returned URL reads back from the server's
    // address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Request n reads the pair at answers[2n] and answers[2n+1], so the third request uses
      // answers[4] and answers[5]; there must be at least as many pairs as requests.
      int i = 2 * paths.size();
      paths.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
      byte[] body = (byte[]) answers[i + 1];
      // With HttpServer, a length of 0 means a chunked body of any length, which the endless
      // stream below needs.
      exchange.sendResponseHeaders((Integer) answers[i], body == null ? 0 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
        // A null body is an endless audio stream, until the client hangs up.
        while (body == null) {
          out.write(new byte[1024]);
        }
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  private void finish(AsyncTask<?, ?, ?> task) throws Exception {
    // At most 1000 rounds of 10 ms, about ten seconds; idling the main looper runs the task's
    // completion step, which is where the callbacks fire.
    for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
  }

  @Test
  public void streamLookupParsesTheStatusPage() throws Exception {
    String url = serve(200, "<html><body>12,1,30,100,10,128,Band - Song, live</body></html>".getBytes());
    OnlineTrackInfoTask task = new OnlineTrackInfoTask(callback);
    task.execute(url);
    finish(task);

    // The task asks the same host for /7.html rather than the stream path, and sends a Mozilla/5.0
    // User-Agent.
    assertEquals("/7.html Mozilla/5.0", paths.get(0));
    assertEquals(1, calls.size());
    ResolvedTrack track = (ResolvedTrack) calls.get(0);
    assertEquals(12, track.currentListeners);
    assertEquals(1, track.status);
    assertEquals(30, track.peakListeners);
    assertEquals(100, track.maxListeners);
    assertEquals(10, track.uniqueListeners);
    assertEquals(128, track.bitrate);
    assertEquals("Band - Song, live", track.getSongTitle());
  }

  @Test
  public void hostWithoutStatusPageReportsMinusThree() throws Exception {
    // Three hosts without a usable status page: a 500, a page with no numbers and an endless
    // stream; each run adds a -3 error and then the shared empty track, so calls holds six entries
    // in pairs at 0, 2 and 4.
    String url = serve(500, "error".getBytes(), 200, "<html><body>offline</body></html>".getBytes(),
        200, null);
    for (int i = 0; i < 3; i++) {
      OnlineTrackInfoTask task = new OnlineTrackInfoTask(callback);
      task.execute(url);
      finish(task);
    }
    for (int i = 0; i < 6; i += 2) {
      assertEquals(url + " -3", calls.get(i));
      assertSame(ResolvedTrack.empty(), calls.get(i + 1));
    }
  }

  @Test
  public void refusedConnectionReportsMinusOne() throws Exception {
    // The socket is bound only to learn a free port and is closed at once, so the task's
    // connection is refused.
    ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    String url = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
    socket.close();
    OnlineTrackInfoTask task = new OnlineTrackInfoTask(callback);
    task.execute(url);
    finish(task);

    assertEquals(url + " -1", calls.get(0));
    assertSame(ResolvedTrack.empty(), calls.get(1));
  }

  @Test
  public void assetTaskReadsTheTagsAndClosesTheAsset() throws Exception {
    File file = File.createTempFile("track", ".mp3");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[100]);
    }
    // An array, so the anonymous subclass below can set the flag.
    final boolean[] closed = {false};
    AssetFileDescriptor afd = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100) {
      // Robolectric cannot close a ParcelFileDescriptor on Java 17 without --add-opens.
      @Override
      public void close() {
        closed[0] = true;
      }
    };
    // The data source must match the descriptor, offset and length the task passes to the
    // retriever, or the shadow finds none of the tags registered here.
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    AssetInfoTask task = new AssetInfoTask(listener);
    task.execute(afd);
    finish(task);

    TrackInfo info = (TrackInfo) calls.get(0);
    assertEquals("Song", info.title);
    assertEquals("Band", info.artist);
    assertEquals("Album", info.album);
    assertEquals("1999", info.year);
    assertTrue(closed[0]);
    file.delete();
  }

  @Test
  public void remoteTaskReadsTheTagsOrGivesNull() throws Exception {
    // a.mp3 has only an artist, so the other fields come back null; b.mp3 fails in setDataSource,
    // which the task reports as a null info.
    ShadowMediaMetadataRetriever.addMetadata("http://host/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://host/b.mp3"),
        new IllegalArgumentException("setDataSource failed"));
    RemoteInfoTask task = new RemoteInfoTask(listener);
    task.execute("http://host/a.mp3");
    finish(task);
    task = new RemoteInfoTask(listener);
    task.execute("http://host/b.mp3");
    finish(task);

    TrackInfo info = (TrackInfo) calls.get(0);
    assertEquals("Band", info.artist);
    assertNull(info.title);
    assertNull(calls.get(1));
  }

  @Test
  public void cancelledTaskCallsNoListener() throws Exception {
    String url = serve(200, "<html><body>1,1,1,1,1,64,x</body></html>".getBytes());
    OnlineTrackInfoTask stream = new OnlineTrackInfoTask(callback);
    stream.execute(url);
    // Cancelled right after starting; finish() still waits for FINISHED, and calls stays empty
    // because a cancelled task calls neither the callback nor the listener.
    stream.cancel(true);
    RemoteInfoTask remote = new RemoteInfoTask(listener);
    remote.execute("http://host/a.mp3");
    remote.cancel(true);
    finish(stream);
    finish(remote);

    assertTrue(calls.isEmpty());
  }
}
