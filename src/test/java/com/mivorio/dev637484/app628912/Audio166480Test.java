/*
 * Tests the Audio166480 player screen under Robolectric, opened through a launcher intent in each
 * test, with a local HTTP server behind its playlist, status-page and media URLs. The server
 * counts /7.html hits and answers with a code the test can change, and the media-info provider
 * records every data source handed to the player, so tests can tell playback from a file apart
 * from playback from a URL. setUp only creates and binds the services; open() builds the activity
 * and run() delivers the service intents it starts. run() also records each non-bind intent in
 * started so tests can assert on actions. It keeps SetRingtoneService requests there unhandled, so
 * ringtone tests inspect the request itself.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev637484.app628912.ScreenTestSupport.*;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio166480 as the launcher starts it, with the real playback, cache and playlist services. */
@RunWith(RobolectricTestRunner.class)
public class Audio166480Test {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every data source the player was given, in order; the last entry is the most recent playback.
   */
  private final List<DataSource> played = new ArrayList<>();
  /**
   * Non-bind service intents in the order they were delivered; tests clear the list to look only
   * at later starts.
   */
  private final List<Intent> started = new ArrayList<>();
  private HttpServer server;
  private String base;
  /**
   * The test sets this to 500 to make the status page fail. statusHits counts how often /7.html
   * was asked for.
   */
  private int statusCode = 200;
  private int statusHits;
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio166480> controller;
  private Audio166480 screen;

  @Before
  public void setUp() throws Exception {
    server = localServer();
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      // By default every path gets 4000 zero bytes with code 200.
      byte[] body = new byte[4000];
      int code = 200;
      if (path.equals("/lists/more.m3u")) {
        body = "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\n".getBytes("UTF-8");
      } else if (path.equals("/7.html")) {
        statusHits++;
        code = statusCode;
        // The body is sent even when the code is an error, so the screen must go by the code
        // alone.
        body = "<html><body>12,1,30,100,10,128,Band - Song</body></html>".getBytes("UTF-8");
      } else {
        // Paths other than the playlist and the status page are labelled audio/wav.
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
      }
      reply(ex, code, body);
    });
    base = serve(server);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Called for each data source the player opens, so played grows by one entry per playback.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(10000, 0);
    });
    // setupService creates the services; they only receive start commands through run().
    audio = Robolectric.setupService(AudioService.class);
    cache = Robolectric.setupService(AudioCacheService.class);
    bind(audio, cache);
  }

  @After
  public void tearDown() {
    server.stop(0);
    Audio166480_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Clicks the screen's entry in the launcher and starts the activity the launcher asked for. */
  private void open() {
    controller = Robolectric.buildActivity(Audio166480.class, launch("Player 166480")).setup();
    screen = controller.get();
    run();
  }

  /** Delivers the services the app started, as the system would, until none is left. */
  private void run() {
    shadowOf(Looper.getMainLooper()).idle();
    // The loop ends once no started intent is left, including those started while earlier ones
    // were handled.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      if (isBind(intent)) {
        // Bind intents are skipped before they are recorded, so started holds only real starts.
        continue; // recorded by bindService
      }
      started.add(intent);
      if (name.equals(AudioService.class.getName())) {
        audio.onStartCommand(intent, 0, 1);
      } else if (name.equals(AudioCacheService.class.getName())) {
        cache.onStartCommand(intent, 0, 1);
      } else if (!name.equals(SetRingtoneService.class.getName())) {
        handle(intent);
      }
      // Idles after each delivery so posted results run and any follow-up starts are queued for
      // the next pass.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private List<String> startedActions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : started) {
      actions.add(intent.getAction());
    }
    return actions;
  }

  private View row(int position) {
    // The list is laid out first so the row at the position exists as a view.
    layOut(screen.recyclerView, 2000);
    return screen.recyclerView.getLayoutManager().findViewByPosition(position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** The entry of the given group in the row's context menu, or null. */
  private MenuItem contextItem(int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      // Entries are matched by group id, and the first match is returned. A missing group gives
      // null, which tests use to show that an entry is not offered.
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void select(int position, int group) {
    // The screen must report that it handled the selection.
    assertTrue(screen.onContextItemSelected(contextItem(position, group)));
    run();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    run();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    run();
  }

  @Test
  public void opensFromTheLauncherAndListsThePlaylistItsManagerExpanded() {
    open();
    // The playlist manager's LOAD must be the first start, and EXPAND must follow later.
    assertEquals(PREFIX + "Audio166480.PlaylistManager.action.LOAD", started.get(0).getAction());
    assertTrue(startedActions().contains(PREFIX + "Audio166480.PlaylistManager.action.EXPAND"));
    assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
    assertEquals("Second tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    assertEquals("Audio166480/playlist_628912_637484_166480", audio.getPlaylist().id);
  }

  @Test
  public void aRowPlaysItsTrackWithTitleTimesAndAMovingSeekBar() {
    open();
    // Clicking a row starts that track. run() delivers the play request, and the service then
    // plays it.
    row(0).performClick();
    run();
    assertTrue(audio.isPlaying());
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // 3.5 s of playback shows as "0:03", and the seek bar must have reached at least 3000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    assertEquals("0:03", text(R.id.time_current));
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
  }

  @Test
  public void pauseShowsPlayAndBlinksTheTime() {
    open();
    row(0).performClick();
    run();
    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    // While paused the time blinks, so its visibility must change within 500 ms.
    int before = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(before != time.getVisibility());
    click(R.id.play);
    assertTrue(audio.isPlaying());
  }

  @Test
  public void stopFromTheMenuStopsAndResetsTheTime() {
    open();
    row(0).performClick();
    run();
    menu(R.id.stop);
    assertTrue(audio.isStopped());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void nextAndPreviousMoveThroughTheService() {
    open();
    row(0).performClick();
    run();
    click(R.id.next);
    assertEquals("Tuning tone (download)", audio.getCurrentItem().title);
    click(R.id.prev);
    assertEquals("Tuning tone", audio.getCurrentItem().title);
  }

  @Test
  public void draggingTheSeekBarSeeksTheService() {
    open();
    row(0).performClick();
    run();
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    run();
    // Dragging to 4000 ms must put the service between 4000 and 5000 ms.
    assertTrue(audio.getCurrentPosition() >= 4000 && audio.getCurrentPosition() < 5000);
    assertEquals("0:04", text(R.id.time_current));
  }

  @Test
  public void shuffleFromTheMenuIsShownAndKeptForTheNextStart() {
    open();
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    controller.pause().stop().destroy();
    open();
    // After a new screen opens, the mode is read from the playlist itself, not from the service
    // call.
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
  }

  @Test
  public void eachRepeatModeFromTheMenuReachesTheServiceAndTheIndicator() {
    open();
    // Parallel arrays, one slot per step: the menu id, the icon the indicator must show, and the
    // mode the service must hold. Turning repeat off still shows the repeat-all icon.
    int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    for (int i = 0; i < 3; i++) {
      menu(ids[i]);
      assertEquals(modes[i], audio.getRepeatMode());
      assertEquals(icons[i], shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat))
          .getDrawable()).getCreatedFromResId());
    }
  }

  /** Opens track info for the row and returns the dialog once the lookup has finished. */
  private Dialog trackInfo(int position) throws Exception {
    // Group 6 is the context entry this helper uses to open the track info.
    select(position, 6);
    // Waits for the screen's flag that the dialog is up, idling the main looper between checks.
    await(() -> screen.showingTrackInfo, () -> shadowOf(Looper.getMainLooper()).idle());
    return org.robolectric.shadows.ShadowDialog.getLatestDialog();
  }

  private String dialogText(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception {
    open();
    Dialog dialog = trackInfo(0);
    assertEquals("Tuning tone", dialogText(dialog, R.id.title_text));
    assertEquals("One second of A at 440 Hz, played from the app.", dialogText(dialog, R.id.description_text));
  }

  @Test
  public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(base + "media/tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    open();
    assertEquals("Band", dialogText(trackInfo(1), R.id.artist_text));
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
    open();
    Dialog dialog = trackInfo(2);
    // The title is the stream name followed by the song from the status page.
    assertEquals("Live stream\n\nBand - Song", dialogText(dialog, R.id.title_text));
    assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith("Stream online"));
  }

  @Test
  public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
    statusCode = 500;
    open();
    trackInfo(2);
    assertEquals(base + "live/stream", screen.lastBadHtml);
    // The flag is cleared so that the next trackInfo waits for a new dialog instead of returning
    // at once.
    screen.showingTrackInfo = false;
    assertEquals("Live stream", dialogText(trackInfo(2), R.id.title_text));
    // The second open must reuse the remembered failure, so the server saw exactly one status
    // request.
    assertEquals(1, statusHits);
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    open();
    row(0).performClick();
    run();
    menu(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Tuning tone", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  private void canWriteSettings(boolean allowed) {
    // The write-settings app op decides whether the screen may change system sounds without
    // asking.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private Intent ringtoneRequest() {
    for (Intent intent : started) {
      // Returns the first recorded SetRingtoneService request, or null if none was started.
      if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
        return intent;
      }
    }
    return null;
  }

  @Test
  public void ringtoneGoesThroughBothPermissionsToTheRingtoneService() {
    canWriteSettings(false);
    open();
    // Group 1 on row 0 asks for the ringtone. Write-settings is denied, so a dialog is shown
    // first.
    select(0, 1);
    android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    canWriteSettings(true);
    // The result code is 0, yet the next assertion expects the storage request, so the screen
    // re-checks the app op instead of trusting the code.
    shadowOf(screen).receiveResult(settings, 0, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    run();
    Intent request = ringtoneRequest();
    // The request carries the track, this screen's folder name and the ringtone type.
    assertEquals("Tuning tone", ((AudioItem) request.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
    assertEquals("Audio166480", request.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
    assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
  }

  @Test
  public void notificationAndAlarmSoundsGoToTheRingtoneServiceOnceAllowed() {
    // Both permissions are granted up front, so no dialog appears.
    canWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    // Group 2 on row 1 asks for a notification sound.
    select(1, 2);
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest().getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
    // started is cleared so ringtoneRequest finds the alarm request and not the earlier one.
    started.clear();
    select(0, 3);
    assertEquals(RingtoneManager.TYPE_ALARM, ringtoneRequest().getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
  }

  @Test
  public void aDownloadedTrackPlaysFromItsFileAndCanBeDeleted() throws Exception {
    open();
    // Group 19, used below to delete the file, is not offered before anything is downloaded.
    assertNull(contextItem(1, 19));
    // Group 12 downloads the row's track into the cache, after which the file exists and group 12
    // is no longer offered.
    select(1, 12);
    String path = cache.getPath(base + "media/tone.wav");
    assertTrue(new File(path).isFile());
    assertNull(contextItem(1, 12));
    // Group 14 plays the cached track, so the last data source must be the file URI, not the HTTP
    // URL.
    select(1, 14);
    assertTrue(audio.isPlaying());
    assertEquals(DataSource.toDataSource(Uri.fromFile(new File(path)).toString()), played.get(played.size() - 1));
    // While the track plays, group 16 is offered.
    assertNotNull(contextItem(1, 16));
    select(1, 19);
    // The file goes first; the entry's flag is cleared when the delete task reports back.
    await(() -> !new File(path).exists() && !cache.hasFile(base + "media/tone.wav"),
        () -> shadowOf(Looper.getMainLooper()).idle());
    // After the delete, group 11 (download and play) is offered again.
    assertNotNull(contextItem(1, 11));
  }

  @Test
  public void downloadAndPlayStartsTheTrackOnceDownloaded() {
    open();
    // Group 11 downloads the track and then plays it from the cached file.
    select(1, 11);
    assertTrue(audio.isPlaying());
    assertEquals("Tuning tone (download)", audio.getCurrentItem().title);
    assertEquals(DataSource.toDataSource(Uri.fromFile(new File(cache.getPath(audio.getCurrentItem().uri))).toString()),
        played.get(played.size() - 1));
  }

  @Test
  public void aCachedFileThatIsGoneLosesItsFlagWhenTheNextVisitLoadsTheCache() throws Exception {
    open();
    controller.pause().stop().destroy();
    String url = base + "media/tone.wav";
    cache = nextVisitCache(audio, url, "Audio166480_cache.dat");
    open();
    assertTrue(cache.contains(url));
    // Nothing is idled while waiting, so the flag must be cleared by work off the main looper.
    await(() -> !cache.hasFile(url), () -> { });
  }

  @Test
  public void refreshExpandsThePlaylistAgain() {
    open();
    started.clear();
    menu(R.id.refresh);
    // Refreshing only expands again: the first start after clearing is EXPAND, not LOAD.
    assertEquals(PREFIX + "Audio166480.PlaylistManager.action.EXPAND", started.get(0).getAction());
    assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
  }

  @Test
  public void goToCurrentTrackSaysWhenNothingPlays() {
    open();
    menu(R.id.goto_current_track);
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void upReturnsToTheLauncher() {
    open();
    menu(android.R.id.home);
    assertBackAtLauncher(screen);
  }

  @Test
  public void trackInfoAndTitleSurviveARotation() throws Exception {
    open();
    row(0).performClick();
    run();
    trackInfo(0);
    // The activity is rebuilt, and run() delivers whatever the new instance started before the
    // flags are checked.
    controller.recreate();
    screen = controller.get();
    run();
    assertTrue(screen.showingTrackInfo);
    assertEquals("Tuning tone", screen.trackInfoTitle);
    // The new screen also shows the playing track's title, taken from the still-running service.
    assertEquals("Tuning tone", text(R.id.track_title));
  }
}
