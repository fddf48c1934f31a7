/*
 * Runs playlist load, expand and save jobs as an IntentService and reports the outcomes through
 * broadcasts. A LOAD reads a file and, if it is fresh enough, publishes it in the static
 * currentPlaylist. An EXPAND needs that playlist, builds a fuller one from four string-array
 * resources and may save it. A SAVE writes currentPlaylist to a file. setStatus writes every phase
 * to SharedPreferences, so other components can poll getStatus without binding to the service. A
 * CANCEL intent is acted on in onStartCommand, which flags the running loader or expander while
 * the worker is busy.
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

public class Audio239623_PlaylistManager extends IntentService {
	
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager";
	private static final String STATUS = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev677982.app721848.Audio239623.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
	
	/**
	 * Shared by all instances and read by other classes through getCurrentPlaylist; only a
	 * successful LOAD or EXPAND, or setCurrentPlaylist, replaces it, so a failed job leaves the
	 * previous playlist in place.
	 */
	private static Playlist currentPlaylist = null;
	
	// Static getter for currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Initialise status for later examination
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Track if the operation has been cancelled
	private volatile boolean cancelled;
	
	// Current loader (also used for saving), kept to allow its cancellation
	private volatile Playlist.PlaylistLoader loader;

	// Used by the expander to allow its cancellation
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio239623_PlaylistManager() {
		super("Audio239623_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null and sets status to STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves status unchanged on cancellation. It does not publish the result;
	 * onHandleIntent does.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the age is measured from when the job started, not from
				// when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Check the file age
					long fileAge = now - loader.timestamp;
					// A max age of zero or less turns the check off; otherwise the age must lie in
					// [0, max]. Example: with the default 86,400,000 ms, a file stamped 25 hours
					// earlier has age 90,000,000 and is STALE, and a timestamp in the future gives
					// a negative age and is STALE too.
					if(maxAgeMillisecs <= 0L || fileAge >= 0L && fileAge <= maxAgeMillisecs) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes through a PlaylistLoader built from the playlist and kept in the loader field, so
	 * onStartCommand can reach it. A null playlist, a null or empty filename, or an IOException
	 * all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// Returning here skips the error path below; the catch falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * These helpers read the persisted status, so they work from any component even when the
	 * service is not running, and the value may be left over from an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored yet; the stored text must be a PlaylistStatus constant
	 * name, since valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS)) {
			String statusStr = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusStr);
		}
		return s;
	}

	/**
	 * Keeps the field and the preference in step: the field feeds this instance's broadcasts and
	 * the preference feeds getStatus. commit writes synchronously, so the value is stored before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor
				.putString(STATUS, s.name())
				.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status last passed to setStatus, so callers set the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING, so destroying the service does not cut a save
		// short; a running expander is still cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested first, so a job cancelled during the load reports
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can read it through
							// getCurrentPlaylist; status stays FRESH as loadPlaylist set it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null, intermediatePlaylist = currentPlaylist;
				String id = null;
				if(intermediatePlaylist != null) {
					id = intermediatePlaylist.id;
					// All four array ids must be supplied; a missing extra gives 0, which
					// Resources.getStringArray rejects with NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediatePlaylist.id);
						return;
					} else if(intermediatePlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so a CANCEL arriving during expand can stop it;
							// the header fields are copied from the loaded playlist.
							expander = new Playlist.PlaylistExpander(intermediatePlaylist.id, intermediatePlaylist.name);
							if(expander != null) {
								expander.title = intermediatePlaylist.title;
								expander.author = intermediatePlaylist.author;
								expander.description = intermediatePlaylist.description;
								expander.artwork = intermediatePlaylist.artwork;
								playlist = expander
									.expand(
										resources.getStringArray(filesResId),
										resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId),
										resources.getStringArray(trackTypesResId)
										)
									.toPlaylist();
							}
						}
					}
					
					// A cancelled expansion neither replaces currentPlaylist nor saves.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist; if saveAfterExpanding is set, status then moves on to
							// SAVING and SAVED or ERROR_SAVING.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding && playlist != null) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without a loaded or expanded playlist this passes null and ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
	 * the job the worker is running now instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
