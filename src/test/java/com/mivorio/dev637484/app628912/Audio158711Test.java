/*
 * Checks that Audio158711, a second copy of the player screen, uses its own playlist manager,
 * playlist id, asset folder and saved file rather than Audio158710's. open starts a local server
 * that returns the same one-entry playlist for every path, binds the real services and launches
 * the screen. deliver feeds recorded intents one at a time to AudioService or to a fresh
 * Audio158711_PlaylistManager and asserts that none is addressed to Audio158710's manager. The
 * single test plays row 0 and opens its track info.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev637484.app628912.ScreenTestSupport.*;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio158711 is Audio158710 with its own values: what differs is checked here. */
@RunWith(RobolectricTestRunner.class)
public class Audio158711Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private AudioService audio;
  private Audio158711 screen;

  @After
  public void tearDown() {
    server.stop(0);
    // Reset through the static setter, so the next test starts without this playlist.
    Audio158711_PlaylistManager.setCurrentPlaylist(null);
  }

  private void open() throws Exception {
    server = localServer();
    // Every path, the playlist link and the audio alike, answers 200 with the same m3u body.
    server.createContext("/", ex -> reply(ex, 200, "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\n".getBytes()));
    serve(server);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    audio = Robolectric.setupService(AudioService.class);
    bind(audio, Robolectric.setupService(AudioCacheService.class));

    screen = Robolectric.buildActivity(Audio158711.class, launch("Player 158711")).setup().get();
    // Four rows means the m3u link has been expanded.
    until(() -> audio.getPlaylist() != null && audio.getPlaylist().size() == 4);
  }

  private void until(BooleanSupplier done) {
    await(done, this::deliver);
  }

  /** Runs the main looper and hands the next started playback or playlist intent to its service. */
  private void deliver() {
    // Delivers at most one recorded intent per call.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(app).getNextStartedService();
    if (next == null) {
      return;
    } else if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
      audio.onStartCommand(next, 0, 1);
    } else if (next.getComponent().getClassName().equals(Audio158711_PlaylistManager.class.getName())) {
      // A new manager instance is set up for each playlist intent.
      Robolectric.setupService(Audio158711_PlaylistManager.class).onHandleIntent(next);
    } else {
      // Any other intent, such as one for the cache service, is dropped, but it must not be for
      // Audio158710's manager.
      assertFalse(next.getComponent().getClassName().equals(Audio158710_PlaylistManager.class.getName()));
    }
  }

  private View row(int index) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    layOut(list, 1600);
    return list.getChildAt(index);
  }

  private String infoTitle() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Also null when no dialog has been shown yet.
    TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
    return view == null ? null : view.getText().toString();
  }

  @Test
  public void listsItsOwnPlaylistPlaysATrackAndShowsItsInfo() throws Exception {
    open();
    assertEquals("Player 158711", screen.getTitle().toString());
    Playlist playlist = audio.getPlaylist();
    assertSame(Audio158711_PlaylistManager.getCurrentPlaylist(), playlist);
    assertEquals("Audio158711/playlist_628912_637484_158711", playlist.id);
    assertEquals("Audio158711", playlist.assetFolder);
    assertTrue(app.getFileStreamPath("Audio158711_playlist.json").exists());
    // The other screen's playlist file must not be written.
    assertFalse(app.getFileStreamPath("Audio158710_playlist.json").exists());
    assertEquals("Second tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());

    row(0).performClick();
    until(() -> audio.isPlaying());
    assertEquals("Tuning tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(0).createContextMenu(menu);
    // Selects every entry whose title matches the track-info string.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (screen.getString(R.string.audio_context_menu_track_info).contentEquals(item.getTitle())) {
        screen.onContextItemSelected(item);
      }
    }
    until(() -> infoTitle() != null);
    assertEquals("Tuning tone", infoTitle());
    assertTrue(screen.showingTrackInfo);
  }
}
