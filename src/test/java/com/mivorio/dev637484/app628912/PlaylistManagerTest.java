/*
 * Drives the per-screen playlist manager IntentServices by calling onHandleIntent directly, then
 * checks three things: the broadcasts they send, the static current playlist each class keeps, and
 * the status stored in preferences. Action and broadcast names are the package prefix, the screen
 * name, then PlaylistManager.action or .broadcast and the verb. All extras share one
 * PlaylistManager.extra prefix. A local HttpServer serves a remote M3U; startServer writes its
 * address into the media_base_url preference, and its two latches let a test hold that request
 * open. Because current playlists are static, tearDown and the loop tests clear the ones they set.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.mivorio.dev637484.app628912.";
	/**
	 * Extra keys carry no screen name, unlike the actions, so every manager reads and writes the
	 * same keys.
	 */
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

	/**
	 * The eight managers the loop tests run through; each screen name is recovered from the class
	 * name by dropping _PlaylistManager.
	 */
	private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
			Audio158709_PlaylistManager.class, Audio158710_PlaylistManager.class, Audio158711_PlaylistManager.class,
			Audio158712_PlaylistManager.class, Audio158713_PlaylistManager.class, Audio158725_PlaylistManager.class,
			Audio166480_PlaylistManager.class, Audio166486_PlaylistManager.class);

	private Application app;
	private HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Only tests that call startServer set server; JUnit makes a new instance per test, so it
		// is null elsewhere.
		if (server != null) {
			server.stop(0);
		}
		// Current playlists live in static fields and outlive the test instance, so the ones set
		// for these two screens are reset for later tests.
		Audio158725_PlaylistManager.setCurrentPlaylist(null);
		Audio166486_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Builds an explicit intent for the manager class with a null data URI, e.g. screen
	 * Audio158725 and name LOAD give the action
	 * com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.LOAD.
	 */
	private static Intent action(String screen, String name, Class<?> manager) {
		return new Intent(PREFIX + screen + ".PlaylistManager.action." + name, null,
				RuntimeEnvironment.getApplication(), manager);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws when nothing has been broadcast, so it is only called after an action has been
		// handled.
		return sent.get(sent.size() - 1);
	}

	/** The base playlist a screen hands to its manager before EXPAND. */
	private Playlist basePlaylist(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// substring(5) drops the leading Audio, so Audio158725 gives
		// Audio158725/playlist_628912_637484_158725, the id the EXPAND test later reads back from
		// the broadcast.
		expander.key = screen + "/playlist_628912_637484_" + screen.substring(5);
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// No tracks are added; the tests expect EXPAND to fill them in from the arrays named by
		// the intent.
		return expander.build();
	}

	/**
	 * Derives the four array names from the prefix, e.g. Audio158725 gives
	 * Audio158725_track_files, and adds their ids with the file name.
	 */
	private static Intent withArrays(Intent intent, String prefix, String filename) {
		intent.putExtra(EXTRA + "FILES_RES_ID", res(prefix + "_track_files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", res(prefix + "_track_titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(prefix + "_track_descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(prefix + "_track_types"));
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private static int res(String name) {
		// Looks up the array id by name at run time; getIdentifier returns 0 when no array has
		// that name.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "array", RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void loadOnFreshInstallReportsNotFoundAndExpandBuildsFromTheArrays() throws Exception {
		// A release latch at zero lets the server answer at once; the request latch is never
		// awaited in this test.
		startServer(new CountDownLatch(1), new CountDownLatch(0));
		Audio158725_PlaylistManager manager = Robolectric.setupService(Audio158725_PlaylistManager.class);

		Intent load = action("Audio158725", "LOAD", Audio158725_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", "Audio158725_playlist.json");
		// On a fresh install no file by that name exists yet, so the expected answer is
		// PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
		manager.onHandleIntent(load);
		Intent notLoaded = lastBroadcast();
		assertEquals(PREFIX + "Audio158725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		Audio158725_PlaylistManager.setCurrentPlaylist(basePlaylist("Audio158725"));
		manager.onHandleIntent(withArrays(action("Audio158725", "EXPAND", Audio158725_PlaylistManager.class),
				"Audio158725", "Audio158725_playlist.json"));
		Intent expanded = lastBroadcast();
		assertEquals(PREFIX + "Audio158725.PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		assertEquals("Audio158725/playlist_628912_637484_158725", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio158725_PlaylistManager.getCurrentPlaylist();
		// The arrays yield five tracks. Index 0 is an asset from the Audio158725 folder, index 1
		// is a downloadable URL built on the server's media_base_url, and index 2 is a live
		// stream.
		assertEquals(5, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("Audio158725", playlist.assetFolder);
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/media/tone.wav", playlist.getUri(1));
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		assertEquals(PlaylistStatus.EXPANDED, Audio158725_PlaylistManager.readStatus(app));
	}

	@Test
	public void saveThenLoadReadsAYoungFileBackAndAStaleOneIsNotLoaded() {
		Audio158709_PlaylistManager manager = Robolectric.setupService(Audio158709_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio158709/playlist_628912_637484_158709";
		Playlist saved = expander.addTracks(app, R.array.Audio158709_track_files, R.array.Audio158709_track_titles,
				R.array.Audio158709_track_descriptions, R.array.Audio158709_track_types).build();
		// Repeat mode and current index are set before saving, so the later load can show that
		// both survive the trip through the file.
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		Audio158709_PlaylistManager.setCurrentPlaylist(saved);
		Intent save = action("Audio158709", "SAVE", Audio158709_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", "Audio158709_playlist.json");
		manager.onHandleIntent(save);
		assertEquals(PREFIX + "Audio158709.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

		Intent load = action("Audio158709", "LOAD", Audio158709_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", "Audio158709_playlist.json");
		// A one-day maximum age lets the file just written count as FRESH.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		manager.onHandleIntent(load);
		assertEquals(PREFIX + "Audio158709.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio158709_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object read back from the file, matching the saved one by
		// isIdentical.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isIdentical(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio158709_PlaylistManager.readStatus(app));

		// Two days old: STALE, reported as not loaded, and the current playlist stays as it was.
		File file = app.getFileStreamPath("Audio158709_playlist.json");
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
		manager.onHandleIntent(load);
		Intent notLoaded = lastBroadcast();
		assertEquals(PREFIX + "Audio158709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(loaded, Audio158709_PlaylistManager.getCurrentPlaylist());
	}

	/**
	 * Serves /lists/more.m3u on a free local port. Each request counts down requested, then waits
	 * up to 5 seconds for release before answering, so a test can act while the download is still
	 * in progress.
	 */
	private void startServer(final CountDownLatch requested, final CountDownLatch release) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lists/more.m3u", exchange -> {
			requested.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = "#EXTM3U\n#EXTINF:1,Second tone\n../media/tone2.wav\nhttp://127.0.0.1/other.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// commit writes synchronously, so the managers read the new address on their first intent.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("media_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
	}

	@Test
	public void expandReplacesARemotePlaylistWithTheTracksItLists() throws Exception {
		startServer(new CountDownLatch(1), new CountDownLatch(0));
		Audio166486_PlaylistManager manager = Robolectric.setupService(Audio166486_PlaylistManager.class);
		Audio166486_PlaylistManager.setCurrentPlaylist(basePlaylist("Audio166486"));
		manager.onHandleIntent(withArrays(action("Audio166486", "EXPAND", Audio166486_PlaylistManager.class),
				"Audio166486", ""));

		assertEquals(PREFIX + "Audio166486.PlaylistManager.broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
		Playlist playlist = Audio166486_PlaylistManager.getCurrentPlaylist();
		// Five tracks are expected, with the two entries of more.m3u at indexes 3 and 4.
		assertEquals(5, playlist.size());
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		assertEquals(base + "media/tone2.wav", playlist.getUri(3));
		assertEquals("Second tone", playlist.getItem(3).title);
		assertEquals("http://127.0.0.1/other.wav", playlist.getUri(4));
		assertTrue(playlist.getItem(4).isDownloadable());
	}

	@Test
	public void cancelDuringExpandReportsCancelledExpanding() throws Exception {
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		startServer(requested, release);
		final Audio166486_PlaylistManager manager = Robolectric.setupService(Audio166486_PlaylistManager.class);
		Audio166486_PlaylistManager.setCurrentPlaylist(basePlaylist("Audio166486"));
		final Playlist base = Audio166486_PlaylistManager.getCurrentPlaylist();

		// EXPAND runs on its own thread because the server handler blocks it until release;
		// meanwhile the test thread waits for the request, checks isExpanding and sends CANCEL.
		Thread worker = new Thread(() -> manager.onHandleIntent(withArrays(
				action("Audio166486", "EXPAND", Audio166486_PlaylistManager.class), "Audio166486", "")));
		worker.start();
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		assertTrue(Audio166486_PlaylistManager.isExpanding(app));
		// CANCEL is delivered through onStartCommand while the worker is still blocked in the
		// download; only after that is the server released.
		manager.onStartCommand(action("Audio166486", "CANCEL", Audio166486_PlaylistManager.class), 0, 2);
		release.countDown();
		worker.join(10000);
		// join waits at most 10 seconds; a dead thread shows the EXPAND call returned.
		assertFalse(worker.isAlive());

		Intent error = lastBroadcast();
		assertEquals(PREFIX + "Audio166486.PlaylistManager.broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		// The error names the base playlist's id, and the current playlist still equals that base
		// rather than a partial expansion.
		assertEquals(base.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(base, Audio166486_PlaylistManager.getCurrentPlaylist());
	}

	/** Hands the screen's manager one action and returns the status extras it broadcast, then its stored status. */
	private List<String> statuses(String screen, IntentService manager, Intent intent) {
		// Counts the broadcasts already sent, so only the ones from this action are collected.
		int before = shadowOf(app).getBroadcastIntents().size();
		ScreenTestSupport.handle(manager, intent);
		List<String> result = new ArrayList<>();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent broadcast : sent.subList(before, sent.size())) {
			result.add(broadcast.getStringExtra(EXTRA + "STATUS"));
		}
		// The stored status comes from the screen's own private preferences file, named prefix
		// plus screen plus .PlaylistManager, under key STATUS; it is null if never written.
		result.add(app.getSharedPreferences(PREFIX + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
		return result;
	}

	@Test
	public void loadOfANameThatIsAFolderEndsInErrorLoading() throws Exception {
		// The file opens as failed without throwing.
		assertTrue(app.getFileStreamPath("folder.json").mkdirs());
		// Each manager is created fresh and given the same folder name. The expected list is one
		// broadcast STATUS followed by the stored one, so an extra broadcast also fails the check.
		for (Class<? extends IntentService> type : MANAGERS) {
			String screen = type.getSimpleName().replace("_PlaylistManager", "");
			Intent load = action(screen, "LOAD", type).putExtra(EXTRA + "FILENAME", "folder.json");
			assertEquals(screen, Arrays.asList("ERROR_LOADING", "ERROR_LOADING"),
					statuses(screen, Robolectric.setupService(type), load));
		}
	}

	@Test
	public void expandAfterCancelReportsOnlyCancelledExpanding() throws Exception {
		for (Class<? extends IntentService> type : MANAGERS) {
			String screen = type.getSimpleName().replace("_PlaylistManager", "");
			// setCurrentPlaylist is static on each class, so it is found by reflection and invoked
			// with a null receiver.
			Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			setCurrent.invoke(null, basePlaylist(screen));
			IntentService manager = Robolectric.setupService(type);
			// CANCEL arrives before any EXPAND. The EXPAND that follows carries no array extras
			// and is expected to broadcast CANCELLED_EXPANDING once and store it.
			manager.onStartCommand(action(screen, "CANCEL", type), 0, 1);
			assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_EXPANDING"),
					statuses(screen, manager, action(screen, "EXPAND", type)));
			// Clears the static playlist so the next screen in the loop and later tests start
			// without one.
			setCurrent.invoke(null, (Playlist) null);
		}
	}
}
