/*
 * Robolectric tests that drive the player screen as its launcher entry opens it. A local HTTP
 * server supplies the extra playlist, the media bytes and a stream status page. setUp builds the
 * playback and cache services by hand, binds them and sets up the playlist manager, then starts
 * the screen. pump stands in for the system: it routes each started service intent to the matching
 * instance and idles the main looper between deliveries, so each user action is followed by a pump
 * before anything is asserted. tearDown stops the server and clears the static current playlist.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio158713 as the launcher starts it, with its services run the way the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio158713Test {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  /**
   * Adapter positions of the first three playlist rows. Position 3 is the entry added from
   * more.m3u, as playlistLoadsThroughItsManagerAndIsListed shows.
   */
  private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
  /**
   * Counts fetches of more.m3u. The server handlers run on the server's own threads, so both
   * counters are atomic.
   */
  private final AtomicInteger listRequests = new AtomicInteger();
  private final AtomicInteger statusRequests = new AtomicInteger();
  /**
   * Intents for services that pump does not run, kept in start order so the ringtone test can
   * check them one by one.
   */
  private final List<Intent> otherServices = new ArrayList<>();
  private Application app;
  private HttpServer server;
  private String base;
  /**
   * Status code the /7.html handler answers with. A test sets 404 before asking for stream info,
   * to act as a stream with no status page.
   */
  private int statusCode = 200;
  private AudioService player;
  private AudioCacheService cache;
  private Audio158713_PlaylistManager manager;
  private ActivityController<Audio158713> controller;
  private Audio158713 screen;

  @Before
  public void setUp() throws Exception {
    app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    server = localServer();
    // One EXTINF entry whose relative path resolves against /lists/ to /media/listed.wav, which is
    // the URI asserted for row 3.
    server.createContext("/lists/more.m3u", ex -> {
      listRequests.incrementAndGet();
      reply(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Listed tone\n../media/listed.wav\n".getBytes());
    });
    // Every path under /media/ answers with 4000 zero bytes. The reported duration comes from the
    // media info provider set below, not from these bytes.
    server.createContext("/media/", ex -> reply(ex, 200, "audio/wav", new byte[4000]));
    server.createContext("/7.html", ex -> {
      statusRequests.incrementAndGet();
      // The stream info dialog shows the last comma-separated field, "Band - Song", under the
      // stream title.
      reply(ex, statusCode, "text/html", "<html><body>12,1,30,100,10,128,Band - Song</body></html>".getBytes());
    });
    base = serve(server);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source reports 60000 ms. That makes the total read "1:00" and leaves room for the
    // 30000 ms seek test.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

    // Both services are created before the screen starts, so pump has instances to route intents
    // to.
    player = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bind(player, cache);
    // setupService creates the manager, and pump then calls onHandleIntent directly on the main
    // thread instead of on a worker.
    manager = Robolectric.setupService(Audio158713_PlaylistManager.class);
    start();
  }

  @After
  public void tearDown() {
    server.stop(0);
    // The current playlist is static, so without this the next test would start with this test's
    // playlist.
    Audio158713_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * The shared reply helper takes only a code and a body, so the content type is set here first.
   */
  private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ScreenTestSupport.reply(ex, code, body);
  }

  /** Opens the screen from its launcher entry and lets its playlist load. */
  private void start() {
    // Resolves the launcher entry by its label, and the assert checks that it targets this screen.
    Intent next = launch("Player 158713");
    assertEquals(Audio158713.class.getName(), next.getComponent().getClassName());
    controller = Robolectric.buildActivity(Audio158713.class, next).setup();
    screen = controller.get();
    // Delivers the manager intent that loads the playlist, which is where more.m3u gets fetched.
    pump();
    // Empties the queue of recorded activity starts, so later reads of that queue in a test see
    // only what the test itself caused.
    while (shadowOf(screen).getNextStartedActivityForResult() != null) {
      // the launcher's start of this screen
    }
  }

  /** Delivers the service intents the app started and the main thread's messages, until both are done. */
  private void pump() {
    // Idle first so messages posted by the last action run, since they may start services.
    shadowOf(Looper.getMainLooper()).idle();
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      String name = i.getComponent().getClassName();
      // Uses flags 0 and start id 1 for every delivery.
      if (name.equals(AudioService.class.getName())) player.onStartCommand(i, 0, 1);
      else if (name.equals(AudioCacheService.class.getName())) {
        if (i.getAction() != null) cache.onStartCommand(i, 0, 1); // else it is the bind intent
      }
      else if (name.equals(Audio158713_PlaylistManager.class.getName())) manager.onHandleIntent(i);
      else if (name.equals(AudioCacheLoader.class.getName()) || name.equals(AudioCacheSaver.class.getName())
          || name.equals(FileDownloader.class.getName())) handle(i);
      else otherServices.add(i);
      // A delivered service may post to the main thread, and that may start more services. The
      // loop ends only when idling leaves no started service behind.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Idles the main thread until the condition holds, for the app's background tasks. */
  private void await(java.util.function.BooleanSupplier done) {
    // Passes pump as the step between checks, so each wait also delivers service intents.
    ScreenTestSupport.await(done, this::pump);
  }

  private View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Lays the list out at height 1600 so view holders get bound. findViewHolderForAdapterPosition
    // returns null for an unbound position, and the following .itemView would then throw.
    layOut(list, 1600);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** The row's context-menu entry of that group, as a long press builds it; null when not offered. */
  private MenuItem entry(int position, int group) {
    // Builds the menu as a long press does and returns the first item with the group id. The ids
    // used here are 1, 2, 3 for ringtone, notification and alarm, 4 for share, 6 for track info,
    // 11 for download and play, and 19 for delete, while 12 is offered only when the file is not
    // cached.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
    }
    return null;
  }

  private void choose(int position, int group) {
    // When entry returns null, the screen receives a null item.
    screen.onContextItemSelected(entry(position, group));
    pump();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    pump();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    pump();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * A hidden field reads as null, which lets tests assert that a tag such as the album was not
   * shown.
   */
  private String info(int id) {
    TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private Playlist playlist() {
    return Audio158713_PlaylistManager.getCurrentPlaylist();
  }

  private void playRow(int position) {
    row(position).performClick();
    pump();
  }

  @Test
  public void playlistLoadsThroughItsManagerAndIsListed() {
    // Four rows: the three listed rows plus the one expanded from more.m3u.
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Listed tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    assertEquals(base + "media/listed.wav", playlist().getUri(3));
    // The manager's playlist and the player's playlist must be the same list.
    assertTrue(playlist().isSamePlaylist(player.getPlaylist()));
    assertTrue(app.getFileStreamPath("Audio158713_playlist.json").exists());
    assertEquals("Player 158713", screen.getTitle().toString());
  }

  @Test
  public void playingARowShowsTitleTimesAndAMovingSeekBar() {
    playRow(REMOTE);
    assertTrue(player.isPlaying());
    assertEquals("Tuning tone (download)", text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));
    // Advances the clock 3.1 s, so the position reads "0:03" and the seek bar, which counts in
    // milliseconds, is at least 3000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals("0:03", text(R.id.time_current));
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void pauseBlinksTheTimeAndPlayResumes() {
    playRow(REMOTE);
    click(R.id.pause);
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    List<Integer> seen = new ArrayList<>();
    // Samples every 500 ms over 2 s. While paused the time field must show both states, meaning it
    // blinks.
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      seen.add(screen.findViewById(R.id.time_current).getVisibility());
    }
    assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
    click(R.id.play);
    assertTrue(player.isPlaying());
    // One second after resuming, the blink must have stopped with the field visible.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
  }

  @Test
  public void stopFromTheMenuClearsTheControls() {
    playRow(REMOTE);
    menu(R.id.stop);
    assertTrue(player.isStopped());
    assertEquals("", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
  }

  @Test
  public void nextAndPreviousMoveThePlayer() {
    playRow(ASSET);
    // From the ASSET row, next moves to the REMOTE row, and the current row is marked as
    // activated.
    click(R.id.next);
    assertEquals("Tuning tone (download)", player.getNowPlayingText());
    assertTrue(row(REMOTE).isActivated());
    click(R.id.prev);
    assertEquals("Tuning tone", player.getNowPlayingText());
    assertEquals("Tuning tone", text(R.id.track_title));
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    playRow(REMOTE);
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // fromUser is true, as for a drag. 30000 ms of the 60000 ms track shows as "0:30".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    pump();
    assertTrue(player.getCurrentPosition() >= 30000);
    assertEquals("0:30", text(R.id.time_current));
  }

  @Test
  public void shuffleFromTheMenuIsShownAndKeptForTheNextStart() {
    ImageView play = (ImageView) screen.findViewById(R.id.play);
    // Runs once with shuffle on and once off. Each pass restarts the screen to check that the mode
    // is read back from the kept playlist.
    for (boolean on : new boolean[] {true, false}) {
      menu(on ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
      Playlist.ShuffleMode mode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
      assertEquals(mode, player.getShuffleMode());
      ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
      // The indicator shares the play button's tint only while shuffle is on.
      assertEquals(on, play.getColorFilter().equals(indicator.getColorFilter()));
      controller.pause().stop().destroy();
      start();
      assertEquals(mode, playlist().shuffleMode);
      // The restart made a new screen, so its views are looked up again.
      play = (ImageView) screen.findViewById(R.id.play);
      indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
      assertEquals(on, play.getColorFilter().equals(indicator.getColorFilter()));
    }
  }

  @Test
  public void repeatFromTheMenuIsShownAndKeptForTheNextStart() {
    // Parallel arrays. ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF share the plain
    // icon, and only the tint tells OFF apart, which is why the check is i < 2.
    int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
    for (int i = 0; i < 3; i++) {
      menu(items[i]);
      assertEquals(modes[i], player.getRepeatMode());
      controller.pause().stop().destroy();
      start();
      assertEquals(modes[i], playlist().repeatMode);
      ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
      assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
      ImageView play = (ImageView) screen.findViewById(R.id.play);
      assertEquals(i < 2, play.getColorFilter().equals(indicator.getColorFilter()));
    }
  }

  @Test
  public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
    // Group 6 asks for track info, which is loaded in the background, hence the await.
    choose(ASSET, 6);
    await(() -> screen.showingTrackInfo);
    assertEquals("Tuning tone", info(R.id.title_text));
    assertEquals("One second of A at 440 Hz, played from the app.", info(R.id.description_text));
    assertNull(info(R.id.shoutcast_text));
  }

  @Test
  public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheErrorToast() throws Exception {
    // Points the asset lookup at a folder that does not exist, so opening the asset fails.
    playlist().assetFolder = "missing";
    choose(ASSET, 6);
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.showingTrackInfo);
  }

  @Test
  public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
    // Tags are keyed by the row's URI. No album is added, so the album field stays hidden.
    ShadowMediaMetadataRetriever.addMetadata(playlist().getUri(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(playlist().getUri(REMOTE), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    choose(REMOTE, 6);
    await(() -> screen.showingTrackInfo);
    assertEquals("Tuning tone (download)", info(R.id.title_text));
    assertEquals("Band", info(R.id.artist_text));
    assertEquals("1999", info(R.id.year_text));
    assertNull(info(R.id.album_text));
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
    choose(STREAM, 6);
    await(() -> screen.showingTrackInfo);
    String nl = System.getProperty("line.separator");
    // The title is the stream title, two platform line separators, then the song from the status
    // page.
    assertEquals("Live stream" + nl + nl + "Band - Song", info(R.id.title_text));
    assertTrue(info(R.id.shoutcast_text).startsWith("Stream online"));
  }

  @Test
  public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
    statusCode = 404;
    choose(STREAM, 6);
    await(() -> screen.showingTrackInfo);
    // The failed status page is remembered by URI, so the second request below never reaches the
    // server and the count stays at 1.
    assertEquals(playlist().getUri(STREAM), screen.lastErrorPage);
    assertEquals("Live stream", info(R.id.title_text));
    // Closes the first dialog so that the latest dialog below is the second one.
    ShadowDialog.getLatestDialog().cancel();
    pump();
    choose(STREAM, 6);
    await(() -> screen.showingTrackInfo);
    assertEquals(1, statusRequests.get());
    assertEquals("Live stream", info(R.id.title_text));
  }

  @Test
  public void shareSendsWhatPlaysOrTheChosenRow() {
    playRow(REMOTE);
    menu(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Tuning tone (download) " + playlist().getUri(REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    // Sharing a chosen row (group 4) sends just the title; the URI is appended only when sharing
    // what is playing.
    choose(ASSET, 4);
    assertEquals("Listening to Tuning tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void ringtoneNotificationAndAlarmGoThroughThePermissionFlowToSetRingtoneService() {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // Denies the write-settings app-op, so the first ringtone choice has to go through the
    // explaining dialog and the system settings screen.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    assertFalse(Settings.System.canWrite(screen));
    choose(ASSET, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pump();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Grants the app-op before returning. The screen then asks for storage permission with request
    // code 1, even though the result is RESULT_CANCELED.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The permission result is passed to the screen directly to finish the flow.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Both permissions are held now, so notification and alarm go straight to the service.
    choose(ASSET, 2);
    choose(ASSET, 3);
    pump();
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    // Exactly three starts, in the order ringtone, notification, alarm, with the extras keyed
    // under PREFIX.
    assertEquals(3, otherServices.size());
    for (int i = 0; i < 3; i++) {
      Intent set = otherServices.get(i);
      assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
      assertEquals(types[i], set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
      assertEquals("Audio158713", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
      assertEquals("Tuning tone", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
    }
  }

  @Test
  public void downloadAndPlayPlaysTheFileThenDeleteRemovesIt() throws Exception {
    String uri = playlist().getUri(REMOTE);
    // Delete is not offered before the file is cached, and download is not offered for the stream.
    assertNull(entry(REMOTE, 19));
    assertNull(entry(STREAM, 11));
    // Download and play fetches through the downloader in pump, caches the file and plays it from
    // disk rather than streaming it.
    choose(REMOTE, 11);
    assertTrue(cache.hasFile(uri));
    File file = new File(cache.getPath(uri));
    assertTrue(file.isFile());
    assertTrue(player.isPlaying());
    assertFalse(player.isStreaming());
    assertNull(entry(REMOTE, 12));
    choose(REMOTE, 19);
    // Deletion runs in the background, so the test waits for the cache to drop the file.
    await(() -> !cache.hasFile(uri));
    assertFalse(file.exists());
    assertNotNull(entry(REMOTE, 12));
  }

  @Test
  public void aCachedFileThatIsGoneLosesItsFlagWhenTheNextVisitLoadsTheCache() throws Exception {
    String uri = playlist().getUri(REMOTE);
    // cache is replaced by the instance the next visit uses, built for this URI and the cache file
    // name.
    cache = nextVisitCache(player, uri, "Audio158713_cache.dat");
    controller.pause().stop().destroy();
    start();
    // After the restart loads the cache, the URI must still be listed but no longer have a file.
    await(() -> cache.contains(uri) && !cache.hasFile(uri));
  }

  @Test
  public void refreshExpandsThePlaylistAgain() {
    assertEquals(1, listRequests.get());
    menu(R.id.refresh);
    // Refresh fetches more.m3u again, yet the size stays at 4, so the expanded entry is not added
    // twice, and the saved status is SAVED.
    assertEquals(2, listRequests.get());
    assertEquals(4, playlist().size());
    assertEquals(PlaylistStatus.SAVED, Audio158713_PlaylistManager.readStatus(app));
  }

  @Test
  public void gotoCurrentTrackAnswersWithAToast() {
    menu(R.id.goto_current_track);
    // Nothing has been played in this test, so the toast reports no current track.
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void upReturnsToTheLauncher() {
    menu(android.R.id.home);
    assertBackAtLauncher(screen);
  }

  @Test
  public void configurationChangeKeepsTitleAndTrackInfo() throws Exception {
    playRow(REMOTE);
    choose(ASSET, 6);
    await(() -> screen.showingTrackInfo);
    // Recreating the screen must keep the track-info state and title, show the dialog again and
    // keep the playing title.
    controller.recreate();
    screen = controller.get();
    pump();
    assertTrue(screen.showingTrackInfo);
    assertEquals("Tuning tone", screen.trackInfoTitle);
    assertEquals("Tuning tone (download)", text(R.id.track_title));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Tuning tone", info(R.id.title_text));
  }
}
