/*
 * Runs the Audio158712 player screen as the launcher opens it, with the real AudioService and
 * AudioCacheService and a local HTTP server for the playlist link, a live stream's status page and
 * audio files. The @Before method starts the server, binds the services and opens the screen; pump
 * then does the system's part by delivering every recorded service intent until none is left,
 * skipping the services' bind intents. Context menu entries are built by calling the screen's
 * item-menu callback directly and picked by group id, and track-info dialogs are awaited by title.
 * reopen destroys and relaunches the screen so tests can check what is kept between visits.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio158712 as the launcher opens it, with the real services and a media server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio158712Test {
  /**
   * Prefix of the SetRingtoneService extras read by the ringtone tests.
   */
  private static final String RINGTONE = "com.mivorio.dev637484.app628912.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Paths the server has answered, in arrival order; synchronizedList locks each add and read,
   * since the handler and the test both use it.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /**
   * When false, "/7.html" gets 404 like any unknown path; volatile, so the handler sees a change
   * made by the test.
   */
  private volatile boolean statusPage = true;
  private HttpServer server;
  private String base;
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio158712> controller;
  private Audio158712 screen;

  @Before
  public void openFromTheLauncher() throws Exception {
    server = localServer();
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      requests.add(path);
      // The playlist link gets one relative entry; the status page gets comma-separated values
      // from which the tests expect 12 current listeners, 10 unique and the song "Band - Song";
      // "/media/" paths get 4000 zero bytes; anything else has no body and a 404.
      byte[] body = path.equals("/lists/more.m3u") ? "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\n".getBytes()
          : path.equals("/7.html") && statusPage ? "<html><body>12,1,30,100,10,128,Band - Song</body></html>".getBytes()
          : path.startsWith("/media/") ? new byte[4000] : null;
      ex.getResponseHeaders().set("Content-Type", path.startsWith("/media/") ? "audio/wav" : "text/plain");
      reply(ex, body == null ? 404 : 200, body);
    });
    base = serve(server);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every source reports 10000 ms, shown as "0:10".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    audio = Robolectric.setupService(AudioService.class);
    cache = Robolectric.setupService(AudioCacheService.class);
    bind(audio, cache);
    open();
  }

  @After
  public void tearDown() {
    server.stop(0);
    // Reset through the static setter, so the next test's screen starts without this playlist.
    Audio158712_PlaylistManager.setCurrentPlaylist(null);
  }

  private void open() throws Exception {
    controller = Robolectric.buildActivity(Audio158712.class, launch("Player 158712")).setup();
    screen = controller.get();
    // pump runs until nothing is left to deliver, so the playlist has loaded when open returns.
    pump();
  }

  private void reopen() throws Exception {
    // pump between destroy and open, so intents started while the old screen closes are handled
    // before the next launch.
    controller.pause().stop().destroy();
    pump();
    open();
  }

  /** Delivers each service start the way the system would, until nothing is left to run. */
  private void pump() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // After each delivered intent the looper is idled again, so intents it starts are picked up in
    // the same loop; unlike a fixed round count, this runs until the queue is empty.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      Class<?> type = Class.forName(i.getComponent().getClassName());
      // An AudioService or AudioCacheService intent with no action or with ACTION_START is treated
      // as a bind intent and not delivered.
      if (i.getAction() == null || i.getAction().equals(AudioService.ACTION_START)) {
        if (type == AudioService.class || type == AudioCacheService.class) continue; // the bind intents
      }
      if (type == AudioService.class) {
        audio.onStartCommand(i, 0, 1);
      } else if (type == AudioCacheService.class) {
        cache.onStartCommand(i, 0, 1);
      } else {
        // Every other service intent goes through handle as a parcelled copy.
        handle(parcelled(i));
      }
    }
  }

  private void waitFor(BooleanSupplier done) throws Exception {
    await(done, this::pump);
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    pump();
  }

  private void menu(int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    pump();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** The track's context menu as the list row builds it; the entry of that group, or null. */
  private MenuItem contextItem(int index, int group) {
    RoboMenu menu = new RoboMenu(screen);
    // A proxy makes the RoboMenu usable as a ContextMenu: methods declared on ContextMenu itself
    // return the proxy, and every other call is forwarded to the RoboMenu, which collects the
    // items.
    ContextMenu context = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ContextMenu.class},
        (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
    // Calls the screen's item callback with the row index, with no row view involved.
    screen.onCreateItemContextMenu(context, index);
    for (int i = 0; i < menu.size(); i++) {
      // The first item with that group id wins; the tests use group ids for actions, such as 6 for
      // track info.
      if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
    }
    return null;
  }

  private void select(int index, int group) throws Exception {
    // onContextItemSelected must report the item as handled.
    assertTrue(screen.onContextItemSelected(contextItem(index, group)));
    pump();
  }

  /** Waits for the track-info dialog showing that title. */
  private Dialog infoDialog(String title) throws Exception {
    waitFor(() -> {
      Dialog d = ShadowDialog.getLatestDialog();
      // Matches the exact title text, so a dialog still showing another title does not end the
      // wait.
      return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null
          && title.equals(((TextView) d.findViewById(R.id.title_text)).getText().toString());
    });
    return ShadowDialog.getLatestDialog();
  }

  /** OK; the dialog is dropped too, as Robolectric's showDialog prepares only a new dialog. */
  private void close(Dialog dialog) throws Exception {
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pump();
    screen.removeDialog(2);
  }

  private static String shown(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // A hidden field reads as null, as the asset's artist does.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  @Test
  public void playlistLoadsAndIsListed() {
    // Rows in order: asset, remote file, live stream, and the m3u entry resolved to base +
    // "media/tone2.wav".
    assertEquals(4, adapter().getItemCount());
    assertEquals("Tuning tone", adapter().getItem(0).title);
    assertEquals(base + "media/tone.wav", adapter().getItem(1).uri);
    assertEquals("Second tone", adapter().getItem(3).title);
    assertEquals(base + "media/tone2.wav", adapter().getItem(3).uri);
  }

  @Test
  public void playShowsTitleAndTimesAndTheSeekBarMoves() throws Exception {
    // With no row chosen, play starts the first row.
    click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // After 3100 ms the bar is at 3000 or more and the time reads "0:03".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void pauseBlinksTheTimeAndStopClearsTheTitle() throws Exception {
    click(R.id.play);
    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    Set<Integer> seen = new HashSet<>();
    // Four 500 ms steps while paused; the time view must take both a shown and a hidden state, so
    // exactly two distinct values are seen.
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      seen.add(time.getVisibility());
    }
    assertEquals(2, seen.size());

    menu(R.id.stop);
    assertTrue(audio.isStopped());
    // Stop clears the title and ends the blinking with the time visible.
    assertEquals("", text(R.id.track_title));
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void nextAndPreviousMoveThePlayer() throws Exception {
    click(R.id.play);
    click(R.id.next);
    assertEquals("Tuning tone (download)", text(R.id.track_title));
    // next moves the current index to 1, and prev moves it back to 0.
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    click(R.id.prev);
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals(0, audio.getPlaylist().getCurrentIndex());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    click(R.id.play);
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A user change to 5000 seeks the service to at least that position.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
    pump();
    assertTrue(audio.getCurrentPosition() >= 5000);
    assertEquals("0:05", text(R.id.time_current));
  }

  @Test
  public void shuffleFromTheMenuShowsOnTheIndicatorAndIsKept() throws Exception {
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    reopen();
    ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    ImageView play = (ImageView) screen.findViewById(R.id.play);
    // An active indicator takes the play button's colour filter, so after reopening shuffle is
    // still on.
    assertEquals(play.getColorFilter(), indicator.getColorFilter());

    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    assertNotEquals(play.getColorFilter(), indicator.getColorFilter());
  }

  @Test
  public void repeatModesFromTheMenuShowOnTheIndicatorAndAreKept() throws Exception {
    ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
    ImageView play = (ImageView) screen.findViewById(R.id.play);
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    // ALL_TRACKS gives the indicator the play button's filter and OFF takes it away; ONE_TRACK is
    // left selected for the reopen.
    assertEquals(play.getColorFilter(), indicator.getColorFilter());
    menu(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    assertNotEquals(play.getColorFilter(), indicator.getColorFilter());
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

    reopen();
    indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
    // After reopening, the indicator shows the single-track icon and the loaded playlist keeps
    // ONE_TRACK.
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
  }

  @Test
  public void trackInfoOfAnAssetAndOfARemoteFile() throws Exception {
    // Group 6 is track info; row 0 is an asset with a description and no artist.
    select(0, 6);
    Dialog dialog = infoDialog("Tuning tone");
    assertNull(shown(dialog, R.id.artist_text));
    assertEquals("One second of A at 440 Hz, played from the app.", shown(dialog, R.id.description_text));
    // Closed before the next lookup, so infoDialog waits for the new dialog rather than finding
    // this one.
    close(dialog);

    // The artist tag is set for the remote URL only.
    ShadowMediaMetadataRetriever.addMetadata(base + "media/tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    select(1, 6);
    dialog = infoDialog("Tuning tone (download)");
    assertEquals("Band", shown(dialog, R.id.artist_text));
  }

  @Test
  public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
    select(2, 6);
    String ls = System.getProperty("line.separator");
    // The title is "Live stream", a blank line and the song from the status page, joined with the
    // platform line separator.
    Dialog dialog = infoDialog("Live stream" + ls + ls + "Band - Song");
    // The listener counts come from the status page's values.
    assertTrue(shown(dialog, R.id.shoutcast_text).contains("Current listeners: 12 (unique: 10)"));
  }

  @Test
  public void aFailedStatusPageIsRememberedAndNotAskedAgain() throws Exception {
    // The status page now gets 404.
    statusPage = false;
    select(2, 6);
    Dialog dialog = infoDialog("Live stream");
    // The failure shows no toast, and the dialog keeps the bare title.
    assertNull(ShadowToast.getTextOfLatestToast());
    close(dialog);

    select(2, 6);
    infoDialog("Live stream");
    // The second lookup does not ask the server, so "/7.html" was requested once in all.
    assertEquals(1, Collections.frequency(requests, "/7.html"));
  }

  @Test
  public void shareSendsTheTrackAndWhatIsPlaying() throws Exception {
    // Group 4 shares; for the remote row 1 the text carries the URL.
    select(1, 4);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Tuning tone (download) " + base + "media/tone.wav", send.getStringExtra(Intent.EXTRA_TEXT));

    click(R.id.play);
    menu(R.id.share);
    // The toolbar share while the asset plays sends only the title.
    assertEquals("Listening to Tuning tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void ringtoneGoesThroughSettingsAndPermissionToTheService() throws Exception {
    AppOpsManager ops = app.getSystemService(AppOpsManager.class);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    // Group 1 sets the ringtone; with writing refused, a dialog asks for access and OK starts the
    // settings screen for a result.
    select(0, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pump();
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    // The content resolver accepts writes to this entry, so the service can store the sound there.
    shadowOf(app.getContentResolver()).registerOutputStream(entry, new ByteArrayOutputStream());
    // The result echoes the permissions that were requested; pump then runs SetRingtoneService
    // through handle.
    screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    pump();

    // The default ringtone now points at that entry and a toast names the track.
    assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    assertEquals("\"Tuning tone\" is now your ringtone.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void notificationAndAlarmSoundsGoToTheServiceWithTheirType() throws Exception {
    // Only storage is granted, and the intents are taken straight from the queue without pump, so
    // SetRingtoneService never runs here.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Group 2 is the notification sound and group 3 the alarm; each starts one service intent
    // carrying its type and the folder "Audio158712".
    assertTrue(screen.onContextItemSelected(contextItem(0, 2)));
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(app).getNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    assertTrue(screen.onContextItemSelected(contextItem(0, 3)));
    Intent alarm = shadowOf(app).getNextStartedService();
    assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    assertEquals("Audio158712", alarm.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
  }

  @Test
  public void downloadPlaysTheFileAndDeleteRemovesIt() throws Exception {
    String url = base + "media/tone.wav";
    // Before any download there is no group 19 entry for row 1.
    assertNull(contextItem(1, 19));
    // Group 11 downloads row 1's file to CachePreferences.generatePath(url) and plays it from
    // there rather than streaming.
    select(1, 11);
    File file = new File(CachePreferences.generatePath(url));
    assertTrue(file.isFile());
    assertTrue(audio.isPlaying());
    assertEquals(url, audio.getCurrentItem().uri);
    assertFalse(audio.isStreaming());
    // Once the file is stored, a group 16 entry appears.
    assertNotNull(contextItem(1, 16));

    select(1, 19);
    // Group 19 deletes the file; the wait ends when the file is gone and group 11 is offered
    // again.
    waitFor(() -> !file.exists() && contextItem(1, 11) != null);
    assertNull(contextItem(1, 19));
  }

  @Test
  public void aCachedFileThatIsGoneLosesItsFlagWhenTheNextVisitLoadsTheCache() throws Exception {
    String url = base + "media/tone.wav";
    // The next visit loads its cache from "Audio158712_cache.dat"; the wait ends when the URL is
    // still known but hasFile is false.
    cache = nextVisitCache(audio, url, "Audio158712_cache.dat");
    reopen();
    waitFor(() -> cache.contains(url) && !cache.hasFile(url));
  }

  @Test
  public void refreshExpandsThePlaylistAgain() throws Exception {
    // open fetched the m3u once; refresh fetches it again within pump, and the list keeps four
    // rows.
    assertEquals(1, Collections.frequency(requests, "/lists/more.m3u"));
    menu(R.id.refresh);
    assertEquals(2, Collections.frequency(requests, "/lists/more.m3u"));
    assertEquals(4, adapter().getItemCount());
  }

  @Test
  public void goToCurrentTrackSaysWhenNoneIsPlaying() throws Exception {
    menu(R.id.goto_current_track);
    // With nothing playing, only a toast answers.
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void upReturnsToTheLauncher() throws Exception {
    menu(android.R.id.home);
    assertBackAtLauncher(screen);
  }

  @Test
  public void trackInfoIsKeptAcrossAConfigurationChange() throws Exception {
    select(0, 6);
    infoDialog("Tuning tone");
    // After recreate the track-info flag is kept, and dialog 2 is shown again by hand before its
    // contents are checked.
    controller.recreate();
    screen = controller.get();
    pump();
    assertTrue(screen.showingTrackInfo);
    // The platform shows the saved dialog again (Robolectric does not keep managed dialogs).
    screen.showDialog(2);
    Dialog dialog = infoDialog("Tuning tone");
    assertEquals("One second of A at 440 Hz, played from the app.", shown(dialog, R.id.description_text));
  }

  @Test
  public void aStateBroadcastWithAMissingOrUnknownStateChangesNothing() throws Exception {
    click(R.id.play);
    // A null state and the unknown "Buffering" state are both ignored, leaving the title and pause
    // button as they were.
    for (String state : new String[] {null, "Buffering"}) {
      app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra(AudioService.EXTRA_STATE, state));
      pump();
    }
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void assetTrackInfoStillFetchingIsShownAfterAConfigurationChangeBeforeThePlaylistLoads() throws Exception {
    // Not pumped, so the asset's info is still being fetched when the activity is recreated.
    assertTrue(screen.onContextItemSelected(contextItem(0, 6)));
    controller.recreate();
    screen = controller.get();
    // The platform shows the saved progress dialog again at once, while the playlist still loads.
    screen.showDialog(3);
    pump();
    Dialog dialog = infoDialog("Tuning tone");
    assertEquals("One second of A at 440 Hz, played from the app.", shown(dialog, R.id.description_text));
  }
}
