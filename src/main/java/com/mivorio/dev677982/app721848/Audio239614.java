/*
 * Runs an audio playlist screen: a track list above transport controls, with playback, caching and
 * playlist storage done by separate services that it reaches through intents, bindings and
 * broadcasts. onStart binds the player and cache services and registers four receivers. onStop
 * saves an expandable playlist, cancels the cache check, and undoes the bindings and
 * registrations. The playlist field and the bound service references are shared by clicks, menus,
 * receivers and service callbacks. The playlist is either built from resources or loaded and
 * expanded by a playlist manager service, whose broadcasts replace it. Track info comes from
 * background tasks and is shown through two managed dialogs.
 */
package com.mivorio.dev677982.app721848;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. It is also the adapter's
 * item-selected and track-menu listener, because refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio239614 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.TrackMenuListener  {

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable is its
	 * only use here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
	 * share fallbacks use it to build "listening to <app name>".
	 */
	int appNameId = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material"; the result comes entirely from
		// that checker.
		return Audio239614.parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio239614_activity_title);
	}

	private static String eventName() {
		// Lower-casing "Audio" and appending the suffix gives "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// audio_main must contain the music_controls ViewStub and the recycler view, because
		// onCreate looks both up by id right after this layout is set.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This code comes back from the system write-settings screen opened by
		// requestWriteSettings. The grant is read back from canWriteSettings rather than from
		// resultCode.
		if (requestCode == REQUEST_SEE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Resumes the ringtone flow with the saved request code and track index, which
				// moves on to the storage permission step.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// The user left the settings screen without granting, so the pending request is
				// dropped and no later callback can resume it.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Called after the local handling so that the base class still sees every result,
		// including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position, playback state and current track index
		// on disk before the screen can be killed.
		savePreferences();
		// Reset here because onRetainCustomNonConfigurationInstance sets it just before a
		// configuration change; it stays true only between those two calls.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart(); // Call the superclass onRestart method

		// Only an expandable playlist is reloaded on restart. An EXPANDED status from the playlist
		// manager rebuilds it from the resource arrays, and a SAVED status reloads the saved file
		// with the 24-hour age limit.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio239614_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Max_Playlist_Age);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before delegating, so the flag is already true while the system tears the activity
		// down for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A non-null item here means a track-info fetch was running. onCreate reads it back,
		// treats the info as pending and loads the playlist with a maximum age of 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// Keeping the last live-stream URI whose fetch returned no metadata across recreation
		// means that stream is not fetched again after a rotation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while the info dialog is showing.
		// onPrepareDialog posts a scrollTo with it once the dialog is rebuilt.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved because the refresh indicator may have been requested before the options menu
		// existed; onCreateOptionsMenu starts it when this flag is true.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on each start, so a change made in the player preferences while stopped takes
		// effect on return.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bind while the first connection callback has not arrived
		// yet. onStop clears both flags after unbinding.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev677982.app721848.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. playerConnection then
			// stores the instance and reconciles playlists.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns whether the bind was started, so onStop unbinds only when this
			// call succeeded.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each of the four receivers is created only when its field is null. onStop unregisters
		// and nulls each one, so the next onStart registers a fresh receiver.
		if (audioServiceReceiver == null) {
			// The player service's state, text, position, track and error broadcasts go to
			// AudioServiceReceiver. That receiver ignores them unless the service holds this
			// screen's playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev677982.app721848.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev677982.app721848.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Receives the ringtone service's success and error broadcasts after setRingtone
			// starts that service.
			IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev677982.app721848.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(this, setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Receives the playlist manager's load, save, expand and error results, which
			// PlaylistManagerReceiver turns into playlist swaps and indicator changes.
			IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(this, playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// The cache broadcasts for a finished download and for a track already in the cache
			// are handled the same way. Either one starts playback only when it carries the
			// AUTOPLAY extra.
			IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerAppReceiver(this, audioCacheServiceReceiver, filter);
		}

		// On the first start audioService is still null, so this leaves the seek bar disabled. The
		// player connection callback calls updateControls again once bound.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist manager is asked to save only when it is not already saving, so a second
		// save request does not overlap the first.
		if (playlistExpandable && !Audio239614_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache check reads this activity's playlist and services from a background thread;
		// cancel(true) makes its loop stop at the next isCancelled check.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// The service is also unbound when only a bind is pending, because bindService was already
		// called for that connection.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// Nulling the reference makes isCachedFile and the context-menu cache actions treat
			// the cache as absent until the next bind.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// With titleView cleared, the next updateControls on a prepared track reloads the title
		// from the service instead of keeping stale text.
		titleView = null;
		seekBar = null;
		// Collapses the refresh action view and clears startProgressWhenReady, so a refresh
		// started before stop is not restarted by the next menu creation.
		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Set while the activity is being recreated for a configuration change.
	private boolean retainingInstance;

	/**
	 * The metadata fetch currently running for the info dialog, or null. showTrackInfo, the
	 * progress dialog's cancel handler and onDestroy all clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched. onSaveInstanceState parcels it, so the fetch is
	 * restarted after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and filled by onPrepareDialog.
	 */
	View trackInfoView;
	/**
	 * Texts for the info dialog's sections. fillTrackInfo writes them, onPrepareDialog shows a
	 * section only when its text is non-empty, and all six are saved with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The URI of the last live stream whose metadata fetch gave the empty result. isNewBadHtml
	 * compares against it to skip refetching that stream.
	 */
	volatile String lastBadHtml;
	/**
	 * Remembers that the refresh indicator was asked for while refreshItem was null;
	 * onCreateOptionsMenu starts it once the menu exists.
	 */
	private boolean startProgressWhenReady;

	private boolean isCachedFile(String uri) {
		// An empty or null URI, or an unbound cache service, counts as not cached. Otherwise the
		// answer is whether a file exists at the path the cache service gives for the URI.
		if (audioCacheService == null  ||  uri == null  ||  uri.length() == 0) return false;

		return new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds the "listening to" text for sharing. For example, title "Song", artist "A", year
	 * "1999" gives "Song (A, 1999)". A remote item has its URI appended after a space. With no
	 * title the URI alone is used, and with neither the result is empty, so the caller falls back
	 * to the app name.
	 */
	private String listeningText(AudioItem audioItem) {
		String title;

		if (audioItem == null) {
			title = "";
		}
		else {
			title = audioItem.title;
			if (title == null  ||  title.length() <= 0) {
				if (audioItem.uri == null  ||  audioItem.uri.length() <= 0) {
					title = "";
				}
				else {
					title = audioItem.uri;
				}
			}
			else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist  !=  null  &&  artist.length() > 0);
				boolean hasAlbum = (album != null  &&  album.length() > 0);
				boolean hasYear = (year != null  &&  year.length() > 0);
				// Separators go only between the parts that are present; for example, title "Song"
				// with album "B" and year "2001" but no artist gives "Song (B, 2001)".
				if (hasArtist  ||  hasAlbum  ||  hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Appending the URI happens only when there is a title, so a remote item without a
				// title yields its URI once rather than twice.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
		}

		// The result is wrapped in the listening_to format string. An empty title returns "" so
		// that callers substitute the app name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	// Request code when setting ringtone.
	private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
	/**
	 * The codes 1 to 3 serve both as storage permission request codes and as selectors of the
	 * ringtone type in setRingtoneWithPermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_SET_ALARM_PERMISSION = 3;

	/**
	 * Request code for startActivityForResult on the system write-settings screen; it is checked
	 * in onActivityResult.
	 */
	private static final int REQUEST_SEE_WRITE_SETTINGS_PERMISSION = 50;

	// Pending request code and track index while a permission request is in progress.
	private int pendingRequestCode = -1;

	/**
	 * Together with pendingRequestCode, -1 means no ringtone request is in progress.
	 */
	private int pendingTrackIndex = -1;

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// Set the sound right away if storage permission is already granted; otherwise ask for it.

		pendingRequestCode = requestCode;
		// Stored first, so the rationale dialog, the permission result and the immediate branch
		// below can all finish the request from the fields.
		pendingTrackIndex = trackIndex;

		// This is the second gate of the ringtone flow. The write-settings grant is checked by the
		// callers before this method runs.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Storage permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Provide an additional rationale to the user if the permission was not granted
				// and the user would benefit from additional context for the use of the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {

								case DialogInterface.BUTTON_POSITIVE: {
									// The pending code (1, 2 or 3) is passed through so that
									// onRequestPermissionsResult can pick the matching ringtone
									// type.
									ActivityCompat.requestPermissions(Audio239614.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									// Cancel, or any button other than OK, drops the pending
									// request so that a later permission or settings result cannot
									// act on it.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog with back or an outside touch also drops the
							// request, because no button callback fires then.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// Storage permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// WRITE_EXTERNAL_STORAGE permission is already available, set the sound.
			switch (requestCode) {

				// With the permission already held, the request code maps straight to a
				// RingtoneManager type; any other code does nothing.
				case REQUEST_SET_RINGTONE_PERMISSION :
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_PERMISSION:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request was handled synchronously, so the pending state is cleared here rather
			// than in a callback.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// The codes 1 to 3 match those passed to requestPermissions. A denial simply skips the
		// action, and the pending fields are cleared after the switch for every code.
		switch (requestCode) {

			// A request counts as granted only if the first result is PERMISSION_GRANTED. An empty
			// grantResults array, which the platform returns when the request is interrupted,
			// counts as a denial.
			case REQUEST_SET_RINGTONE_PERMISSION : {
				// Request for storage permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION : {
				// Request for storage permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_SET_ALARM_PERMISSION : {
				// Request for storage permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				// Codes this screen did not issue go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and with the
	 * player's state, off the main thread. The activity field must be set before execute, as the
	 * cache connection callback does. The task returns true when any entry was changed, which
	 * makes onPostExecute redraw the list.
	 */
	final class CacheStateTask extends AsyncTask {

		Audio239614 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// Returned as false when there is no playlist or no cache service, so nothing is
			// redrawn.
			boolean result = false;

			if (activity.playlist != null  &&  activity.audioCacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean queuingEnabled = CachePolicy.isQueuingEnabled();
				boolean isPlaylistPlaying = false;
				AudioItem currentAudioItem;
				if (activity.audioService != null) {
					// The player's current item matters only when the player holds this same
					// playlist. Otherwise every track here is treated as not current.
					isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isPlaylistPlaying) {
						currentAudioItem = activity.audioService.getCurrentItem();
					}
					else {
						// When another playlist is playing, AudioItem.empty() is compared against
						// instead, and the isPlaylistPlaying checks below keep any track from
						// being treated as current.
						currentAudioItem = AudioItem.empty();
					}

					int nitems = activity.playlist.size();
					for (int i = 0; i < nitems; i++) {
						// Checked for each item, so the cancel(true) issued in onStop ends the
						// loop after the current item.
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentAudio = audioItem.isSameTrack(currentAudioItem);
							if (activity.audioCacheService.hasItem(uri)) {
								// Item is in cache. Check for cached state and file validity.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A complete entry is reset to incomplete when its file is
								// missing. When caching is disabled, cacheFileValid stays false,
								// so every complete entry is reset.
								if (cacheItem.complete) {
									// Item is marked as cached, but check the file and correct if error.
									boolean cacheFileValid = false;
									if (cachingEnabled) {
										cacheFileValid = activity.isCachedFile(uri);
									}
									if (cacheFileValid) {
										// OK, no change in state.
									}
									else {
										activity.audioCacheService.setComplete(uri, false);
										result = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// Entries left QUEUED are handed back to the downloader when
								// queuing is enabled, but only for downloadable tracks that are
								// not live streams.
								if (queuingEnabled  &&  status == CacheItem.CacheState.QUEUED) {
									// Item is enqueued for download.
									if (audioItem.isDownloadable()  &&  !audioItem.stream.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
									// Set a non-playing status if this track isn't in the playlist being
									// played or it isn't the current track.
									if (!isPlaylistPlaying  ||  !isCurrentAudio) {
										// A track still marked PLAYING or STREAMING that is not
										// the player's current track, or not in the playing
										// playlist, is set to STOPPED.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, and PAUSED while paused. A stopped player
							// leaves the entry as it is.
							if (isPlaylistPlaying  &&  isCurrentAudio) {
								// This is the current track; set its status from the player.
								if (activity.audioService.isPlaying()) {
									// Because result is set even when the state did not change,
									// the list is redrawn whenever the current track is playing or
									// paused.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// No player service; only check the cached files.
					int nitems = activity.playlist.size();
					for (int i = 0; i < nitems; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								// Item is in cache. Check for cached state and file validity.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									// Item is marked as cached, but check the file and correct if error.
									boolean cacheFileValid = false;
									if (cachingEnabled) {
										cacheFileValid = activity.isCachedFile(uri);
									}
									if (cacheFileValid) {
										// OK, no change in state.
									}
									else {
										activity.audioCacheService.setComplete(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}

			// The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only if the task was not cancelled and at least one cache entry
			// changed.
			if (!isCancelled()  &&  ((Boolean)result).booleanValue()) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The last text passed to setTrackTitle. It is saved with the instance state and written back
	 * to the title view in onCreate.
	 */
	private String statusText;

	// Pending refresh
	private boolean pendingRefresh;

	/**
	 * Keeps the refresh menu item; it is true for expandable playlists and false otherwise, in
	 * which case onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;

	private PlayerType playbackMode = PlayerType.STREAM;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	// Action bar menu item and helpers.
	private MenuItem refreshItem;

	/**
	 * IDs for showDialog and removeDialog: one for the info dialog and one for the progress dialog
	 * shown while info is fetched.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The display rotation recorded in onCreate.
	 */
	int rotation = -1;

	// True if we have either tried to bind to the AudioService or we're waiting for callback.
	private boolean bindPending;

	// True if the service is bound.
	private boolean serviceBound;

	// True if the cache service is bound.
	private boolean cacheBound;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// The playlist we use to play audio. This could be the same object as the service's playlist.
	private Playlist playlist;

	private AudioCache cacheListener;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags decide both which context menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
	private boolean shareContextEnabled = true, shareActionEnabled = true;
	private boolean playlistExpandable;
	/**
	 * Both colors start with the same value until applyColors replaces them from the toolbar theme
	 * or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Reads the repeat mode from the shared "AudioActivity" preferences, with OFF as the default.
	 * The fallback to the local playlist, then the service, then OFF runs only when no mode was
	 * obtained.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);
		if (prefs !=  null) {
			String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Toast toast = null;

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000, passed to the playlist manager by loadPlaylist. onCreate
	 * passes 0 instead when track info is pending.
	 */
	private static final long Max_Playlist_Age = (long)1000 * 60 * 60 * 24; // 24 hours in millisecs

	/**
	 * One Toast is created on first use and then reused, so quick repeated messages replace its
	 * text instead of queuing new toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null  &&  message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private AudioService audioService;

	/**
	 * Created with the thread that constructs the activity, so runnables posted here run on the
	 * main thread.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Nothing is saved before the layout manager exists. The first fully visible row is stored, or
	 * 0 when none is fully visible (-1). commit writes synchronously.
	 */
	private void savePreferences() {

		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Handle player service connection callback.
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the player service; get its instance from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service instance, which is dereferenced here.
			// Both connections assume a ServiceBinder.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateControls();

			// Set proper playing or not, animated or not.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}

			// Playlist reconciliation: an empty service receives this screen's playlist. A service
			// holding a matching playlist has its object adopted here, so both share one instance
			// and the list shows the service's shuffle order.
			if (playlist != null  &&  audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
					// The player service doesn't have a playlist or the playlist is empty, so send
					// it ours.
					audioService.setPlaylist(playlist);
					audioService.index = 0;
					audioService.setQueueCurrentItem(false);
				}
				else if (playlist.matches(servicePlaylist)) {

					// After this assignment the local and service playlists are the same object,
					// so later index and mode changes affect both.
					playlist = servicePlaylist;

					audioService.index = 0;
					audioService.setQueueCurrentItem(false);

					// Update the recycler list to take up a possible shuffle from the player service.
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested refresh starts track 0 once the service is available, then the flag
				// is cleared so it runs only once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// The shuffle and repeat indicators are redrawn from the stored preferences, not from
			// the service's modes.
			updateIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. Code that checks audioService for null still sees the old
			// reference.
			serviceBound = false;
		}

	};

// Handle cache service connection callback.
private ServiceConnection cacheConnection = new ServiceConnection() {

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to the cache service; get its instance from the binder.
		ServiceBinder binder = (ServiceBinder)service;
		audioCacheService = (AudioCacheService) binder.serviceRef.get();
		cacheBound = true;

		// The cache service is pointed at this screen's own cache file before the reconciliation
		// task reads any entries.
		audioCacheService.switchCache("Audio239614_cache.dat");

		// Each connection starts a new reconciliation task; onStop cancels the one held in
		// cacheStateTask.
		cacheStateTask = new CacheStateTask();
		cacheStateTask.activity = Audio239614.this;
		cacheStateTask.execute();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		cacheBound = false;
		cacheListener = null;
	}
};

// Blinks the current time while playback is paused.
private BlinkController blinkController = new BlinkController(new Runnable() {

	@Override
	public final void run() {
		// Each run flips the time label's visibility. Since blinkOn starts false, the first run
		// hides the label and the second shows it.
		if (currentTimeView != null) {
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkOn = !blinkOn;
		}
	}
});

/**
 * Visibility the time label will get on the blink controller's next run.
 */
private boolean blinkOn = false;

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	// When sharing is enabled, the share item is forced onto the toolbar with its icon; otherwise
	// it is removed from the menu.
	if (shareActionEnabled) {
		MenuItem item = menu.findItem(R.id.share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else {
		menu.removeItem(R.id.share);
	}

	// The refresh item is kept only when a refresh action is needed. A refresh asked for before
	// the menu existed starts now, because refreshItem is set just before.
	if (needRefreshAction) {
		refreshItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			startRefreshing();
		}
	}
	else {
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}

	// Uses the base class's overload that takes the inflater; the menu has already been inflated
	// above.
	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {

	MenuItem item = menu.findItem(R.id.shuffle_mode);
	if (item != null) {
		SubMenu submenu = item.getSubMenu();
		if (submenu != null) {
			int id;
			Playlist.ShuffleMode mode = loadShuffleMode();
			// Any mode other than SEQUENTIAL checks the "on" entry.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				id = R.id.shuffle_mode_off;
			}
			else {
				id = R.id.shuffle_mode_on;
			}

			MenuItem checkItem = submenu.findItem(id);
			if (checkItem != null) {
				checkItem.setChecked(true);
			}
		}
	}

	item = menu.findItem(R.id.repeat_mode);
	if (item != null) {
		SubMenu submenu = item.getSubMenu();
		if (submenu != null) {
			int id;
			Playlist.RepeatMode mode = loadRepeatMode();
			// Maps the stored repeat mode to its radio entry; an unexpected value checks "off".
			switch (mode) {
				case OFF: {
					id = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					id = R.id.repeat_mode_all;
					break;
				}
				default: {
					id = R.id.repeat_mode_off;
				}
			}

			MenuItem checkItem = submenu.findItem(id);
			if (checkItem != null) {
				checkItem.setChecked(true);
			}
		}
	}

	return super.onPrepareOptionsMenu(menu);
}

@Override
protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
	// A swatch of -1 means none was found, so the controls bar keeps its background; the text
	// color is still applied.
	if (swatch != -1) {
		toolbarColor = swatch;
		LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
		if (layout != null) {
			layout.setBackgroundColor(toolbarColor);
		}
	}
	applyColors(titleTextColor);
}

/**
 * A color of -1 takes the primary color of the toolbar theme. If that theme attribute does not
 * resolve, the active color is left unchanged.
 */
private void applyColors(int color) {
	// -1 means use the text color of the toolbar theme.
	if (color == -1) {
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
		}
	}
	else {
		activeColor = color;
	}

	// The shuffle and repeat indicators use a dimmed color while their mode is off.
	inactiveColor = activeColor;
	// When no toolbar theme resolves (id 0), the shuffle and repeat indicators keep the active
	// color.
	int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
	}

	ImageView icon = (ImageView)findViewById(R.id.play);
	if (icon != null) {
		// SRC_IN tints only the icon's opaque pixels, so each icon keeps its shape and takes the
		// new color.
		icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	icon = (ImageView)findViewById(R.id.pause);
	if (icon != null) {
		icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}

	// Set the title and current time text color.
	TextView textView = (TextView)findViewById(R.id.track_title);
	if (textView != null) {
		textView.setTextColor(activeColor);
	}
	textView = (TextView)findViewById(R.id.time_current);
	if (textView != null) {
		textView.setTextColor(activeColor);
	}

	icon = (ImageView)findViewById(R.id.prev);
	if (icon != null) {
		icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	icon = (ImageView)findViewById(R.id.next);
	if (icon != null) {
		icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}

	icon = (ImageView)findViewById(R.id.indicator_shuffle);
	if (icon != null) {
		icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	icon = (ImageView)findViewById(R.id.indicator_repeat);
	if (icon != null) {
		icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	// Set the ending time.
	textView = (TextView)findViewById(R.id.time_total);
	if (textView != null) {
		textView.setTextColor(activeColor);
	}
}

/**
 * The item id is the track index (menu.add(group, trackIndex, ...)), and the group id selects the
 * action. An id of -1 goes straight to the base class.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	boolean result;

	int trackIndex = item.getItemId();
	if (trackIndex != -1) {
		// Group ids are the ones added in onCreateTrackMenu and by the list rows.
		switch (item.getGroupId()) {
			// Ringtone, notification sound and alarm share one flow: with write-settings access
			// the storage step starts; otherwise the settings screen is requested and
			// onActivityResult resumes the flow.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_RINGTONE_PERMISSION, trackIndex);
					}
					else {
						requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION, trackIndex);
					}
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, trackIndex);
					}
					else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, trackIndex);
					}
				}

				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_ALARM_PERMISSION, trackIndex);
					}
					else {
						requestWriteSettings(REQUEST_SET_ALARM_PERMISSION, trackIndex);
					}
				}
				break;
			}

			case 4: {
				if (shareContextEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String title = listeningText(audioItem);
							// An item with no title and no URI gives "", so the share text falls
							// back to "listening to <app name>".
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			break;
		}

		// Groups 14 and 15 both play the chosen track.
		case 14: {
			playTrack(trackIndex);
			eventName();
			getActivityTitleForAnalytics();
			break;
		}

		case 15: {
			playTrack(trackIndex);
			eventName();
			getActivityTitleForAnalytics();
			break;
		}

		// Pausing is sent only when this track is the current one in the playlist the player
		// holds; otherwise the entry does nothing.
		case 16: {
			if (audioService != null  &&  playlist != null) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				boolean isTrackPlaying = isPlaying  &&  playlist.isCurrent(trackIndex);
				if (isTrackPlaying) {
					audioService.index = 0;
					audioService.setQueueCurrentItem(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;
		}

		case 17: {
			if (audioService != null  &&  playlist != null) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				boolean isTrackPlaying = isPlaying  &&  playlist.isCurrent(trackIndex);
				if (isTrackPlaying) {
					audioService.index = 0;
					audioService.setQueueCurrentItem(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;
		}

		// Restarting sets cached progress to 0. If the track is the one playing, the player also
		// seeks to 0. Without a cache service and with another track playing, nothing changes and
		// the list is not redrawn.
		case 18: {
			if (audioService != null  &&  playlist != null) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				boolean isTrackPlaying = isPlaying  &&  playlist.isCurrent(trackIndex);
				boolean changed = false;
				if (isTrackPlaying) {
					audioService.index = 0;
					audioService.setQueueCurrentItem(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// The item is remembered and the progress dialog is shown; onPrepareDialog then starts the
		// fetch for trackInfoItem.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.stream.isLive();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Download and play: a bound cache service is asked directly; otherwise the cache service
		// is started with AUTOPLAY true. AudioCacheServiceReceiver plays the track when a cache
		// broadcast carries that extra.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Live streams and tracks that cannot be downloaded are ignored.
					if (audioItem.isDownloadable()  &&  !audioItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent getTrackIntent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							getTrackIntent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", audioItem.uri);
							getTrackIntent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", true);
							startService(getTrackIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;

		// Download only: the same paths as group 11, with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable()  &&  !audioItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;

		// Cancelling goes only through a bound cache service. With none bound, the entry does
		// nothing.
		case 13:
			if (playlist != null  &&  audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Deletes through the bound service, or starts the service with a DELETE intent carrying
		// the track URI.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev677982.app721848.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		// Unknown groups return the base class's result directly and skip the result = true below.
		default: {
			return super.onContextItemSelected(item);
		}
	}
	// Every group handled above consumes the event, whether or not it acted.
	result = true;
}
	else {
		result = super.onContextItemSelected(item);
	}

	return result;
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The title is set before the controls are inflated and the state is restored.
	setToolbarTitle(R.string.Audio239614_activity_title);

	// Inflate the music controls.

	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	// The controls layout replaces the ViewStub. With NO_ID as the inflated id, the inflated root
	// keeps the id from its own layout.
	if (stub != null) {
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		View inflated = stub.inflate();
		if (inflated == null) {
			// If inflation produced no view, the stub is hidden.
			stub.setVisibility(View.GONE);
		}
	}

	// The play and pause buttons are cached in fields because updatePlayPause toggles them often;
	// the other buttons are only given this activity as their listener.
	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
		playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
	}
	ImageButton button;
	button = (ImageButton)findViewById(R.id.prev);
	if (button != null) {
		button.setOnClickListener(this);
	}
	button = (ImageButton)findViewById(R.id.next);
	if (button != null) {
		button.setOnClickListener(this);
	}
	button = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (button != null) {
		button.setOnClickListener(this);
	}
	button = (ImageButton)findViewById(R.id.indicator_repeat);
	if (button != null) {
		button.setOnClickListener(this);
	}

	recycler = (RecyclerView)findViewById(R.id.recycler);
	// Row changes do not resize the recycler, so a layout pass is not needed for each change of
	// its contents.
	recycler.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recycler.setLayoutManager(layoutManager);

	if (appNameId == -1) {
		appNameId = AppResources.getAppNameId(this);
	}

	// True when the saved state had a track-info fetch running; it forces a maximum playlist age
	// of 0 below.
	boolean pendingInfo = false;
	if (savedInstanceState != null) {
		// Restores the info dialog texts, its scroll offset, the title and the refresh flags saved
		// by onSaveInstanceState.
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		if (trackInfoItem != null) {
			pendingInfo = true;
		}
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	// Cleared on every create. When true, the next service connection or refreshList starts track
	// 0.
	pendingRefresh = false;
	// Start a playlist manager task to load a saved playlist, or build the playlist from the app's resources.
	if (Audio239614_PlaylistManager.isLoading(this)) {
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239614_track_types, R.array.Audio239614_track_files);
			needRefreshAction = playlistExpandable;
		}

		// During an expansion the indicator is started here, and PLAYLIST_EXPANDED or
		// ERROR_EXPANDING in PlaylistManagerReceiver stops it.
		if (Audio239614_PlaylistManager.isExpanding(this)) {
			// Start the indicator and let the task's broadcast message stop it.
			startRefreshing();
		}
	}
	else {
		// An expandable playlist is loaded from its saved file through the playlist manager. The
		// result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio239614_track_types, R.array.Audio239614_track_files);
		if (playlistExpandable) {
			needRefreshAction = true;
			long maxPlaylistAge = Max_Playlist_Age;
			if (showingTrackInfo  ||  pendingInfo) {
				maxPlaylistAge = 0;
			}
			loadPlaylist(maxPlaylistAge);
		}
		else {
			// A non-expandable playlist is built synchronously from the four resource arrays,
			// under the same key that expandPlaylist uses.
			Playlist.Builder builder = new Playlist.Builder(this);
			builder.key = "Audio239614/playlist_721848_677982_239614";
			Playlist.Builder resourceBuilder = builder.fromResources(this,
					R.array.Audio239614_track_files,
					R.array.Audio239614_track_titles,
					R.array.Audio239614_track_descriptions,
					R.array.Audio239614_track_types);
			// The stored shuffle and repeat modes are applied before build, so the new playlist
			// starts in the user's modes.
			resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			resourceBuilder.shuffleMode = loadShuffleMode();
			resourceBuilder.repeatMode = loadRepeatMode();
			resourceBuilder.className = getClass().getName();
			// refreshList creates the adapter with this playlist on the first call.
			playlist = resourceBuilder.build();
			refreshList();
		}
	}

	// Set volume controls to music.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	if (display != null) rotation = display.getRotation();

	// Theme colors are applied now; onToolbarSwatchReady replaces them when a swatch arrives.
	applyColors(-1);
}

@Override
protected void onDestroy() {
	super.onDestroy();

	// Cancels any metadata fetch still running for the info dialog.
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}

	trackInfoItem = null;

	// Dropping the service reference here means later callbacks take their null branches.
	audioService = null;
}

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	// These are managed dialogs: they are created once per id until removeDialog, and
	// onPrepareDialog runs before every show.
	switch (id) {

		case DIALOG_TRACK_INFO: {

			// Stored in a field because onPrepareDialog and updateTrackInfoViews write into this
			// view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so onSaveInstanceState
							// stops saving the dialog's scroll offset and the dialog is not
							// refilled.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			// An indeterminate progress dialog shown while track info is fetched; onPrepareDialog
			// starts the fetch.
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						// Removing the dialog rather than dismissing it makes the next showDialog
						// build a new one and run onPrepareDialog again.
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
	}
	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	// Runs before each show, so the sections reflect the texts stored at that moment.
	switch (id) {

		case DIALOG_TRACK_INFO: {
			// Nothing is filled unless the dialog was opened by showTrackInfo, which sets
			// showingTrackInfo, and the view exists.
			if (showingTrackInfo  &&  trackInfoView != null) {

				TextView text;
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its text is
				// non-empty. fillTrackInfo stores empty artist, album and year, so those three
				// sections are hidden after a fetch.
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable, so it runs after the
						// pending layout of the new text rather than before it.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		// Picks the fetch by kind of track: live streams use MetadataFetchTask on the URI, assets
		// use AssetInfoTask on an opened file descriptor, and other files use FileMetadataTask on
		// the URI. Each task reports through showTrackInfo.
		case DIALOG_GETTING_TRACK_INFO: {
			if (trackInfoItem != null) {
				final AudioItem audioItem = trackInfoItem;
				if (audioItem.stream.isLive()) {
					// A stream that returned empty metadata last time is not fetched again; the
					// dialog opens at once with empty info.
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						FetchCompleted<TrackInfo2> completed = new FetchCompleted<TrackInfo2>() {
							@Override
							public void onFetchCompleted(TrackInfo2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(completed);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else {
						// Load the dialog with item and zero metadata.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					FetchCompleted<TrackInfo2> completed = new FetchCompleted<TrackInfo2>() {

						@Override
						public void onFetchCompleted(TrackInfo2 trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(completed);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "music" and URI "a.mp3", the asset path becomes
							// "music/a.mp3". A null or empty folder leaves the URI as it is.
							if (folder != null  &&  !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
trackInfoTask = null;
trackInfoItem = null;
if (handler != null) {
handler.post(new Runnable() {

	@Override
public void run() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		showTrackInfo(audioItem, TrackInfo2.empty());
	}
});
}
}
}
else {
	FileMetadataTask task = new FileMetadataTask(completed);
	trackInfoTask = task;
	task.execute(audioItem.uri);
}
}
}
else if (handler != null) {
	// No item to get info for; just remove the progress dialog.
	handler.post(new Runnable() {

		@Override
	public void run() {
			// With no item to fetch for, the progress dialog is removed in a posted runnable,
			// after onPrepareDialog has returned.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	});
}

break;
}

}
}

/**
 * Clears the fetch state at once, then on the main thread removes the progress dialog, fills the
 * texts, resets the scroll and shows the info dialog.
 */
private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
	// Dialog must be fully dismissed before re-used.

	trackInfoTask = null;
	trackInfoItem = null;
	if (handler != null) {
		handler.post(new Runnable() {

			@Override
public void run() {
				// The progress dialog is removed before the info dialog is shown, so both dialogs
				// are not visible at once.
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				fillTrackInfo(audioItem, trackInfo);

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				// The comparison with TrackInfo2.empty() is by reference. A live stream that
				// produced that result is recorded, so it is not fetched again.
				if (trackInfo == TrackInfo2.empty()  &&  audioItem.stream.isLive()  &&  isNewBadHtml(audioItem.uri)) lastBadHtml = audioItem.uri;
			}
		});
	}
}

private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
	// Null or empty info gives the plain title and an empty Shoutcast text, which hides that
	// section.
	if (trackInfo != null  &&  trackInfo != TrackInfo2.empty()) {

		String newLine = System.getProperty("line.separator");

		// A stream title is put below the track title after a blank line; for example "Radio" and
		// "Song" give "Radio", an empty line, then "Song".
		if (trackInfo.getStreamTitle().length() > 0) {
			trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getStreamTitle();
		}
		else {
			trackInfoTitle = audioItem.title;
		}

		String shoutcastText;

		// Any non-zero online value reads as online.
		if (trackInfo.online != 0) {
			shoutcastText = getString(R.string.metadata_status_online);
		}
		else {
			shoutcastText = getString(R.string.metadata_status_offline);
		}

		// Four lines follow the status: current and unique listeners, then peak listeners, maximum
		// listeners and bitrate, each from a format string.
		shoutcastText += newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
				+ newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
				+ newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
				+ newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);

		trackInfoShoutcast = shoutcastText;
	}
	else {
		trackInfoTitle = audioItem.title;
		trackInfoShoutcast = "";
	}

	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	// The description comes from the playlist item whatever the fetch returned.
	trackInfoDescription = audioItem.description;
}

// Return true if the URI differs from the last one that failed.
private boolean isNewBadHtml(String uri) {
	// A null URI is never new, so a live stream without a URI opens with empty info and is not
	// fetched.
	return uri != null  &&  !uri.equals(lastBadHtml);
}

private boolean isPlayingCurrent() {
	// True whenever the service holds a playlist matching this one, whether it is playing, paused
	// or stopped.
	return audioService != null  &&  playlist != null
			&&  playlist.matches(audioService.getPlaylist());
}

private boolean canWriteSettings() {
	// From API 23 (M), changing system sounds needs the user-granted write-settings access,
	// checked with Settings.System.canWrite.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	}
	else {
		// Can always write settings on API < 23.
		return true;
	}
}

private boolean hasTelephony() {
	boolean installed = true;

	// Without a TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE, as on a
	// Wi-Fi-only tablet, means none.
	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	if (tm != null) {
		installed = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	return installed;
}

private void loadPlaylist(long maxAgeMillisecs) {
	// Start a playlist manager task to load the playlist.
	Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.LOAD", null,
			this, Audio239614_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239614_playlist.json");
	// The loaded playlist is not returned here; it arrives later through PlaylistManagerReceiver.
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	startService(intent);
}

private void startBlink() {
	if (blinkController != null) {
		if (currentTimeView != null) {
			// Blinking starts only when the time label exists. The label is made visible first, so
			// the cycle starts from a shown state.
			blinkController.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}

private void stopBlink() {
	if (blinkController != null) {
		blinkController.stop();
	}
}

/*
 * Update the seek bar, times and play/pause buttons from the current player state.
 */
private void updateControls() {

	// Looked up on each call because onStop nulls the field. The bar is enabled only when the
	// bound service holds this playlist.
	seekBar = (SeekBar)findViewById(R.id.seekbar);
	if (seekBar != null) {
		if (audioService != null  &&  isPlayingCurrent()) {
			seekBar.setEnabled(true);

			// Before the player is prepared, only the progress is reset; duration, times and title
			// are left as they are.
			if (audioService.isPrepared()) {

				// Set the seek bar up.
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The title is taken from the service only when titleView was cleared, which
				// happens in onStop and playTrack.
				if (titleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}

				// A position of -1 means none is available, so the bar and label show zero.
				int time = audioService.getPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set the total time.
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// While playing, progressUpdater is scheduled one second later and then
					// reschedules itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {

				seekBar.setProgress(0);
			}

			// The listener is set on each call. A drag seeks the player only if it still holds
			// this playlist, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser  &&  audioService != null) {

						if (isPlayingCurrent()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Both buttons are redrawn from the player's state.
			updatePlayPause(audioService.isPlaying());

		}
		else {
			seekBar.setEnabled(false);
		}
	}
}

private Runnable progressUpdater = new Runnable() {

	@Override
	public void run() {
		if (audioService != null) {

			if (seekBar != null) {
				// Stops rescheduling once the player is not playing, or once onStop has nulled
				// seekBar.
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					// SeekBar clamps a progress of -1 to its minimum, and the label shows 0:00.
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
};

private void updatePlayPause(boolean isPlaying) {

	// The pause button is shown only when the player is playing this screen's playlist; in every
	// other case the play button is shown.
	boolean on = isPlaying  &&  isPlayingCurrent();

	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
		if (on) {
			playButton.setVisibility(View.GONE);
		}
		else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (on) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}

/**
 * An index out of range gives the "could not get item"
 * toast. Live streams cannot be used as a sound, and a ringtone needs telephony.
 */
private void setRingtone(int trackIndex, final int type) {

	// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
	// telephony for a ringtone. Only then is the ringtone service started with the item, the
	// folder and the type.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		if (playlist != null) {
			AudioItem audioItem = null;

			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}

			if (audioItem != null) {
				if (audioItem.stream.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, typeName(type)),
							Toast.LENGTH_LONG)
							.show();
				}
				else {
					// Only the ringtone type needs telephony; notification and alarm sounds can be
					// set without it.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else {
				// An index out of range leaves audioItem null and lands here.
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
				Toast.LENGTH_LONG)
				.show();
	}
}

/**
 * Maps a RingtoneManager type to its display name. Every caller in this file passes TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM; any other value throws.
 */
private String typeName(int type) {
	String name;
	switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			name = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			name = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			name = getString(R.string.notification_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	return name;
}

private void showConfirmDialog(String message, DialogInterface.OnClickListener onActionListener,
							   DialogInterface.OnCancelListener onCancelListener) {
	// OK and Cancel share one click listener, which tells them apart by which. The cancel listener
	// covers back and outside touches.
	android.support.v7.app.AlertDialog dialog =
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, onActionListener)
					.setNegativeButton(android.R.string.cancel, onActionListener)
					.setOnCancelListener(onCancelListener)
					.create();
	dialog.show();
}

private void requestWriteSettings(int requestCode, int trackIndex) {
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	// The request is saved first because the answer arrives in onActivityResult, after the
	// settings screen closes.
	showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Request a change in system settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// A package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.mivorio.dev677982.app721848"));
							// Request code 50 routes the return to onActivityResult, which checks
							// canWriteSettings again.
							startActivityForResult(intent,
									REQUEST_SEE_WRITE_SETTINGS_PERMISSION);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
}

private void playTrack(int trackIndex) {
	// Update the playlist's current index and start the audio service on the track.

	if (playlist != null) {
		// The local index is set even without a bound service, so the list highlight moves.
		playlist.setCurrentIndex(trackIndex);
	}

	PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
	AudioItem audioItem = null;
	if (adapter != null) {
		// The item is read through the adapter at the same index.
		audioItem = (AudioItem)adapter.getItem(trackIndex);
	}

	// Without a bound service nothing is sent; the track plays only after a later play.
	if (audioItem != null  &&  audioService != null) {
		// Set the service's playlist to ours and start it on the selected track.
		audioService.setPlaylist(playlist);
		audioService.index = 0;
		audioService.setQueueCurrentItem(false);

		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Clearing the cached title view makes updateControls load the new track's title.
		titleView = null;
		if (!serviceBound) {
			bindPending = true;
			// Binds using the play intent itself; playerConnection then updates the controls.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateControls();
		}
	}
}

private void setCurrentTime(String time) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(time);
	}
}

private void setTrackTitle(String title) {
	// Stored even when no view is found, so the text is saved and restored with the instance
	// state.
	statusText = title;

	if (titleView == null) {
		titleView = (TextView)findViewById(R.id.track_title);
	}
	if (titleView != null) {
		titleView.setText(title);
	}
}

private void setTotalTime(String durationText) {
	if (totalTimeView == null) {
		totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(durationText);
	}
}

@Override
public void onClick(View view) {
	if (view != null) {
		int id = view.getId();
		// Play sends the playlist's current index, or 0 when there is no playlist, after handing
		// the playlist to the service.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.index = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next control the player when it holds this playlist. Otherwise they
			// only move the local current index and redraw the list.
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// We're not playing, but we can go backward in the view list.
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getSkipAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// We're not playing, but we can go forward in the view list.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
			// playlist's own mode.
			Playlist.ShuffleMode mode = loadShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode) {
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}
}

private AudioCacheService audioCacheService;
/**
 * The running cache reconciliation task; onStop cancels it and sets this to null.
 */
private Audio239614.CacheStateTask cacheStateTask;

private void savePlaylist() {
	Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.SAVE", null,
			this, Audio239614_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239614_playlist.json");
	// The playlist is handed to the manager through its static holder before the SAVE request
	// starts, so the service finds it already set.
	Audio239614_PlaylistManager.setLoadedPlaylist(playlist);
	startService(intent);
}

private void refreshList() {

	if (recycler != null) {
		// The adapter is created once; later calls only swap the playlist into it.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio239614));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the row stored under listIndex by savePreferences, or to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (pendingRefresh  &&  playlist != null  &&  audioService != null) {
			boolean isSameList = playlist.matches(audioService.getPlaylist());

			// A requested refresh starts track 0 if the player is stopped, or paused on a
			// different playlist; a playing player is left alone.
			if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSameList)) {
				playTrack(0);
			}

			pendingRefresh = false;
		}
	}
}

private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;

		// Shuffling only when switching to SHUFFLE; turning shuffle off keeps the current order.
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}

	Playlist servicePlaylist = null;
	if (audioService != null) {
		servicePlaylist = audioService.getPlaylist();
	}

	// The service's playlist gets the same mode and is reshuffled only when its order differs from
	// the local one.
	if (servicePlaylist != null) {

		servicePlaylist.shuffleMode = shuffleMode;

		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			boolean resetOrder = true;
			if (playlist != null) {
				// Keep the service's order if it already matches the list order.
				resetOrder = !servicePlaylist.hasSameOrder(playlist);
			}
			if (resetOrder) {
				servicePlaylist.shuffle();
			}
		}
	}

	// The icon is redrawn before the preference is written.
	updateShuffleIcon(shuffleMode);

	// Save the values in preferences.
	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);
	// The mode is saved under PLAYLIST_MODE, the key that loadShuffleMode reads; commit writes
	// synchronously.
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}
	}

	// Menu selections pass null, so only the toolbar indicator shows a toast.
	if (message != null  &&  message.length() > 0) {
		showToast(message);
	}
}

private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	// Applied to the service and to the local playlist, then stored under REPEAT_MODE for
	// loadRepeatMode.
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}

	updateRepeatIcon(repeatMode);

	// Save the values in preferences.
	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}

	if (message != null  &&  message.length() > 0) {
		showToast(message);
	}
}

/**
 * Both indicators are drawn from the stored preferences, not from the service's modes.
 */
private void updateIcons() {
	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	updateShuffleIcon(shuffleMode);
	Playlist.RepeatMode repeatMode = loadRepeatMode();
	updateRepeatIcon(repeatMode);
}

private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
	ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (button != null) {
		switch (shuffleMode) {
			// SHUFFLE only tints the icon in the active color and keeps its current drawable; the
			// other modes reset the drawable and use the dimmed color.
			case SHUFFLE : {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL: {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default : {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
}

private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
	// Set the icon and its color from the repeat mode.

	ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
	if (button != null) {
		switch (repeatMode) {
			// The icon uses the active color while repeat is on and the dimmed color while it's off.
			case ONE_TRACK: {
				// ONE_TRACK uses the repeat-one icon, and ALL_TRACKS and OFF use the plain repeat
				// icon. Only OFF and unknown modes take the dimmed color.
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case OFF : {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default : {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
}

@Override
public void onItemSelected(int trackIndex) {
	// A negative index, such as -1 for no position, is ignored.
	if (trackIndex >= 0) {

		playTrack(trackIndex);

		eventName();
		getActivityTitleForAnalytics();
	}
}

@Override
public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
	if (playlist != null) {
		// Group ids 6 and 1 to 4 match the cases in onContextItemSelected, and each entry's item
		// id is the track index. Invalid indexes get no entries.
		boolean isValidIndex = playlist.isValidIndex(trackIndex);
		if (isValidIndex) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when the device has telephony, matching the check
			// in setRingtone.
			if (ringtoneEnabled) {
				// Verify telephony
				if (hasTelephony()) {
					menu.add(1, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
}

private void expandPlaylist() {
	// Ask the playlist manager to expand the playlist from the app's track resources.

	Intent intent = new Intent("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio239614_PlaylistManager.class);

	// The manager is seeded with an empty playlist that carries only the key, source, modes and
	// class name; the manager fills it from the resource arrays.
	Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio239614/playlist_721848_677982_239614";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio239614_PlaylistManager.setLoadedPlaylist(builder.build());

	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239614_track_files);
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239614_track_titles);
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239614_track_descriptions);
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239614_track_types);
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.FILENAME", "Audio239614_playlist.json");
	// SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file that
	// loadPlaylist reads.
	intent.putExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);

	// PLAYLIST_EXPANDED or ERROR_EXPANDING stops this indicator in PlaylistManagerReceiver.
	startRefreshing();
}

private void startRefreshing() {
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		startProgressWhenReady = false;
	} else {
		// Without a menu item yet, only the request is recorded; onCreateOptionsMenu starts the
		// indicator.
		startProgressWhenReady = true;
	}
}

private void stopRefreshing() {
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	}
	startProgressWhenReady = false;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;

	switch (item.getItemId()) {

		case R.id.refresh: {
			result = true;

			savePreferences();

			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			break;
		}

		case R.id.goto_current_track: {
			result = true;

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;
		}

		// The shuffle entries return false, so the base class also receives them; the repeat
		// entries are consumed only when a playlist exists.
		case R.id.shuffle_mode_on: {
			result = false;

			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

			break;
		}

		case R.id.shuffle_mode_off: {
			result = false;

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}

			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}

			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}

			break;
		}

		// Stop is consumed even when no service is bound.
		case R.id.stop: {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(intent);
			}

			result = true;
			break;
		}

		case R.id.share: {
			String title = "";

			// With a prepared player, the share text uses its title unless it is the "no track"
			// text. A remote item's URI is appended, so a remote track without a title shares its
			// bare URI without the listening_to wrapper.
			if (audioService != null  &&  audioService.isPrepared()) {
				// Player service is running. It's got the currently-playing track.
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null  &&  trackTitle.length() > 0  &&  !trackTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null  &&  audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
			else if (playlist != null) {
				// Without a prepared player, the playlist's current item is described by
				// listeningText; an index of -1 leaves the text empty.
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					title = listeningText(audioItem);
				}
			}

			// An empty text falls back to "listening to <app name>".
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);

			result = true;
			break;
		}
	}

	if (!result) {
		result = super.onOptionsItemSelected(item);
	}

	return result;
}

public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every player broadcast is ignored unless the bound service holds this screen's playlist.
		if (isPlayingCurrent()) {

			if ("com.mivorio.dev677982.app721848.broadcast.STATE_CHANGED".equals(action)) {

				// The player engine state has changed.
				String stateName = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.STATE");
				intent.getIntExtra("com.mivorio.dev677982.app721848.extra.PLAYER_TYPE", 0);

				// The state name must match an AudioService.PlaybackState constant; valueOf throws
				// for any other name.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
				switch (audioState) {

					// Preparing shows the pause button, starts blinking and resets the progress to
					// zero before the track has a duration.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPause(true);
						startBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					case Playing:
						updateControls();
						updatePlayPause(true);
						startBlink();
						break;

					case Paused:
						updatePlayPause(false);
						stopBlink();
						break;

					// Stopped clears the title unless it already shows the "no track" text.
					case Stopped:
						resetProgress();
						updatePlayPause(false);
						startBlink();
						if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Refresh the list to update the track states.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev677982.app721848.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek position.

				if (seekBar != null) {
					// The seek position arrives in the broadcast, so the bar follows seeks the
					// service makes on its own.
					int progress = intent.getIntExtra("com.mivorio.dev677982.app721848.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev677982.app721848.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text has changed. Update the display.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. When the player is stopped and a title
				// is showing, the title is blanked instead of showing the new text.
				if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&&  statusText != null
							&&  !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev677982.app721848.broadcast.ERROR".equals(action)) {
				// A player error message replaces the track title.
				String error = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
}

private void resetProgress() {
	if (seekBar == null) {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	}
	if (seekBar != null) {
		seekBar.setProgress(0);
	}
	setCurrentTime("0:00");
}

public class SetRingtoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev677982.app721848.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// "Download and play": the downloaded track is played as a tap on its row plays it.
		if (playlist != null  &&  intent.getBooleanExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false)) {
			// The track is found by URI in the current playlist; a URI that is absent (-1) plays
			// nothing.
			int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI"));
			if (trackIndex >= 0) {
				playTrack(trackIndex);
			}
		}
	}
}

public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// PLAYLIST_LOADED adopts the loaded playlist, applies the stored modes, syncs it with the
		// player, redraws, saves it back and refreshes the controls.
		if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the playlist field is replaced, so the comparison uses the playlist
			// the player had before the load.
			boolean isSameList = false;
			if (audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isSameList = (servicePlaylist == null  ||  servicePlaylist.matches(playlist));
			}
			// The stored modes override those in the loaded file, so the user's choices survive a
			// reload.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			Playlist loadedPlaylist = Audio239614_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Finds the player's current track in the new playlist and hands the playlist to
				// the service before the list is redrawn.
				syncPlaylist(playlist);
				refreshList();
				updateIcons();

				savePlaylist();
				// True only with a bound service, so the service reference is not null here.
				if (isSameList) {
					audioService.setPlaylist(playlist);
					audioService.index = 0;
				}
				updateControls();

				if (audioService != null) {
					if (isPlayingCurrent()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							stopBlink();
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so one is built from the resource arrays instead.
			expandPlaylist();
		}
		else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			// Same as the loaded case, except that there is no save here; the expansion request
			// already asks the manager to save.
			boolean isSameList = false;
			if (audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isSameList = (servicePlaylist == null  ||  servicePlaylist.matches(playlist));
			}
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			Playlist loadedPlaylist = Audio239614_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylist(playlist);
				refreshList();
				updateIcons();

				if (isSameList) {
					audioService.setPlaylist(playlist);
					audioService.index = 0;
				}
			}

			// The indicator stops whether or not a playlist was returned.
			stopRefreshing();
		}
		else if ("com.mivorio.dev677982.app721848.Audio239614.PlaylistManager.broadcast.ERROR".equals(action)) {
			PlaylistStatus status;
			String statusString = intent.getStringExtra("com.mivorio.dev677982.app721848.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// Only ERROR_EXPANDING acts, by stopping the indicator. A status name that is not
				// a PlaylistStatus constant makes valueOf throw.
				status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshing();
						break;
					}
				}
			}
		}
	}
}

private void syncPlaylist(Playlist localPlaylist) {
	// Keeps the player's current track when the playlist object changes, then hands the local
	// playlist to the service.
	if (audioService != null  &&  localPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.isSame(playlist)) {
				// A service playlist that does not match is left alone: the method returns before
				// handing over the local one.
				if (!servicePlaylist.matches(localPlaylist)) {
					return;
				}

				// Find the service's current track in the new playlist.
				int positionIndex = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if its item is the player's current item.
				// For example, if the index is 3 but that slot holds another item, the item is
				// searched by identity, then by URI.
				if (positionIndex == -1
						||  !AudioItem.areSame(servicePlaylist.getItem(positionIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						positionIndex = localPlaylist.indexOf(currentItem);
						if (positionIndex == -1) {
							positionIndex = localPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						positionIndex = -1;
					}
				}

				// An index of -1 (not found) leaves the local current index unchanged.
				if (localPlaylist.isValidIndex(positionIndex)) {
					localPlaylist.setCurrentIndex(positionIndex);
				}
			}

			// The player's playback state is copied so the list rows show the right state for the
			// current track.
			localPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(localPlaylist);
		audioService.index = 0;
	}
}


// The older track-info callbacks (Audio239614$16 to $19, Audio239796$16 to $19) reach the screen's
// own track-info steps through these.

// Show info for a fetched stream.
static void showTrackInfo(Audio239614 owner, AudioItem audioItem, TrackInfo2 trackInfo) {
	// Delegates to the instance method, so callers get the same state clearing and posted dialog
	// swap.
	owner.showTrackInfo(audioItem, trackInfo);
}

// Reset the track-info state: no fetch in flight.
static void resetTrackInfo(Audio239614 owner) {
	// Cancels any running fetch and clears both fields; no dialog is removed here.
	if (owner.trackInfoTask != null) {
		owner.trackInfoTask.cancel(true);
	}
	owner.trackInfoTask = null;
	owner.trackInfoItem = null;
}

// Push the track-info texts to a dialog layout that already exists; onPrepareDialog shows or
// hides the sections when the dialog is shown.
static void updateTrackInfoViews(Audio239614 owner) {
	if (owner.trackInfoView != null) {
		// The six ids and texts pair by position, so both arrays must keep the same order. A null
		// text sets the view to empty.
		int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
		String[] texts = { owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription };
		for (int i = 0; i < ids.length; i++) {
			TextView text = (TextView)owner.trackInfoView.findViewById(ids[i]);
			if (text != null) {
				text.setText(texts[i]);
			}
		}
	}
}

// Prepare the dialog layout: a newly shown info dialog starts scrolled to the top.
static void prepareTrackInfoDialog(Audio239614 owner) {
	// The next onPrepareDialog posts scrollTo(0, 0), so the dialog opens at the top.
	owner.trackInfoScrollY = 0;
}

}
