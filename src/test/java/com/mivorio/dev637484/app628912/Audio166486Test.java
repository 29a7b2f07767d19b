/*
 * Robolectric tests for the Audio166486 screen against a local HTTP server. The server returns a
 * 500 for /7.html and counts those requests. Every other path gets the same one-entry M3U body.
 * setUp binds AudioService to AudioCacheService, launches the screen and calls run(). run() drains
 * the started-service queue, recording player and playlist-manager intents in `started` and
 * delivering each one. tearDown clears the static current playlist so the next test does not start
 * with a playlist left over from this one.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev637484.app628912.ScreenTestSupport.*;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio166486, the Audio166480 screen with its own playlist, manager and track info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio166486Test {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds every intent run() delivered, in start order, which is how the first test checks that
   * LOAD came before EXPAND.
   */
  private final List<Intent> started = new ArrayList<>();
  private HttpServer server;
  private String base;
  private int statusHits;
  private AudioService audio;
  private Audio166486 screen;

  @Before
  public void setUp() throws Exception {
    server = localServer();
    server.createContext("/", ex -> {
      // Only /7.html is answered with status 500, and statusHits lets a test check how often that
      // page was asked for.
      boolean status = ex.getRequestURI().getPath().equals("/7.html");
      statusHits += status ? 1 : 0;
      byte[] body = "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\n".getBytes("UTF-8");
      reply(ex, status ? 500 : 200, body);
    });
    base = serve(server);
    // Every media source reports a 10000 ms duration with no preparation delay, so the shadow
    // player prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    audio = Robolectric.setupService(AudioService.class);
    bind(audio, Robolectric.setupService(AudioCacheService.class));

    screen = Robolectric.buildActivity(Audio166486.class, launch("Player 166486")).setup().get();
    // Drains the intents the screen started while being created, so `started` and the playlist are
    // ready before any test reads them.
    run();
  }

  @After
  public void tearDown() {
    server.stop(0);
    Audio166486_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Runs the playlist managers, the cache loader and the player commands the screen started. */
  private void run() {
    shadowOf(Looper.getMainLooper()).idle();
    // Polls until the queue returns null, so intents started while handling an earlier one are
    // also picked up.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      // Intents with no action, the AudioService ACTION_START and any intent for the cache service
      // are skipped and not recorded.
      if (intent.getAction() == null || AudioService.ACTION_START.equals(intent.getAction())
          || name.equals(AudioCacheService.class.getName())) {
        continue;
      }
      started.add(intent);
      if (name.equals(AudioService.class.getName())) {
        // Player commands go straight into the bound AudioService with start id 1, rather than
        // through a new service instance.
        audio.onStartCommand(intent, 0, 1);
      } else {
        handle(intent);
      }
      // Idles after each delivery so posted work and broadcasts run before the next poll, and any
      // intents they start join the queue.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private View row(int position) {
    // Lays the list out 2000 pixels tall first, since findViewByPosition returns null for rows
    // that have no laid-out view.
    layOut(screen.recyclerView, 2000);
    return screen.recyclerView.getLayoutManager().findViewByPosition(position);
  }

  private String trackInfoTitle(int position) throws Exception {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    MenuItem contextItem = null;
    for (int i = 0; i < menu.size(); i++) {
      // Keeps the first item in group 6 and ignores later ones. If no item has that group,
      // contextItem stays null.
      contextItem = contextItem == null && menu.getItem(i).getGroupId() == 6 ? menu.getItem(i) : contextItem;
    }
    Dialog shown = ShadowDialog.getLatestDialog();
    // A support AlertDialog left showing from an earlier step is confirmed and dismissed before
    // the track info item is chosen.
    if (shown instanceof android.support.v7.app.AlertDialog) {
      ((android.support.v7.app.AlertDialog) shown).getButton(Dialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
    }
    screen.onContextItemSelected(contextItem);
    // Idles the main looper repeatedly until the screen reports that the track info dialog is up.
    await(() -> screen.showingTrackInfo, () -> shadowOf(Looper.getMainLooper()).idle());
    Dialog dialog = ShadowDialog.getLatestDialog();
    return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
  }

  @Test
  public void opensFromTheLauncherWithItsOwnPlaylistFromItsOwnManager() {
    // The first recorded intent is the manager's LOAD and the second its EXPAND, both under this
    // screen's own action prefix.
    assertEquals(PREFIX + "Audio166486.PlaylistManager.action.LOAD", started.get(0).getAction());
    assertEquals(Audio166486_PlaylistManager.class.getName(), started.get(1).getComponent().getClassName());
    assertEquals(PREFIX + "Audio166486.PlaylistManager.action.EXPAND", started.get(1).getAction());
    assertSame(Audio166486_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
    // The Audio166480 manager must hold no playlist, which shows the two screens do not share one.
    assertNull(Audio166480_PlaylistManager.getCurrentPlaylist());
    assertEquals("Audio166486/playlist_628912_637484_166486", audio.getPlaylist().id);
    assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
    assertEquals("Player 166486", screen.getTitle().toString());
  }

  @Test
  public void aTrackPlaysFromItsOwnAssetFolder() {
    row(0).performClick();
    run();
    assertTrue(audio.isPlaying());
    assertEquals("Audio166486", audio.getPlaylist().assetFolder);
    assertEquals("Tuning tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void trackInfoRunsThroughItsHelpers() throws Exception {
    assertEquals("Tuning tone", trackInfoTitle(0));
    assertEquals("Live stream", trackInfoTitle(2));
    // Row 2's info goes through the HTML page at live/stream, and the screen records that URL as
    // lastBadHtml.
    assertEquals(base + "live/stream", screen.lastBadHtml);
    assertEquals("Live stream", trackInfoTitle(2));
    // Across both lookups for row 2, the /7.html status page was requested exactly once.
    assertEquals(1, statusHits);
  }
}
