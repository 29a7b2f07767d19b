/*
 * Builds a playlist from the Audio158713 resource arrays, shows it in a RecyclerView through
 * PlaylistAdapter and checks the rows: the second row's title, its activated state as the current
 * track, the third row's hidden description, and the index a click reports. The list is measured
 * and laid out by hand because a RecyclerView creates no child rows until a layout pass runs.
 */
package com.mivorio.dev637484.app628912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowShowsItsTrackAndReportsAClickWithItsIndex() {
		Application app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio158713/playlist_628912_637484_158713";
		Playlist playlist = expander.addTracks(app, R.array.Audio158713_track_files, R.array.Audio158713_track_titles,
				R.array.Audio158713_track_descriptions, R.array.Audio158713_track_types).build();
		// Index 1 is made current, so the second row is the one expected to be activated.
		playlist.setCurrentIndex(1);
		// The click listener is a method reference to add, so each index the adapter reports is
		// appended here in order.
		final List<Integer> clicked = new ArrayList<Integer>();
		PlaylistAdapter adapter = new PlaylistAdapter(app, clicked::add, null, playlist, R.layout.audio_list_row_audio158713);

		RecyclerView list = new RecyclerView(app);
		list.setLayoutManager(new LinearLayoutManager(app));
		list.setAdapter(adapter);
		// An exact 480x800 pass gives the list room for several rows; getChildAt below only finds
		// rows this layout created.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View row = list.getChildAt(1);
		assertEquals(app.getResources().getStringArray(R.array.Audio158713_track_titles)[1],
				((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertTrue(row.isActivated());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.row_description).getVisibility());
		row.performClick();
		assertEquals(1, (int) clicked.get(0));
	}
}
