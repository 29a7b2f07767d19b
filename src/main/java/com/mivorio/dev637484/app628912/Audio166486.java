/*
 * Gives Audio166480 the values for this screen: resource ids, file names, the playlist id and
 * manager prefix, and the static Audio166486_PlaylistManager calls, plus factories for the
 * track-info helpers, each owned by this screen.
 */
package com.mivorio.dev637484.app628912;

import android.app.Service;

/**
 * The player screen of Audio166480 with its own playlist, playlist manager, title, row layout and
 * track info helpers.
 */
public class Audio166486 extends Audio166480 {

    @Override
    protected OnlineTrackInfoTask.Callback newResolveCallback(AudioItem audioItem) {
        // Each factory creates a new helper with this screen as owner and, where given, the item
        // it reports on.
        return new Audio166486ResolveCallback(this, audioItem);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem audioItem) {
        return new Audio166486TrackInfoCallback(this, audioItem);
    }

    @Override
    protected Runnable newShowInfoRunnable(AudioItem audioItem) {
        return new Audio166486ShowInfoRunnable(this, audioItem);
    }

    @Override
    protected Runnable newErrorRunnable() {
        return new Audio166486ErrorRunnable(this);
    }

    @Override
    protected int titleRes() {
        return R.string.Audio166486_activity_title;
    }

    @Override
    protected int trackFilesRes() {
        return R.array.Audio166486_track_files;
    }

    @Override
    protected int trackTitlesRes() {
        return R.array.Audio166486_track_titles;
    }

    @Override
    protected int trackDescriptionsRes() {
        return R.array.Audio166486_track_descriptions;
    }

    @Override
    protected int trackTypesRes() {
        return R.array.Audio166486_track_types;
    }

    @Override
    protected int rowLayoutRes() {
        return R.layout.audio_list_row_audio166486;
    }

    @Override
    protected String playlistFileName() {
        // Both file names start with Audio166486 and differ only in suffix and extension.
        return "Audio166486_playlist.json";
    }

    @Override
    protected String cacheFileName() {
        return "Audio166486_cache.dat";
    }

    @Override
    protected String playlistId() {
        // Same Audio166486 prefix, separated from the numbers by a slash.
        return "Audio166486/playlist_628912_637484_166486";
    }

    @Override
    protected String playlistManagerPrefix() {
        // The fully qualified class name plus PlaylistManager, ending in a dot.
        return "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.";
    }

    @Override
    protected Class<? extends Service> playlistManagerClass() {
        // The bound makes the compiler require a Service subclass here.
        return Audio166486_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist lives in static members of Audio166486_PlaylistManager, so getting
        // and setting go through the class, not an instance.
        return Audio166486_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audio166486_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status and flag queries pass this screen as the context.
        return Audio166486_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio166486_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio166486_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio166486_PlaylistManager.isSaving(this);
    }
}
