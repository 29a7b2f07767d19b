/*
 * Drives the Audio158725 player screen under Robolectric against a local HTTP server that answers
 * playlist, status-page and media requests and records every path it is asked for. setUp starts
 * the server, marks storage as mounted, gives every media source a 10000 ms duration, creates the
 * playback and cache services, binds them and opens the screen. Robolectric only records started
 * services, so run() hands each recorded intent to the matching service and idles the main looper
 * after each one; every action helper ends with run() for that reason. Tests change the volatile
 * m3u and statusPage fields before an action to change what the server returns.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivorio.dev637484.app628912.ScreenTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

/** Audio158725 as the launcher starts it, with its services and a media server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio158725Test {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The server handler may add paths from the server's own thread while the test thread reads
   * them, so the list is synchronized.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /**
   * The single relative entry resolves against /lists/more.m3u to /media/tone2.wav, which the
   * handler serves. Once expanded it becomes the fourth row, titled "Second tone".
   */
  private volatile String m3u = "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\n";
  /**
   * Comma-separated status fields that the stream tests read back as "Current listeners: 5
   * (unique: 4)", "Bitrate: 128 kbps" and the song "Song A". Setting it to null makes /7.html
   * answer 404.
   */
  private volatile String statusPage = "<html><body>5,1,9,100,4,128,Song A</body></html>";
  private HttpServer server;
  private String base;
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio158725> controller;
  private Audio158725 screen;

  @Before
  public void setUp() throws Exception {
    server = localServer();
    // Routes by path: .m3u gets the current playlist text, /7.html gets the status page, and
    // /media/ gets 4000 zero bytes. Anything else gets no body. For example, /lists/more.m3u
    // answers 200 with the playlist, and /live/stream answers 404.
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      requests.add(path);
      byte[] body = path.endsWith(".m3u") ? m3u.getBytes("UTF-8")
          : path.equals("/7.html") ? (statusPage != null ? statusPage.getBytes("UTF-8") : null)
          : path.startsWith("/media/") ? new byte[4000] : null;
      // Media paths are labelled audio/wav; everything else, including 404 replies, is labelled
      // text/html.
      ex.getResponseHeaders().set("Content-Type", path.startsWith("/media/") ? "audio/wav" : "text/html");
      // A null body from any branch becomes a 404, which is how a null statusPage turns into a
      // failed status lookup.
      reply(ex, body == null ? 404 : 200, body);
    });
    base = serve(server);
    // Code that checks the external storage state sees it as available.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source reports 10000 ms, which is why the total time reads "0:10".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    // Both services are created but not started; their onStartCommand is only called from run().
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // bind(...) runs before the screen opens so that the screen's bindings reach these two
    // instances.
    bind(audio, cache);
    start();
  }

  @After
  public void tearDown() {
    server.stop(0);
    // The current playlist is held statically, so it is cleared here to keep one test's playlist
    // out of the next.
    Audio158725_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Opens the screen the way the launcher does, then lets its services answer. */
  private void start() throws Exception {
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(Audio158725.class).setup();
    screen = controller.get();
    // The screen starts services while it opens, so run() delivers them before any test looks at
    // the list.
    run();
  }

  /** Delivers every service intent started so far to its service, as the system would. */
  private void run() throws Exception {
    idle();
    Intent intent;
    // getNextStartedService removes the intent it returns, so the loop ends once every intent
    // started so far, including those started during the loop, has been handled.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      // The started intent names its service class; it is resolved so it can be compared with the
      // two service types.
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class) {
        // Flags 0 and start id 1 are passed on every delivery.
        audio.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        if (intent.getAction() != null) { // the bind intents are recorded too
          cache.onStartCommand(intent, 0, 1);
        }
      } else {
        // Any other started service, such as the playlist manager, is handed to handle(...).
        handle(intent);
      }
      // Idling after each delivery lets results posted to the main thread run, and they may queue
      // further intents for the next pass.
      idle();
    }
  }

  private void idle() {
    // Runs the tasks that are due now without moving the clock; timed updates need idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private RecyclerView list() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Measures and lays out the list at its current size so its rows get view holders; without
    // this, findViewHolderForAdapterPosition can return null.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    return list;
  }

  /** Long-presses a row: the context menu its row builds. */
  private ContextMenuBuilder contextMenu(int row) {
    // createContextMenu fills this builder through the row's own context-menu callback, as a long
    // press would.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
    return menu;
  }

  private List<String> menuTitles(int row) {
    ContextMenuBuilder menu = contextMenu(row);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      titles.add(menu.getItem(i).getTitle().toString());
    }
    return titles;
  }

  /**
   * Matches menu entries by their displayed text against the string resource. If several match,
   * the last one wins, and no match fails with the title as the message.
   */
  private void choose(int row, int title) throws Exception {
    ContextMenuBuilder menu = contextMenu(row);
    MenuItem chosen = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
        chosen = menu.getItem(i);
      }
    }
    assertNotNull(screen.getString(title), chosen);
    // The selection is passed straight to the screen's handler, and run() then delivers any
    // service it started.
    screen.onContextItemSelected(chosen);
    run();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    run();
  }

  private void menu(int id) throws Exception {
    // Dispatches the options-menu item with the given id as if the user tapped it.
    shadowOf(screen).clickMenuItem(id);
    run();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void waitFor(java.util.function.BooleanSupplier done) {
    // idle is the step that runs while await keeps checking the condition.
    await(done, this::idle);
  }

  /** Chooses Track info on a row and waits for the info dialog; returns its view. */
  private View trackInfo(int row) throws Exception {
    choose(row, R.string.audio_context_menu_track_info);
    // The lookup can finish after the click returns (a live stream fetches /7.html), so the test
    // waits until an AlertDialog is actually showing.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  private String infoText(View info, int id) {
    TextView view = (TextView) info.findViewById(id);
    // A hidden field reads as "", so an empty expectation covers both a hidden field and a blank
    // one.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  private void closeInfo() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Robolectric's showDialog prepares a dialog only when it creates it; Android does on every show.
    screen.removeDialog(2);
  }

  @Test
  public void playlistLoadsExpandsAndIsListed() throws Exception {
    // setUp already opened the screen, so the playlist request is in the recorded paths.
    assertTrue(requests.contains("/lists/more.m3u"));
    PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
    assertEquals(4, adapter.getItemCount());
    assertEquals("Second tone", adapter.getItem(3).title);
    // Expansion must have left the saved status in place as well as four items in the service.
    assertEquals(PlaylistStatus.SAVED, Audio158725_PlaylistManager.readStatus(app));
    assertEquals(4, audio.getPlaylist().size());
  }

  @Test
  public void playPauseSeekNextPreviousAndStopThroughTheService() throws Exception {
    click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // fromUser is true so the change is treated as a drag to 4000 ms, shown as "0:04".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    idle();
    assertEquals("0:04", text(R.id.time_current));
    // Two seconds of playback from 4000 ms would reach about 6000 ms; the check only asks for at
    // least 5000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(seekBar.getProgress() >= 5000);

    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    List<Integer> seen = new ArrayList<>();
    // Samples the time view three times, 500 ms apart, while paused. Blinking means both INVISIBLE
    // and VISIBLE must be seen.
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      seen.add(time.getVisibility());
    }
    assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

    click(R.id.next);
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertEquals("Tuning tone (download)", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Tuning tone", audio.getCurrentItem().title);
    menu(R.id.stop);
    assertTrue(audio.isStopped());
    // Stopping must also put the seek bar back to 0.
    assertEquals(0, seekBar.getProgress());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleOnAndOffFromTheMenuIsShownAndKept() throws Exception {
    ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    // The color filter reflects the mode, so the filter is captured before the change and compared
    // afterwards.
    Object off = indicator.getColorFilter();
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    Object on = indicator.getColorFilter();
    assertNotEquals(off, on);

    // The activity is destroyed and a new one opened while the same service instance stays. This
    // checks that the mode is kept and that the new screen's indicator is drawn from it.
    controller.pause().stop().destroy();
    start();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    assertEquals(on, indicator.getColorFilter());

    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    assertEquals(off, indicator.getColorFilter());
  }

  @Test
  public void repeatModesFromTheMenuAreShownAndKept() throws Exception {
    ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
    Object off = indicator.getColorFilter();
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    // The resource id the drawable was created from tells the repeat-one icon apart from the
    // repeat-all icon.
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    assertNotEquals(off, indicator.getColorFilter());

    controller.pause().stop().destroy();
    start();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    menu(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
  }

  @Test
  public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
    View info = trackInfo(0);
    assertEquals("Tuning tone", infoText(info, R.id.title_text));
    assertEquals("", infoText(info, R.id.shoutcast_text));
    closeInfo();

    // The metadata is keyed by the URL of row 1, so only that row's info shows the artist "Band".
    ShadowMediaMetadataRetriever.addMetadata(base + "media/tone.wav",
        android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    info = trackInfo(1);
    assertEquals("Band", infoText(info, R.id.artist_text));
    assertEquals("The same tone, fetched from the media server.", infoText(info, R.id.description_text));
    closeInfo();

    info = trackInfo(2);
    // The title joins the stream name and the song with the platform line separator, which is
    // normalised to \n before comparing.
    assertEquals("Live stream\n\nSong A", infoText(info, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
    assertTrue(infoText(info, R.id.shoutcast_text).contains("Current listeners: 5 (unique: 4)"));
    assertTrue(infoText(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
  }

  @Test
  public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
    // With no status page, /7.html answers 404.
    statusPage = null;
    View info = trackInfo(2);
    assertEquals("Live stream", infoText(info, R.id.title_text));
    closeInfo();
    // After a failed lookup, the stream's own URL is stored.
    assertEquals(base + "live/stream", screen.lastBad7HtmlUrl);
    trackInfo(2);
    // The second open must not fetch /7.html again, so the path appears once among all requests.
    assertEquals(1, Collections.frequency(requests, "/7.html"));
  }

  @Test
  public void shareTheCurrentTrackAndARow() throws Exception {
    menu(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
    choose(1, R.string.audio_context_menu_share);
    share = shadowOf(screen).getNextStartedActivity();
    // Sharing a row sends the text "Listening to", then the title, then the row's URI.
    assertEquals("Listening to Tuning tone (download) " + base + "media/tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void ringtoneNotificationAndAlarmThroughThePermissionFlow() throws Exception {
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_ERRORED makes the write-settings check fail, so choosing the ringtone goes through the
    // permission dialog.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    choose(0, R.string.audio_context_menu_ringtone);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The dialog's positive button starts the system write-settings screen for a result.
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // Write-settings is now allowed, and returning the result makes the screen request storage
    // permission with request code 1.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    // run() delivers the SetRingtoneService intent the granted request started, which broadcasts
    // back and shows the toast.
    run();
    assertSoundSet(R.string.ringtone);
    // Both permissions are now held, so the notification and alarm choices go straight to the
    // service.
    choose(0, R.string.audio_context_menu_notification_sound);
    assertSoundSet(R.string.notification_sound);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertSoundSet(R.string.alarm_sound);
  }

  /** SetRingtoneService set the sound and answered the screen with RINGTONE_SET. */
  private void assertSoundSet(int type) {
    // A RINGTONE_SET broadcast must exist. The broadcasts are cleared afterwards so the next call
    // does not see this one.
    assertNotNull(lastBroadcast(PREFIX + "SetRingtoneService.RINGTONE_SET"));
    assertEquals(screen.getString(R.string.sound_set, "Tuning tone", screen.getString(type)), ShadowToast.getTextOfLatestToast());
    shadowOf(app).clearBroadcastIntents();
  }

  @Test
  public void downloadAndPlayARemoteTrackFromItsFileThenDeleteIt() throws Exception {
    String url = base + "media/tone.wav";
    // The track is downloaded into the cache and then played from its file, which is why the
    // service reports that it is not streaming.
    choose(1, R.string.cache_menu_download_and_play);
    assertTrue(cache.hasFile(url));
    assertTrue(audio.isPlaying());
    assertEquals(url, audio.getCurrentItem().uri);
    assertFalse(audio.isStreaming());
    // While the track plays, the row's menu offers a pause entry.
    assertTrue(menuTitles(1).contains(screen.getString(R.string.cache_menu_pause)));

    choose(1, R.string.cache_menu_delete_cached_file);
    File file = new File(cache.getPath(url));
    // Deleting happens in the background, so the test waits for both the file and the cache flag
    // to go.
    waitFor(() -> !file.exists() && !cache.hasFile(url));
    assertTrue(menuTitles(1).contains(screen.getString(R.string.cache_menu_download)));
  }

  @Test
  public void aCachedFileThatIsGoneLosesItsFlagWhenTheNextVisitLoadsTheCache() throws Exception {
    String url = base + "media/tone.wav";
    // The entry stays in the cache, but its file flag must be cleared once the reopened screen
    // loads the cache.
    cache = nextVisitCache(audio, url, "Audio158725_cache.dat");
    controller.pause().stop().destroy();
    start();
    waitFor(() -> cache.contains(url) && !cache.hasFile(url));
  }

  @Test
  public void refreshExpandsThePlaylistAgain() throws Exception {
    // Two entries this time, so the list grows to five rows instead of four.
    m3u = "#EXTM3U\n../media/tone2.wav\n../media/tone3.wav\n";
    menu(R.id.refresh);
    assertEquals(5, list().getAdapter().getItemCount());
  }

  @Test
  public void aBinderWhoseServiceIsGoneStillOpensTheScreen() throws Exception {
    controller.pause().stop().destroy();
    // The screen is given a binder with no service behind it and must still open and list the
    // playlist.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        new ServiceBinder<AudioService>(null));
    start();
    assertEquals(4, list().getAdapter().getItemCount());
  }

  @Test
  public void gotoCurrentTrackShowsItsToast() throws Exception {
    menu(R.id.goto_current_track);
    // With nothing playing, going to the current track only shows a toast.
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void upReturnsToTheLauncher() throws Exception {
    menu(android.R.id.home);
    assertBackAtLauncher(screen);
  }

  @Test
  public void trackInfoAndTheBadStreamAreKeptAcrossARotation() throws Exception {
    statusPage = null;
    trackInfo(2);
    closeInfo();
    trackInfo(0);
    // recreate() builds a new activity instance; run() delivers whatever that instance started.
    controller.recreate();
    screen = controller.get();
    run();
    // Robolectric restores no managed dialog; the screen restores what the dialog shows.
    assertTrue(screen.showingTrackInfo);
    // These fields carry what the dialog showed into the new instance.
    assertEquals("Tuning tone", screen.trackInfoTitle);
    assertEquals("One second of A at 440 Hz, played from the app.", screen.trackInfoDescription);
    assertEquals(base + "live/stream", screen.lastBad7HtmlUrl);
  }
}
