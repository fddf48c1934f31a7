/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist, handling
 * queued intents one at a time on its worker thread. LOAD reads a named file through a
 * PlaylistLoader, rejects it as stale past a maximum age, and stores the result as the static
 * current playlist. EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, then may save it, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus in a field and in shared preferences, so the static queries still answer after
 * the process restarts, and outcomes go out as broadcasts. A CANCEL intent is caught in
 * onStartCommand before it is queued, so it can stop work already running.
 */
package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239794_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;	// loads and saves playlists
	private volatile Playlist.PlaylistExpander playlistExpander;	// expands a playlist from resource arrays
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by LOAD after loading and by
	 * EXPAND before expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio239794_PlaylistManager() {
		super("Audio239794_PlaylistManager");
    }
	
	static Playlist getCurrentPlaylist() {
		return Audio239794_PlaylistManager.currentPlaylist;
	}
	
	// Load playlist and return it, unexpanded, to caller
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		// A new loader is made for each load and kept in the field, so onStartCommand and
		// onDestroy can send it a cancel command.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// Taken before loading, so the age is measured from when the load started.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// Only use the result if loading was neither cancelled nor timed out
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Is playlist stale?
				final long age = now - playlistLoader.timestamp;
				// A max age of zero or less turns off the check, and a timestamp in the future
				// (negative age) also counts as stale. For example, with the default 86,400,000 ms
				// and a file saved 25 hours earlier, the age is 90,000,000 ms, so the status is
				// STALE and null is returned.
				if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	// Return last-known status of playlist manager, retrieved through shared preferences in order to obtain value
	// even when this service's process has been relaunched after being killed.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev677982.app721848.Audio239794.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored string names no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio239794_PlaylistManager.currentPlaylist = playlist;
	}
	
	// Save playlist to a file called filename
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field. While the status is SAVING, onDestroy does not cancel
		// it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
			// The return skips the error path below, which is reached only after an IOException.
			sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Update playlist manager status and store it in shared preferences so we can retrieve
	// the status even when our process holding the service has been killed and relaunched.
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcasts read status from it.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev677982.app721848.Audio239794.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is on disk before the method returns,
				// even if the process is killed soon after.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the specific error status before calling, so this extra says which failure
		// happened.
		broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	// Answer whether or not the playlist manager is expanding
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Answer whether or not the playlist manager is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Answer whether or not the playlist manager is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is told to cancel unless a save is in progress. A running or
		// pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent carries no action and is ignored.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
			// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
			// Cancellation is checked before the result, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist was returned. The expander test can see an
			// expander left in the field by an earlier EXPAND.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else {
				// The STATUS extra tells receivers why no playlist came back: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that read it get the new one.
						Audio239794_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			}
		}
		else
		if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.EXPAND".equals(action)) {
			boolean saveAfterExpanding = false;	// set true if playlist is to be saved after expansion
			setStatus(PlaylistStatus.EXPANDING);
			// With no current playlist, the branch is skipped and the request ends with
			// ERROR_EXPANDING and no id.
			final Playlist playlistToExpand = Audio239794_PlaylistManager.currentPlaylist;
			Playlist playlistExpanded = null;
			if (playlistToExpand != null) {
				// The id is kept for the error broadcasts sent after expansion.
				final String oldPlaylistId = playlistToExpand.id;

				final int filesResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
				// A save requires the flag and a non-empty filename. A null filename still passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
				// Expand the current playlist using the item resource arrays.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					Resources res = null;
					if (playlistToExpand != null) {
						res = getResources();
						if (res != null) {
							// The expander is stored in the field so CANCEL and onDestroy can stop
							// it. The source's title, author, description and artwork are copied
							// in so the expanded playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
								playlistExpander.title = playlistToExpand.title;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
				}
				// A cancelled expansion reports CANCELLED_EXPANDING even if a playlist was
				// produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else
					if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlistExpanded != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio239794_PlaylistManager.currentPlaylist = playlistExpanded;
						broadcast.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers hear of the
					// expansion before the save's SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlistExpanded, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				// Returning here keeps the no-playlist error below from running.
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		else
		if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again after checking its inputs, or replaces it with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio239794_PlaylistManager.currentPlaylist, fileName);
		}
		else
		if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a loader or expander while the worker thread is still busy with an earlier
			// intent. The CANCEL intent is then queued, and onHandleIntent does nothing with it.
			if ("com.mivorio.dev677982.app721848.Audio239794.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
