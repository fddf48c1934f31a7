/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, picked by the
 * intent action in onHandleIntent. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static getStatus helpers can read the latest state from any
 * Context in the app. Results go out as broadcasts (loaded, not loaded, expanded, saved, error). A
 * successful load or expand replaces the process-wide static currentPlaylist, which EXPAND and
 * SAVE then read. A CANCEL intent is caught in onStartCommand on the main thread; it flags the
 * loader and expander and stops the service.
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

public class Audio239667_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the whole process, not per instance. It is set by a successful load or expand and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE, so when it is null those end in
	 * ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread; volatile makes each write visible across the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so afterwards every EXPAND in this instance
	 * reports CANCELLED_EXPANDING and every LOAD reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	public Audio239667_PlaylistManager() {
		super("Audio239667_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. If the loader reports cancelled without failing, status
	 * stays at the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Load the playlist file
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before load, so the age is measured from when the request
				// started, not after a slow read.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// A maxAge of zero or less turns the check off. With the default 86,400,000
					// ms, a file stamped two days earlier has age 172,800,000, which is larger, so
					// status becomes STALE and null is returned. A future timestamp gives a
					// negative age and also counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return playlist;
	}

	/**
	 * Reads the status last stored by setStatus, so any service or activity of the app sees it,
	 * even after this service stops. Returns UNKNOWN when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper serviceOrActivity) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = serviceOrActivity.getSharedPreferences("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		
		return playlistStatus;
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * with the filename. On bad input or an IOException it sets ERROR_SAVING and broadcasts an
	 * error carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist data
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);					
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.broadcast.PLAYLIST_SAVED");				
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// No playlist to save or an error occurred.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored value is in place before any broadcast that
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", _status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus must run first for the broadcast to name
	 * the right failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.broadcast.ERROR");				
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) error.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) error.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);				
	}
	
	/**
	 * These helpers read the stored status, which may have been written by a service instance that
	 * has already stopped.
	 */
	static boolean isExpanding(ContextWrapper service) {
		return getStatus(service) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is running, so destroying the service does not
		// cut off the write; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {		
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (24*60*60*1000 = 86,400,000 ms); passing 0 accepts a file
				// of any age.
				long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24L * 60L * 60L * 1000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// A cancel from the flag, the loader or the expander turns the outcome into
					// CANCELLED_LOADING, even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Playlist loaded; broadcast it.
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.broadcast.PLAYLIST_LOADED");				
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on this success path, so a
								// stale or failed load keeps the previous one.
								currentPlaylist = playlist;
								loaded.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);							
								sendBroadcast(loaded);
							}
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");				
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist.
							notLoaded.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached for a null or empty filename, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra defaults to 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four ids must be
					// supplied.
					int filesId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					String filename = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so save can be true with no filename;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}  else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is stored in the field before expand runs, so
								// onStartCommand or onDestroy can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
									Playlist.PlaylistExpander playlistExpander = expander;
									// The metadata is copied from the current playlist; id and
									// name go in through the constructor.
									playlistExpander.title = playlist.title;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.artwork = playlist.artwork;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					
					// A cancel that arrives during expand is caught here, after it returns, and
					// the result is thrown away, so currentPlaylist is left unchanged.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Playlist expanded; broadcast it.
							if (playlist != null) {
								Intent expanded = new Intent();
								expanded.setAction("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expanded.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(expanded);
							}
														
							// Saving runs after the EXPANDED broadcast, so receivers get that
							// broadcast before the SAVED broadcast or the save error.
							if (save) {							
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);							
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect at
		// once instead of waiting in the queue. The intent still goes to super and later reaches
		// the empty CANCEL branch.
		if (intent != null && "com.mivorio.dev677982.app721848.Audio239667.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
