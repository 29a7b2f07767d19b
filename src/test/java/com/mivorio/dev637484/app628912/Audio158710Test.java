/*
 * Drives the Audio158710 player screen end to end under Robolectric, against a local HTTP server
 * that serves a playlist link, a live stream's status page and audio bytes. setUp starts the
 * server and the real AudioService and AudioCacheService, and open launches the screen and waits
 * until its four-row playlist is shown. Robolectric only records started services, so settle idles
 * the main looper and hands each recorded intent to the matching service or to handle, while
 * ringtone intents are only collected; until repeats settle while polling a condition. Each test
 * then works the screen through rows, menus and dialogs and checks the services, views and files.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev637484.app628912.ScreenTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio158710Test {
  /**
   * Prefix of the SetRingtoneService extra and action names that the ringtone tests read.
   */
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every request path the server sees, in order; tests count entries such as "/7.html" to tell
   * whether a page was fetched again.
   */
  private final List<String> requests = new ArrayList<>();
  /**
   * SetRingtoneService intents held back by settle, so tests can read their extras and run the
   * service themselves.
   */
  private final List<Intent> otherServices = new ArrayList<>();
  private HttpServer server;
  private String base;
  /**
   * Body of "/7.html"; the tests expect the title to end with its last field and the bitrate line
   * to show 128. Setting it to null makes the server answer 500 to every path, not just the status
   * page.
   */
  private String statusPage = "<html><body>3,1,5,10,2,128,Band - Song</body></html>";
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio158710> controller;
  private Audio158710 screen;

  @Before
  public void setUp() throws Exception {
    server = localServer();
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      requests.add(path);
      // Paths ending in ".m3u" get a one-entry playlist whose relative entry "../media/tone2.wav"
      // resolves against "/lists/more.m3u" to base + "media/tone2.wav"; "7.html" gets the status
      // page, and anything else gets 2000 zero bytes.
      byte[] body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\n".getBytes()
          : path.endsWith("7.html") ? String.valueOf(statusPage).getBytes() : new byte[2000];
      ex.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
      reply(ex, statusPage == null ? 500 : 200, body);
    });
    base = serve(server);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every source reports a 10000 ms duration with no preparation delay, which the screen shows
    // as "0:10".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    audio = Robolectric.setupService(AudioService.class);
    cache = Robolectric.setupService(AudioCacheService.class);
    bind(audio, cache);
  }

  @After
  public void tearDown() {
    server.stop(0);
    // The current playlist is set through a static call, so it is reset here before the next test
    // opens a screen.
    Audio158710_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Opens the screen from its launcher entry and lets its playlist load. */
  private Audio158710 open() {
    Intent started = launch("Player 158710");
    // The service's playlist before launch; the wait below ends only on a different object with
    // four rows, so a list left from an earlier open does not count.
    Playlist old = audio.getPlaylist();
    controller = Robolectric.buildActivity(Audio158710.class, started).setup();
    screen = controller.get();
    until(() -> playlist() != old && playlist().size() == 4);
    return screen;
  }

  /** Runs the main looper and delivers every started service intent to its service, as the system does. */
  private void settle() {
    // At most 50 rounds; each idles the main looper, takes one recorded service intent and
    // dispatches it, and the loop ends early once none is left.
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null) {
        return;
      }
      // Each intent goes through parcelled before dispatch and is matched by its component's class
      // name.
      Intent intent = parcelled(next);
      String name = intent.getComponent().getClassName();
      if (name.equals(AudioService.class.getName())) {
        audio.onStartCommand(intent, 0, 1);
      } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
        // (Robolectric lists the bind intent too.)
        cache.onStartCommand(intent, 0, 1);
      } else if (name.equals(Audio158710_PlaylistManager.class.getName())
          || name.equals(AudioCacheLoader.class.getName()) || name.equals(FileDownloader.class.getName())) {
        // Playlist expansion, cache loading and downloads are run through handle.
        handle(intent);
      } else if (name.equals(SetRingtoneService.class.getName())) {
        // Collected rather than run, so the ringtone tests can check the extras and run
        // SetRingtoneService with a prepared content resolver.
        otherServices.add(intent);
      }
    }
  }

  private void until(BooleanSupplier done) {
    // One settle first, so intents already queued are delivered before the condition is polled.
    settle();
    await(done, this::settle);
  }

  private Playlist playlist() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Null until the RecyclerView has an adapter, so open keeps waiting until the list is on
    // screen even if the service already holds a playlist.
    return list.getAdapter() == null ? null : audio.getPlaylist();
  }

  private View row(int index) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Lays the list out so its rows exist as children; getChildAt counts laid-out children, which
    // match playlist positions only while the list is unscrolled.
    layOut(list, 1600);
    return list.getChildAt(index);
  }

  /** Long-presses a row and picks the context menu entry with that title. */
  private void contextItem(int row, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // The row builds its own menu as a long press would, and entries are matched by title text
    // rather than by id.
    row(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (screen.getString(title).contentEquals(item.getTitle())) {
        screen.onContextItemSelected(item);
        settle();
        return;
      }
    }
    fail("no entry " + screen.getString(title));
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private String infoText(int id) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Null when the latest dialog is closed or lacks that view, which lets until poll for the
    // track-info dialog to appear.
    TextView view = dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
    return view == null ? null : view.getText().toString();
  }

  /** Whether the system lets the app write settings (Settings.System.canWrite). */
  private void canWrite(int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    settle();
  }

  @Test
  public void opensFromTheLauncherAndListsItsExpandedPlaylist() {
    open();
    assertEquals("Player 158710", screen.getTitle().toString());
    Playlist playlist = playlist();
    assertEquals("Audio158710/playlist_628912_637484_158710", playlist.id);
    // The fourth row comes from expanding the m3u link, with its relative entry resolved against
    // the link's URL.
    assertEquals(base + "media/tone2.wav", playlist.getUri(3));
    assertEquals("Second tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    // The loaded playlist is also saved to the app's private files.
    assertTrue(app.getFileStreamPath("Audio158710_playlist.json").exists());
  }

  @Test
  public void transportPlaysPausesSeeksSkipsAndStops() {
    open();
    // Row 0 is the bundled "Tuning tone"; row 1 is the remote tone.wav, row 2 a live stream and
    // row 3 the expanded entry.
    row(0).performClick();
    until(() -> audio.isPlaying());
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // Advancing the clock 2100 ms moves playback past 2 s, so the time reads "0:02" and the seek
    // bar, counted in milliseconds of the 10000 ms track, sits near 2000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", text(R.id.time_current));
    assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);

    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // While paused the current time blinks; 500 ms later it is in its hidden phase.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calling the listener with fromUser set to true acts as a drag to 5000 ms, which the screen
    // turns into a seek on the service.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
    settle();
    assertEquals(5000, audio.getCurrentPosition());
    assertEquals("0:05", text(R.id.time_current));

    click(R.id.next);
    until(() -> audio.isPlaying());
    assertEquals("Tuning tone (download)", text(R.id.track_title));
    click(R.id.prev);
    until(() -> audio.isPlaying());
    assertEquals("Tuning tone", text(R.id.track_title));

    // Stop resets the position, so the time reads "0:00" and the play button shows again.
    shadowOf(screen).clickMenuItem(R.id.stop);
    settle();
    assertTrue(audio.isStopped());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  /**
   * Shuffle set from the menu reaches the service at once and, after the screen is destroyed and
   * opened again, is found on the reloaded playlist.
   */
  @Test
  public void shuffleFromTheMenuIsKeptForTheNextStart() {
    open();
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    controller.pause().stop().destroy();
    open();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);

    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
  }

  @Test
  public void repeatModesFromTheMenuShowOnTheIndicator() {
    open();
    int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    // ALL_TRACKS and OFF share one icon, so only ONE_TRACK is told apart by the drawable here.
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
    for (int i = 0; i < 3; i++) {
      shadowOf(screen).clickMenuItem(items[i]);
      assertEquals(modes[i], audio.getRepeatMode());
      ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
      assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }
    // ALL_TRACKS is left selected before the screen is destroyed, so the reopened playlist must
    // still carry it.
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    controller.pause().stop().destroy();
    open();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
  }

  @Test
  public void trackInfoForAnAsset() {
    open();
    contextItem(0, R.string.audio_context_menu_track_info);
    // Track info is gathered after the menu choice, so the test waits for the dialog's title view.
    until(() -> infoText(R.id.title_text) != null);
    assertEquals("Tuning tone", infoText(R.id.title_text));
    assertEquals("One second of A at 440 Hz, played from the app.", infoText(R.id.description_text));
  }

  @Test
  public void trackInfoForARemoteFileShowsItsTags() {
    open();
    // The retriever shadow answers for this URL only, giving the remote row an artist tag.
    ShadowMediaMetadataRetriever.addMetadata(base + "media/tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    contextItem(1, R.string.audio_context_menu_track_info);
    until(() -> infoText(R.id.title_text) != null);
    assertEquals("Tuning tone (download)", infoText(R.id.title_text));
    assertEquals("Band", infoText(R.id.artist_text));
  }

  @Test
  public void trackInfoForALiveStreamReadsItsStatusPage() {
    open();
    contextItem(2, R.string.audio_context_menu_track_info);
    until(() -> infoText(R.id.title_text) != null);
    // A live stream's info comes from its "/7.html" page.
    assertTrue(requests.contains("/7.html"));
    assertTrue(infoText(R.id.title_text).endsWith("Band - Song"));
    assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
  }

  @Test
  public void streamWithoutStatusPageIsNotAskedAgain() {
    open();
    // Set after open, so the playlist has already loaded; from here every request, "/7.html"
    // included, gets 500.
    statusPage = null;
    contextItem(2, R.string.audio_context_menu_track_info);
    until(() -> infoText(R.id.title_text) != null);
    // Without a status page the title falls back to "Live stream".
    assertEquals("Live stream", infoText(R.id.title_text));
    assertEquals(1, requests.stream().filter("/7.html"::equals).count());
    ShadowDialog.getLatestDialog().dismiss();

    contextItem(2, R.string.audio_context_menu_track_info);
    until(() -> infoText(R.id.title_text) != null);
    // The second lookup leaves the count of "/7.html" at 1, so the failed page was remembered and
    // not asked for again.
    assertEquals(1, requests.stream().filter("/7.html"::equals).count());
  }

  @Test
  public void shareSendsTheTrack() {
    open();
    contextItem(0, R.string.audio_context_menu_share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The context entry shares the row's title through ACTION_SEND; the toolbar share is only
    // checked to send some text.
    assertEquals(screen.getString(R.string.listening_to, "Tuning tone"), sent.getStringExtra(Intent.EXTRA_TEXT));

    shadowOf(screen).clickMenuItem(R.id.share);
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).length() > 0);
  }

  @Test
  public void ringtoneGoesThroughBothPermissionsToTheServiceAndBack() throws Exception {
    open();
    // Writing settings is refused first, so choosing the ringtone shows a dialog whose OK button
    // opens the system's write-settings screen.
    canWrite(AppOpsManager.MODE_ERRORED);
    contextItem(0, R.string.audio_context_menu_ringtone);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    canWrite(AppOpsManager.MODE_ALLOWED);
    // Once writing is allowed, the result from that screen leads to a storage permission request
    // with code 1.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});

    settle();
    // The granted permission starts SetRingtoneService, which settle collects; it is run here with
    // a content resolver that accepts writes to the MediaStore entry.
    Intent set = otherServices.get(0);
    assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("Audio158710", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
    Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
    shadowOf(service.getContentResolver()).registerOutputStream(entry, new ByteArrayOutputStream());
    service.onHandleIntent(set);
    settle();
    // Afterwards that entry is the default ringtone and the latest broadcast is RINGTONE_SET.
    assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents()
        .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
  }

  @Test
  public void notificationAndAlarmSoundsGoToTheService() {
    open();
    // With both permissions in place no dialog appears, so each entry starts SetRingtoneService
    // directly, in the order chosen.
    canWrite(AppOpsManager.MODE_ALLOWED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    contextItem(1, R.string.audio_context_menu_notification_sound);
    contextItem(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, otherServices.get(0).getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals(RingtoneManager.TYPE_ALARM, otherServices.get(1).getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
  }

  @Test
  public void remoteTrackDownloadsPlaysFromItsFileAndIsDeleted() {
    open();
    String url = base + "media/tone.wav";
    // Row 1 is the remote file; downloading stores it at the cache's path for its URL.
    contextItem(1, R.string.cache_menu_download);
    until(() -> cache.hasFile(url));
    File file = new File(cache.getPath(url));
    assertTrue(file.exists());

    contextItem(1, R.string.cache_menu_play);
    until(() -> audio.isPlaying());
    // Playing from the cache menu uses the stored file rather than streaming.
    assertFalse(audio.isStreaming());

    contextItem(1, R.string.cache_menu_delete_cached_file);
    until(() -> !cache.hasFile(url));
    assertFalse(file.exists());
  }

  @Test
  public void aCachedFileThatIsGoneLosesItsFlagWhenTheNextVisitLoadsTheCache() {
    open();
    controller.pause().stop().destroy();
    String url = base + "media/tone.wav";
    // The next visit loads its cache from "Audio158710_cache.dat"; the wait ends when the URL is
    // still known to the cache but hasFile is false.
    cache = nextVisitCache(audio, url, "Audio158710_cache.dat");
    open();
    until(() -> cache.contains(url) && !cache.hasFile(url));
  }

  @Test
  public void refreshExpandsThePlaylistAgain() {
    open();
    Playlist before = playlist();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    until(() -> playlist() != before);
    // The m3u was fetched once by open and once by refresh, and the list again has four rows.
    assertEquals(2, requests.stream().filter("/lists/more.m3u"::equals).count());
    assertEquals(4, playlist().size());
  }

  @Test
  public void goToCurrentTrackAnswersWithAToast() {
    open();
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    // Nothing plays yet, so going to the current track only shows a toast.
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void upReturnsToTheLauncher() {
    open();
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertBackAtLauncher(screen);
  }

  @Test
  public void trackInfoAndTitleSurviveAConfigurationChange() {
    open();
    // A track plays and its info dialog is open before recreate; the title and the info state must
    // come back on the new activity.
    row(0).performClick();
    until(() -> audio.isPlaying());
    contextItem(0, R.string.audio_context_menu_track_info);
    until(() -> infoText(R.id.title_text) != null);
    controller.recreate();
    screen = controller.get();
    settle();
    assertEquals("Tuning tone", text(R.id.track_title));
    // showingTrackInfo and trackInfoTitle are read straight from the recreated screen.
    assertTrue(screen.showingTrackInfo);
    assertEquals("Tuning tone", screen.trackInfoTitle);
    assertNotNull(infoText(R.id.title_text));
  }
}
