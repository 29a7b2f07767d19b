package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track" + i + ".wav";
			types[i] = "ASSET";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.key = "Test/playlist";
		return expander.expand(files, files, new String[0], types).build();
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist playlist = playlist(8);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(5);
		playlist.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++) {
			played.add(playlist.getCurrentIndex());
			playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		}
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(5, (int) played.get(0));
		Collections.sort(played);
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), played);
	}

	@Test
	public void repeatModesDecideWhatHappensAtTheEndsOfTheList() {
		Playlist playlist = playlist(3);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(1);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}
}
