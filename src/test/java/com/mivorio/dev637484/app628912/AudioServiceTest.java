/*
 * Tests the AudioService playback state machine on Robolectric's shadow MediaPlayer, where every
 * source lasts 10000 ms. Setup builds the service from an ACTION_START intent, takes the instance
 * back through its binder and hands it a two-track playlist, "One" and "Two". command() delivers
 * an action with a track index and idles the main looper so the state broadcasts are recorded.
 * states() and lastStateItem() read those STATE_CHANGED broadcasts back in order.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * One shared MediaInfo serves every source, so a test can schedule an error on it before
   * playback starts.
   */
  private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
  private AudioService service;
  private Playlist playlist;

  @Before
  public void bindAndHandOverTwoItems() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> media);
    Intent start = new Intent(AudioService.ACTION_START);
    AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
    service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceReference.get();
    // The four arrays are parallel: index i of each gives track i's URL, title, a blank value and
    // its type.
    playlist = new Playlist.PlaylistExpander("test/list", "List").expand(
        new String[] {"http://localhost/one.mp3", "http://localhost/two.mp3"},
        new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"REMOTE", "REMOTE"}).build();
    service.setPlaylist(playlist);
  }

  private void command(String action, int trackIndex) {
    // Every command uses start id 1. An index of -1 is used for commands that do not name a track.
    service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void command(String action) {
    command(action, -1);
  }

  private List<Intent> broadcasts() {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts()) {
      if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
        states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
      }
    }
    return states;
  }

  private AudioItem lastStateItem() {
    AudioItem item = null;
    for (Intent intent : broadcasts()) {
      if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
        // The last STATE_CHANGED broadcast wins, which gives the item at the most recent state
        // change.
        item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
      }
    }
    return item;
  }

  @Test
  public void playBroadcastsPreparingThenPlayingWithTheCurrentItem() {
    command(service.getPlayAction(), 1);
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals("Two", lastStateItem().title);
    // All three flags must hold together once the remote track is playing.
    assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
    assertEquals(10000, service.getDuration());
    assertEquals("Two", service.getNowPlayingText());
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void pauseThenPlayResumesTheSameTrack() {
    command(service.getPlayAction(), 0);
    command(service.getPauseAction());
    assertTrue(service.isPaused() && service.isPrepared());
    assertEquals("One", lastStateItem().title);
    command(service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
  }

  @Test
  public void manualStepsAtTheEndsOfTheListFollowRepeat() {
    command(service.getPlayAction(), 1);
    command(service.getNextAction());
    // At the last track with repeat off, Next changes nothing: there are still only two states and
    // the index stays at 1.
    assertEquals(2, states().size());
    assertEquals(1, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // ALL_TRACKS wraps in both directions: Next from Two goes to One, and Previous from One goes
    // back to Two.
    command(service.getNextAction());
    assertEquals("One", service.getCurrentItem().title);
    command(service.getPreviousAction());
    assertEquals("Two", service.getCurrentItem().title);

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // With ONE_TRACK, a manual Previous still moves from Two to One instead of replaying Two.
    command(service.getPreviousAction());
    assertEquals("One", service.getCurrentItem().title);
  }

  @Test
  public void nextFollowsTheShuffleOrder() {
    command(service.getPlayAction(), 1);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    command(service.getNextAction());
    // With only two tracks, Next from Two in shuffle order lands on One.
    assertEquals("One", service.getCurrentItem().title);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
  }

  @Test
  public void completedTracksFollowRepeat() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    command(service.getPlayAction(), 0);
    // Idling 11 seconds runs past the 10000 ms end. With ONE_TRACK, track 0 is prepared and played
    // again at index 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    assertEquals(0, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    command(service.getPlayAction(), 1);
    // With ALL_TRACKS, the completion of Two wraps round to One.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals("One", service.getCurrentItem().title);

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    command(service.getPlayAction(), 1);
    // With repeat off, completing the last track ends in Stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertTrue(service.isStopped());
    assertEquals("Stopped", states().get(states().size() - 1));
  }

  @Test
  public void stopEndsInStopped() {
    command(service.getPlayAction(), 0);
    command(service.getStopAction());
    assertEquals("Stopped", states().get(2));
    assertTrue(service.isStopped());
    assertFalse(service.isPrepared());
    // Once stopped, the player reports its position as -1.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void seekMovesThePositionAndBroadcastsIt() {
    command(service.getPlayAction(), 0);
    // Seeks directly on the service rather than through a command intent.
    service.seekTo(4000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4000, service.getCurrentPosition());
    Intent last = broadcasts().get(broadcasts().size() - 1);
    assertEquals(AudioService.BROADCAST_POSITION_CHANGED, last.getAction());
    assertEquals(4000, last.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
  }

  @Test
  public void mediaErrorStopsThenBroadcastsTheError() {
    // The error fires 1000 ms into playback, and the 2-second idle passes that point.
    media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    command(service.getPlayAction(), 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(service.isStopped());
    List<Intent> sent = broadcasts();
    assertEquals("Stopped", sent.get(sent.size() - 2).getStringExtra(AudioService.EXTRA_STATE));
    assertEquals(AudioService.BROADCAST_ERROR, sent.get(sent.size() - 1).getAction());
    // Stopped is broadcast just before the error, and the error message names the track's title.
    assertTrue(sent.get(sent.size() - 1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("One"));
  }
}
