/*
 * Supplies the per-screen values Audio158710 asks for: names, resource ids, the static
 * Audio158711_PlaylistManager calls and factories for the track-info helpers.
 */
package com.mivorio.dev637484.app628912;

/**
 * The 158710 player with this screen's own playlist, PlaylistManager, track-info helpers and
 * resources.
 */
public class Audio158711 extends Audio158710 {

	@Override
	protected String screenName() {
		return "Audio158711";
	}

	@Override
	protected String playlistId() {
		// Begins with the screenName() value, Audio158711, followed by a slash.
		return "Audio158711/playlist_628912_637484_158711";
	}

	@Override
	protected int titleRes() {
		return R.string.Audio158711_activity_title;
	}

	@Override
	protected int rowLayoutRes() {
		return R.layout.audio_list_row_audio158711;
	}

	@Override
	protected int trackFilesRes() {
		// Track files, titles, descriptions and types come from four separate array resources of
		// this screen.
		return R.array.Audio158711_track_files;
	}

	@Override
	protected int trackTitlesRes() {
		return R.array.Audio158711_track_titles;
	}

	@Override
	protected int trackDescriptionsRes() {
		return R.array.Audio158711_track_descriptions;
	}

	@Override
	protected int trackTypesRes() {
		return R.array.Audio158711_track_types;
	}

	@Override
	protected Class<?> playlistManagerClass() {
		// This class and the static calls below must name the same manager, or playlist and status
		// would come from another screen's manager.
		return Audio158711_PlaylistManager.class;
	}

	@Override
	protected Playlist managerPlaylist() {
		return Audio158711_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist newPlaylist) {
		Audio158711_PlaylistManager.setCurrentPlaylist(newPlaylist);
	}

	@Override
	protected PlaylistStatus managerStatus() {
		// Each query passes this screen as the context.
		return Audio158711_PlaylistManager.readStatus(this);
	}

	@Override
	protected boolean managerIsLoading() {
		return Audio158711_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean managerIsExpanding() {
		return Audio158711_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean managerIsSaving() {
		return Audio158711_PlaylistManager.isSaving(this);
	}

	@Override
	protected OnlineTrackInfoTask.Callback newResolveCallback(AudioItem item) {
		// Each factory builds a new helper owned by this screen, with the item where one is given.
		return new Audio158711ResolveCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio158711TrackInfoListener(this, item);
	}

	@Override
	protected Runnable newEmptyTrackInfo(AudioItem item) {
		return new Audio158711EmptyTrackInfo(this, item);
	}

	@Override
	protected Runnable newErrorToast() {
		return new Audio158711ErrorToast(this);
	}
}
