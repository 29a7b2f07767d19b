/*
 * Drives the player screen end to end under Robolectric. Each test launches it from the launcher's
 * entry, with real AudioService and AudioCacheService instances bound to it and a local HTTP
 * server answering three kinds of request: the playlist expansion, the live stream's status page
 * and the media files. Robolectric does not deliver started services on its own, so pump() runs
 * the main looper and hands each queued intent to its service by class name. For that reason every
 * UI action is followed by pump() before any assertion. The server reads the volatile listed and
 * statusCode fields, which a test may change between steps.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screen as the launcher starts it, with the real services and a media server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio158709Test {
  private static final String PREFIX = "com.mivorio.dev637484.app628912.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Counts hits on the status page, so a test can show that an address whose lookup failed is not
   * asked again.
   */
  private final AtomicInteger statusRequests = new AtomicInteger();
  /**
   * Number of entries the expansion playlist returns. It is volatile because the server thread
   * reads it while the test thread may write it. The default of 20 makes 3 + 20 = 23 rows.
   */
  private volatile int listed = 20;
  private volatile int statusCode = 200;
  private HttpServer server;
  private String base;
  private AudioService audio;
  private AudioCacheService cache;
  private Audio158709_PlaylistManager manager;
  private ActivityController<Audio158709> controller;
  private Audio158709 screen;

  @Before
  public void setUp() throws Exception {
    server = localServer();
    // The handler runs on the server's own thread, not the main looper. It matches paths exactly
    // and sends the media reply for anything it does not recognise.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      StringBuilder body = new StringBuilder();
      int code = 200;
      if (path.equals("/lists/more.m3u")) {
        for (int i = 0; i < listed; i++) {
          // For i = 0 this writes "#EXTINF:1,Extra 0" and then "../media/extra0.wav", a path
          // relative to the playlist's own address.
          body.append("#EXTINF:1,Extra ").append(i).append("\n../media/extra").append(i).append(".wav\n");
        }
      } else if (path.equals("/7.html")) {
        statusRequests.incrementAndGet();
        code = statusCode;
        // The body is sent even when statusCode is 500, so a failure test depends only on the
        // status code.
        body.append("<html><body>12,1,30,100,10,128,Song title</body></html>");
      } else {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        body.append("RIFF tone");
      }
      reply(exchange, code, body.toString().getBytes("UTF-8"));
    });
    base = serve(server);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every source the shadow player opens reports 10000 ms with no preparation delay. This is why
    // the total time reads "0:10" and the seek bar maximum is 10000.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    manager = Robolectric.setupService(Audio158709_PlaylistManager.class);
    // Must come before start(), because the screen's bindService calls are answered from what
    // bind() registered.
    bind(audio, cache);
  }

  @After
  public void tearDown() {
    server.stop(0);
    // Clears the manager's static current playlist, so the next test does not start with this
    // test's list.
    Audio158709_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Starts the screen from the launcher's entry and lets its playlist load. */
  private void start() {
    Intent started = launch("Player 158709");
    assertEquals(Audio158709.class.getName(), started.getComponent().getClassName());
    // setup() takes the screen through create, start and resume; pump() then lets the playlist
    // load and the services receive their intents.
    controller = Robolectric.buildActivity(Audio158709.class, started).setup();
    screen = controller.get();
    pump();
  }

  /** Runs the main looper and hands every started service intent to its service, as the system would. */
  private void pump() {
    // At most 50 rounds, each handling one queued intent. The loop returns as soon as the looper
    // is idle and no intent is left.
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      // The parcelled copy reaches the service as it would from the system, so extras that fail to
      // parcel fail here rather than passing by reference.
      intent = parcelled(intent);
      String name = intent.getComponent().getClassName();
      if (isBind(intent)) {
        continue; // the screen's bindService calls, which Robolectric lists with the started services
      } else if (name.equals(AudioService.class.getName())) {
        // The round number serves as the start id.
        audio.onStartCommand(intent, 0, round);
      } else if (name.equals(AudioCacheService.class.getName())) {
        cache.onStartCommand(intent, 0, round);
      } else if (name.equals(Audio158709_PlaylistManager.class.getName())) {
        // The same manager instance handles the intent synchronously on the test thread, so its
        // results are visible right after pump().
        manager.onHandleIntent(intent);
      } else if (name.equals(AudioCacheLoader.class.getName()) || name.equals(AudioCacheSaver.class.getName())
          || name.equals(FileDownloader.class.getName()) || name.equals(SetRingtoneService.class.getName())) {
        // These services get a fresh instance for each intent, as ScreenTestSupport.handle builds
        // one.
        handle(intent);
      }
    }
  }

  /** Waits for the background tasks the screen started (track info, file delete). */
  private void await(BooleanSupplier done) {
    // Sleeps 10 ms and pumps on each round, for up to 3000 rounds, then asserts the condition.
    ScreenTestSupport.await(done, this::pump);
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    pump();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    pump();
  }

  /** Builds the track's context menu as a long press does and returns its entry of the group, or null. */
  private MenuItem entry(int position, int group) {
    final RoboMenu menu = new RoboMenu(screen);
    // The proxy forwards Menu methods to the RoboMenu that holds the items. For methods declared
    // only on ContextMenu, such as header setters, it returns the proxy itself, so chained calls
    // keep working.
    ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
            method.getDeclaringClass() == Menu.class ? method.invoke(menu, args) : proxy);
    screen.onCreateItemContextMenu(contextMenu, position);
    // Returns the first item in the group; the tests pick actions by group id and track position.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void select(int position, int group) {
    MenuItem item = entry(position, group);
    assertNotNull("group " + group + " at " + position, item);
    assertTrue(screen.onContextItemSelected(item));
    pump();
  }

  private View infoView(int id) throws Exception {
    // The dialog is filled in after a background lookup, so this waits until it is showing and has
    // its title view.
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    return ShadowDialog.getLatestDialog().findViewById(id);
  }

  /** Robolectric prepares a managed dialog only when it creates it, so the next lookup needs a new one. */
  private void closeInfo() {
    screen.removeDialog(Audio158709.DIALOG_TRACK_INFO);
  }

  private String info(int id) throws Exception {
    return ((TextView) infoView(id)).getText().toString();
  }

  @Test
  public void playlistLoadsAndIsListed() {
    start();
    // The three playlist entries plus the 20 entries the server's expansion returns.
    assertEquals(3 + 20, list().getAdapter().getItemCount());
    RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(0);
    assertEquals("Tuning tone", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
    assertEquals(PlaylistStatus.SAVED, Audio158709_PlaylistManager.readStatus(app));
    // The service holds the screen's playlist.
    assertEquals(base + "media/tone.wav", audio.getPlaylist().getUri(1));
  }

  @Test
  public void playPauseNextPreviousSeekAndStopThroughTheService() {
    start();
    click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals("Tuning tone", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    // Moving the looper clock 3100 ms lets the screen's progress updates run, so the bar reaches
    // at least 3000 and the text reads "0:03".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(10000, seekBar.getMax());
    assertTrue(seekBar.getProgress() >= 3000);
    assertEquals("0:03", text(R.id.time_current));

    // fromUser = true is what makes the screen seek; the service's position must then land between
    // 6000 and 6500 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
    pump();
    assertTrue(audio.getCurrentPosition() >= 6000 && audio.getCurrentPosition() < 6500);
    assertEquals("0:06", text(R.id.time_current));

    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    // While paused, the current-time text changes visibility over time. Two samples 500 ms apart,
    // at 600 ms and 1100 ms, must differ.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    int first = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(first != time.getVisibility());

    click(R.id.next);
    assertEquals("Tuning tone (download)", text(R.id.track_title));
    // Moving to the next track shows the time again, whatever blink phase it was in.
    assertEquals(View.VISIBLE, time.getVisibility());
    click(R.id.prev);
    assertEquals("Tuning tone", audio.getNowPlayingText());

    menu(R.id.stop);
    assertTrue(audio.isStopped());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void shuffleFromTheMenuIsShownAndKeptForTheNextStart() {
    start();
    ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    android.graphics.ColorFilter off = indicator.getColorFilter();
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    android.graphics.ColorFilter on = indicator.getColorFilter();
    assertFalse(on.equals(off));

    // Only the screen is destroyed; the same service instance is reused. The check shows the new
    // screen reads the mode back and colours its indicator the same way.
    controller.pause().stop().destroy();
    start();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
  }

  /** Shuffle on: after Refresh and on the next visit, the list played holds a shuffled order of all its tracks. */
  @Test
  public void shuffleOnPlaysEveryTrackOnceAfterRefreshAndOnTheNextVisit() {
    start();
    menu(R.id.shuffle_mode_on);
    menu(R.id.refresh);
    // Checks the shuffled order twice: once after Refresh and once after the screen is started
    // again.
    for (int visit = 0; visit < 2; visit++) {
      click(R.id.play);
      Playlist playing = audio.getPlaylist();
      java.util.List<Integer> order = new java.util.ArrayList<>();
      for (int i = 0; i < playing.size(); i++) {
        order.add(playing.getCurrentIndex());
        playing.advance(Playlist.AdvanceReason.MANUAL);
      }
      // 23 advances must visit 23 distinct indices, each track once. The next line requires that
      // order not to be ascending.
      assertEquals(23, new java.util.HashSet<>(order).size());
      assertFalse(order.equals(new java.util.ArrayList<>(new java.util.TreeSet<>(order))));
      controller.pause().stop().destroy();
      start();
    }
  }

  @Test
  public void repeatModesFromTheMenuAreShownAndKept() {
    start();
    ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
    android.graphics.ColorFilter off = indicator.getColorFilter();
    int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    // ALL_TRACKS and OFF use the same drawable and differ only by the colour filter, which the
    // next assertions check.
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
    for (int i = 0; i < 3; i++) {
      menu(items[i]);
      assertEquals(modes[i], audio.getRepeatMode());
      assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
      // The filter equals the one read at start only when the mode is OFF.
      assertEquals(modes[i] == Playlist.RepeatMode.OFF, off.equals(indicator.getColorFilter()));
      controller.pause().stop().destroy();
      start();
      assertEquals(modes[i], audio.getRepeatMode());
      indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
    }
  }

  @Test
  public void trackInfoForAnAssetAndARemoteFile() throws Exception {
    start();
    select(0, 6);
    assertEquals("Tuning tone", info(R.id.title_text));
    assertEquals("One second of A at 440 Hz, played from the app.", info(R.id.description_text));
    closeInfo();

    // Tags are registered for the remote URL before the lookup. Album is not set, so its row must
    // be hidden.
    ShadowMediaMetadataRetriever.addMetadata(base + "media/tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(base + "media/tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    select(1, 6);
    assertEquals("Band", info(R.id.artist_text));
    assertEquals("1999", info(R.id.year_text));
    assertEquals(View.GONE, infoView(R.id.album_text).getVisibility());
  }

  @Test
  public void trackInfoForALiveStreamAndTheSkipAfterAFailedStatusPage() throws Exception {
    start();
    select(2, 6);
    // The numbers 12 and 10 come from the server's status body, and the title from its last field.
    assertTrue(info(R.id.shoutcast_text).contains("Current listeners: 12 (unique: 10)"));
    assertTrue(info(R.id.title_text).endsWith("Song title"));
    closeInfo();

    // The 500 reply makes the info fall back to the stream's playlist title. No toast is shown,
    // and the second request is counted.
    statusCode = 500;
    select(2, 6);
    assertEquals("Live stream", info(R.id.title_text));
    assertNull(ShadowToast.getTextOfLatestToast());
    assertEquals(2, statusRequests.get());
    closeInfo();

    // The failed address is remembered: no lookup is made for it again.
    select(2, 6);
    assertEquals("Live stream", info(R.id.title_text));
    assertEquals(2, statusRequests.get());
  }

  @Test
  public void shareSendsTheTrackText() {
    start();
    select(1, 4);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Tuning tone (download) " + base + "media/tone.wav", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void ringtoneNotificationAndAlarmThroughThePermissionFlow() {
    start();
    AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
    // Denies the write-settings app op, so the screen asks for confirmation and sends the user to
    // the system settings page.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    select(0, 1);
    Dialog confirm = ShadowDialog.getLatestDialog();
    ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
    pump();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // With the op now allowed, the settings result leads the screen on to request storage
    // permission with request code 1.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    pump();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

    select(0, 2);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    select(0, 3);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    // Setting the alarm also sends the ringtone-set broadcast named by the app's package prefix.
    assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", lastBroadcast(PREFIX + "SetRingtoneService.RINGTONE_SET").getAction());
  }

  @Test
  public void downloadAndPlayARemoteTrackFromItsFileThenDeleteIt() throws Exception {
    start();
    // The download entry (group 12) is absent for the asset at 0 and the live stream at 2. Delete
    // (group 19) is absent before the file exists.
    assertNull(entry(0, 12));
    assertNull(entry(2, 12));
    assertNull(entry(1, 19));
    select(1, 11);
    String url = base + "media/tone.wav";
    File file = new File(cache.getPath(url));
    assertTrue(file.isFile());
    // Download and play: the track plays from the downloaded file.
    assertTrue(audio.isPlaying());
    // The player's source is the downloaded file's URI, not the remote URL.
    assertEquals(Uri.fromFile(file), shadowOf(playerOf()).getSourceUri());
    assertNotNull(entry(1, 16));

    select(1, 19);
    // Deleting runs in the background, so the test waits for the cache to drop the file before
    // checking the disk.
    await(() -> !cache.hasFile(url));
    assertFalse(file.exists());
    // Once the file is gone, the download entry comes back.
    assertNotNull(entry(1, 12));
  }

  @Test
  public void aCachedFileThatIsGoneLosesItsFlagWhenTheNextVisitLoadsTheCache() throws Exception {
    start();
    controller.pause().stop().destroy();
    String url = base + "media/tone.wav";
    // Saves a cache entry that is flagged as downloaded but points at a file that does not exist,
    // under the screen's cache file name, and binds a fresh cache service.
    cache = nextVisitCache(audio, url, "Audio158709_cache.dat");
    start();
    assertTrue(cache.contains(url));
    // Loading keeps the entry but clears its file flag asynchronously.
    await(() -> !cache.hasFile(url));
  }

  private android.media.MediaPlayer playerOf() throws Exception {
    // Reads AudioService's private "player" field by reflection, so renaming that field breaks
    // this test.
    java.lang.reflect.Field field = AudioService.class.getDeclaredField("player");
    field.setAccessible(true);
    return (android.media.MediaPlayer) field.get(audio);
  }

  @Test
  public void refreshExpandsThePlaylistAgain() {
    start();
    // The next expansion returns 2 entries, so after Refresh the list holds 3 + 2 rows.
    listed = 2;
    menu(R.id.refresh);
    assertEquals(3 + 2, list().getAdapter().getItemCount());
  }

  @Test
  public void gotoCurrentTrackShowsItsToast() {
    start();
    menu(R.id.goto_current_track);
    // Nothing has been played yet, so the screen reports that no track is playing.
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void upReturnsToTheLauncher() {
    start();
    menu(android.R.id.home);
    assertBackAtLauncher(screen);
  }

  @Test
  public void stateIsKeptAcrossAConfigurationChange() throws Exception {
    start();
    click(R.id.play);
    select(0, 6);
    assertEquals("Tuning tone", info(R.id.title_text));
    // The shown info ends the lookup: the saved state does not start it again.
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    // Once the info is shown the lookup has ended, so the saved state has no "GettingTrackInfo"
    // key.
    assertFalse(saved.containsKey("GettingTrackInfo"));
    // recreate() builds a new activity instance, so screen must be read again from the controller.
    // The managed dialog must come back showing, with the same title.
    controller.recreate();
    screen = controller.get();
    pump();
    assertEquals("Tuning tone", text(R.id.track_title));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Tuning tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
  }
}
