/*
 * Keeps an in-memory audio cache map, serves it to bound clients through a binder and to other
 * components through start-command actions, and keeps it in step with the separate downloader,
 * saver and loader services by listening for their broadcasts. A download puts the item in QUEUED
 * state, gives it a generated path and starts FileDownloader; the downloader's broadcasts then
 * move the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR and are re-sent under this
 * service's own actions. Saving and loading the whole map run in other services; the saving and
 * loading file names make a repeated request for the same file do nothing, and pendingFile lets
 * switchCache save the current map before loading another. Each map the service installs gets a
 * listener that broadcasts status changes and forwards them to the registered listener. Most
 * AudioCache methods delegate to the current map and return empty defaults once onDestroy has
 * cleared it.
 */
package com.mivorio.dev677982.app721848;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev677982.app721848.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by delegating to whichever map cache holds, so bound clients keep the same
 * reference while a load swaps the map underneath.
 */
public class AudioCacheService 
    extends Service
    implements AudioCache
{
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file whose save is in flight, or empty; saveCache skips a second request for it
     * and the saver receiver ignores reports for any other file.
     */
    private String savingFile;
    /**
     * File that switchCache wants loaded once the save of loadedFile ends; empty means no load is
     * queued.
     */
    private String pendingFile = "";
    /**
     * Name of the file whose load is in flight, or empty; a new loadCache call for another file
     * overwrites it, after which reports for the older file are ignored.
     */
    private String loadingFile;
    /**
     * File the current map came from; stays empty until a load completes, and onDestroy saves the
     * map back to it.
     */
    private String loadedFile = "";
    /**
     * Single external listener, replaced by setListener; it receives each status change after it
     * has been broadcast.
     */
    private Listener listener;
    /**
     * Current map; replaced wholesale when a load completes and set to null in onDestroy, after
     * which the delegating methods fall back to defaults.
     */
    private AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * A non-null receiver is registered; onCreate registers each one only when its field is null
     * and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all had unbound.
     */
    @Override
    public boolean onUnbind(final Intent unused) {
        return true; // use onRebind
    }

    /**
     * Each bind gets a new ServiceBinder around this service, so clients go through the delegating
     * methods instead of holding the map directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCache>(this);
    }
   
	@Override
	public void onCreate() {
		// Swaps in a fresh map when none is set or the field holds the shared SINGLETON, so the
		// listener installed next is attached to a map of this service's own.
		if (cache == null || cache == AudioCacheMap.SINGLETON)
		    cache = new AudioCacheMap();
		
        // Broadcast status changes and pass them on to the listener
        cache.setListener(new AudioCache.Listener() {
            @Override
            public void onStatusChanged(String filePath, CacheState status) {
                // Broadcast goes out before the listener call, so the listener runs after the
                // STATUS_CHANGE broadcast has been sent.
                broadcastStatus(filePath, status);
                if (listener != null)
                    listener.onStatusChanged(filePath, status);
            }
        });
        
		// Listen for download progress messages, so that we can update our cache info
        if (downloaderReceiver == null) {
            // One filter covers all four downloader outcomes; FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev677982.app721848.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev677982.app721848.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677982.app721848.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if each of its categories is listed there, so this
            // lets through broadcasts carrying CATEGORY_DEFAULT, as this service's own broadcasts
            // do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        // Listen for saver messages, so that we can update our cache info
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // No save started by this instance can be running yet, so the saving state starts
                // cleared alongside the receiver that would end it.
                saving = false;
                savingFile = "";
            }
        }
        
        // Listen for loader messages, so that we can switch the cache
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Same reset for loading, for the same reason as the saver state above.
                loading = false;
                loadingFile = "";
            }
        }
	}

    /**
     * From Android 13 the three-argument form with RECEIVER_NOT_EXPORTED limits these receivers to
     * broadcasts from this app; older versions only offer the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
   
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action not listed here does nothing and still
        // returns START_NOT_STICKY.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev677982.app721848.AudioCache.action.START")) {
        	// nothing to do
        } else if (action.equals("com.mivorio.dev677982.app721848.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the default cache file, and so does the
            // load branch below.
            String retainInFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
            if (retainInFile == null || retainInFile.length() == 0)
                retainInFile = "com.mivorio.dev677982.app721848_cache.dat";
        	saveCache(retainInFile);
        } else if (action.equals("com.mivorio.dev677982.app721848.AudioCache.action.LOAD_CACHE")) {
        	String fileToLoad = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
            if (fileToLoad == null || fileToLoad.length() == 0)
                fileToLoad = "com.mivorio.dev677982.app721848_cache.dat";
        	loadCache(fileToLoad);
        } else if (action.equals("com.mivorio.dev677982.app721848.AudioCache.action.SET_ITEM")) {
        	// nothing to do
        } else if (action.equals("com.mivorio.dev677982.app721848.AudioCache.action.DOWNLOAD")) {
            String fileToDownload = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            boolean overWriteFile = intent.getBooleanExtra("com.mivorio.dev677982.app721848.extra.OVERWRITE", false);
            boolean doAutoPlay = intent.getBooleanExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false);
            download(fileToDownload, overWriteFile, doAutoPlay);
        } else if (action.equals("com.mivorio.dev677982.app721848.AudioCache.action.DELETE")) {
            String fileToDelete = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI");
            this.deleteCachedFile(fileToDelete); // deletion runs asynchronously
        }
        // With START_NOT_STICKY the system does not recreate the service with this intent if the
        // process is killed.
        return START_NOT_STICKY;
	}

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no more downloader, saver or loader broadcasts reach
        // the map while it is being saved and released.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run before cache is cleared, because saveCache returns early when cache is null;
        // savingFile was reset just above, so an earlier save of the same file no longer blocks
        // this one.
        saveCache(loadedFile); // will do nothing if loadedFile is empty
        if (cache != null) {
            // Detaches the forwarding listener so the map no longer calls back into this destroyed
            // service.
            cache.setListener(null);
        }
        cache = null;
    }
    
    /**
     * Only a DOWNLOADING item gets a CANCEL sent to FileDownloader; the status here is left to the
     * downloader's CANCELLED broadcast, which FileDownloaderReceiver turns into
     * CacheState.CANCELLED.
     */
    public void cancelDownload(final String fromUri) {
        if (cache == null)
            return;
        if (fromUri == null || fromUri.length() <= 0)
            return;
        CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.QUEUED)
        {
        	// queued downloads are left alone
        }
        else if (status == CacheState.DOWNLOADING)
        {
	        final Intent intent = new Intent("com.mivorio.dev677982.app721848.FileDownloader.action.CANCEL", null,
		            getApplicationContext(), FileDownloader.class);
	        intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", fromUri);
	        startService(intent);
        }
    }
    
    /**
     * These setters forward to the current map and do nothing once it is gone; status changes made
     * through them reach the map's listener, which broadcasts them.
     */
    @Override
    public void setProgress(final String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }
    
    @Override
    public void setProgressStatus(final String fromUri, int progress, final CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }
    
    @Override
    public void setStatus(final String fromUri, final CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    
    @Override
    public void setComplete(final String fromUri, boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUri, complete);
        }
    }
    
    /**
     * The queries from here on answer false, NONE, an empty string or CacheItem.empty() when there
     * is no map.
     */
    @Override
    public boolean hasItem(final String fromUri) {
        if (cache != null)
            return cache.hasItem(fromUri);
        return false;
    }

    @Override
    public boolean isCached(final String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }
    
    @Override
    public CacheState getStatus(final String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        return CacheState.NONE;
    }
    
    @Override
    public void setPath(final String fromUri, final String newPath) {
        if (cache != null) {
            cache.setPath(fromUri, newPath);
        }
    }
    
    /**
     * Returns true when the file is already cached or a download was handed to FileDownloader, and
     * false for no map, no URI or a refusing CachePolicy. Example: overWrite false, isCached true
     * and the file exists gives status READY, an ALREADY_IN_CACHE broadcast with TO_PATH, and true
     * with no download.
     */
    public boolean download(final String fromUri, boolean overWrite, boolean autoPlay) {
        if (cache == null)
            return false;
        if (fromUri == null || fromUri.length() <= 0)
            return false;

        // Notify the caller if the file already exists
        if (!overWrite && cache.isCached(fromUri)) {
            String fileName = cache.getFilePath(fromUri);
            // A cached entry whose file has gone from disk falls through and is downloaded again.
            if ((new File(fileName)).exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev677982.app721848.extra.TO_PATH", fileName);
                intent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        
        // Can we download?
        if (!CachePolicy.canDownload())
        {
            return false;
        }

        // Initiate the download
        cache.setStatus(fromUri, CacheState.QUEUED); // will broadcast
        
        // add new item to queue
        File dir = new File(cache.getCacheDirPath());
        // Return value is ignored; the directory may already exist.
        dir.mkdirs();
        // The path handed to the downloader is read back from the map after setPath, so the file
        // written is the one getFilePath and isCached later resolve.
        String fileName = cache.generateFileName(fromUri);
        cache.setPath(fromUri, fileName);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev677982.app721848.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.mivorio.dev677982.app721848.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", autoPlay);

		// Reject HTML responses
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev677982.app721848.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		// The downloader is always told not to overwrite; the overWrite argument only decides
		// whether the cached-copy shortcut above is taken.
		intent.putExtra("com.mivorio.dev677982.app721848.extra.OVERWRITE", false);
		startService(intent);
		return true;
    }
    
    /**
     * Returns true once the request is accepted, before any deletion finishes; the outcome arrives
     * as a DELETED or ERROR broadcast. Also refuses when CachePolicy refuses downloads or the item
     * is not cached, and accepts but does nothing when the stored path is empty.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cache == null)
            return false;
        if (fromUri == null || fromUri.length() <= 0)
            return false;
        if (!CachePolicy.canDownload())
            return false;
        if (!cache.isCached(fromUri))
            return false;
        
        // the delete task runs asynchronously
        final String path = cache.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
                // This callback uses the cache field when it runs. If a load has replaced the map
                // in the meantime, the update goes to the new map; once onDestroy has cleared it,
                // only the broadcast is sent.
                DeleteTask dt = new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            if (cache != null) {
                                cache.setComplete(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                            }
                            broadcastDeleted(fromUri, path);
                        } else {
   	                        // Message comes from the string resource formatted with the path that
   	                        // could not be deleted.
   	                        final String msg = getString(R.string.unable_to_delete_file, path);
                            broadcastError(fromUri, msg);
                        }
                    }
                });
                // The path is the task's only argument; the callback above runs with its result.
                dt.execute(path);
            } else {
                // File already gone: the item is reset at once, and only the status change is
                // broadcast, not DELETED.
                cache.setComplete(fromUri, false);
                cache.setStatus(fromUri, CacheState.READY);
            }
        }
        return true;
    }
    
    @Override
    public String getFilePath(final String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }
    
    @Override
    public String getFileName(final String fromUri) {
        if (cache != null)
            return cache.getFileName(fromUri);
        return "";
    }
    
    @Override
    public String generateFileName(final String fromUri) {
        if (cache != null)
            return cache.generateFileName(fromUri);
        return "";
    }
    
    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }
    
    @Override
    public String getCacheDirPath() {
        if (cache != null)
            return cache.getCacheDirPath();
        return "";
    }
    
    @Override
    public CacheItem getItem(final String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }
    
    void broadcastCancelled(final String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", toFile);
        sendBroadcast(intent);
    }
    
    /**
     * The status travels as its enum name, so receivers read it back with CacheState.valueOf.
     */
    void broadcastStatus(final String fromUri, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    
    /**
     * Error for one item with a message; the overloads below send less: FILE only, or FILE as an
     * empty string.
     */
    void broadcastError(final String fromUri, final String msg) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    
    void broadcastError(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILE", file);
        sendBroadcast(intent);
    }
    
    /**
     * Used where the error has no item or message to report, such as a failed save or load.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    void broadcastDownloaded(final String fromUri, final String toPath, boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    
    /**
     * Ignored for an empty name, no map, or a load of the same file still in flight; otherwise
     * marks the load and hands it to AudioCacheLoader, whose LOADED broadcast brings the new map.
     */
    void loadCache(final String fromFile) {
        if (fromFile == null || fromFile.length() <= 0)
            return;
        if (cache == null)
            return;
        if (fromFile.equals(loadingFile)) // still got load in progress!
            return;
        
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", fromFile);
        loading = true;
        loadingFile = fromFile;
        startService(intent);
        
        // The pending file is now being loaded
        if (fromFile.equals(pendingFile)) {
            pendingFile = "";
        }
    }
    
    /**
     * Ignored for an empty name, no map, or a save of the same file still in flight; the cast
     * requires the current map to be an AudioCacheMap, which onCreate and the loader receiver both
     * install.
     */
    private void saveCache(final String toFile) {
        if (toFile == null || toFile.length() <= 0)
            return;
        if (cache == null)
            return;
        if (toFile.equals(savingFile)) // still got save in progress!
            return;
        
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", toFile);
        saving = true;
        savingFile = toFile;
        startService(intent);
    }
    
    /**
     * Example: loadedFile "a.dat", switch to "b.dat" sets pendingFile to b.dat and saves a.dat;
     * when the saver reports SAVED, CANCELLED or ERROR for a.dat, b.dat is loaded. With nothing
     * loaded yet the load starts at once without a save.
     */
    public void switchCache(final String newFileName) 
    {
        if (newFileName.length() <= 0)
            return;

        // if no cache or nothing in the cache then just load
        if (loadedFile == null || loadedFile.length() == 0) 
        {
            // loading is asynchronous
            loadCache(newFileName);
        } else {
            if (!newFileName.equals(loadedFile)) 
            {
                pendingFile = newFileName; // queue up the load after the save
                saveCache(loadedFile);     // save the old and then load the new
            } else {
                // already loaded: nothing to do
                pendingFile = ""; // no pending load
            }
        }
    }

    /**
     * Acts only on reports for the current loadingFile, so reports for a load that was superseded
     * are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle file finished messages
            if ("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String msgFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
                if (msgFile != null && msgFile.equals(loadingFile))
                {
                    loadedFile = msgFile;
                    // From here on the delegating methods and FileDownloaderReceiver work on the
                    // loaded map.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev677982.app721848.extra.AUDIO_CACHE");
                    if (msgFile.equals(pendingFile)) { // just finished the pending file
                        pendingFile = "";
                    }

                    // Broadcast status changes and pass them on to the listener
                    cache.setListener(new AudioCache.Listener() {
                        @Override
                        public void onStatusChanged(String filePath, CacheState status) {
                            broadcastStatus(filePath, status);
                            if (listener != null)
                                listener.onStatusChanged(filePath, status);
                        }
                    });

                    // Pass the loaded message
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", msgFile);
                    sendBroadcast(newIntent);

                    // Load state is cleared only after the map is installed and LOADED has been
                    // sent.
                    loading = false;
                    loadingFile = "";
                }

                // Handle cancelled loads
            } else if ("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Broadcast cancel
                String msgFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
                if (msgFile != null && msgFile.equals(loadingFile))
                {
                    broadcastCancelled(msgFile);
                    loading = false;
                    loadingFile = "";
                }

                // broadcast error messages
            } else if ("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String msgFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
                if (msgFile != null && msgFile.equals(loadingFile))
                {
                    // A failed load is not tied to an item, so the generic error with an empty
                    // FILE is sent.
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Each of the three outcomes ends the save and starts the pending load, so a switch still
     * happens when the save is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle file finished messages
            if ("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String msgFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
                if (msgFile != null && msgFile.equals(savingFile))
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev677982.app721848.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", msgFile);
                    sendBroadcast(newIntent);

                    saving = false;
                    savingFile = "";

                    // Load any pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }

                }

                // Handle cancelled saves
            } else if ("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Broadcast cancel
                String msgFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
                if (msgFile != null && msgFile.equals(savingFile))
                {
                    broadcastCancelled(msgFile);
                    saving = false;
                    savingFile = "";

                    // Load any pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }

                // broadcast error messages (without propagating the error)
            } else if ("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String msgFile = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
                if (msgFile != null && msgFile.equals(savingFile))
                {
                    // Only the generic error is broadcast; the pending load below still goes
                    // ahead.
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    // Load any pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Tracks the download messages of the FileDownloader and updates the cache.
     */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
       
       /**
        * Reports for URIs the current map does not hold are ignored, for example items that were
        * dropped when a load replaced the map. Each accepted report sets a CacheState, which the
        * map's listener broadcasts, and DOWNLOADING and DOWNLOADED are also re-sent under this
        * service's own actions.
        */
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if ("com.mivorio.dev677982.app721848.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI");
               if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
               {
                   String toPath = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.TO_PATH");
                   cache.setStatus(fromUri, CacheState.DOWNLOADING);
                   broadcastDownloading(fromUri, toPath);
               }
           }
           if ("com.mivorio.dev677982.app721848.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI");
               if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
               {
                   String toPath = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.TO_PATH");
                   // Marked complete before the status change, so the listener notified of
                   // DOWNLOADED already sees a complete item.
                   cache.setComplete(fromUri, true);
                   cache.setStatus(fromUri, CacheState.DOWNLOADED);
                   boolean doAutoPlay = intent.getBooleanExtra("com.mivorio.dev677982.app721848.extra.AUTOPLAY", false);
                   broadcastDownloaded(fromUri, toPath, doAutoPlay);
               }
           } else if ("com.mivorio.dev677982.app721848.FileDownloader.broadcast.CANCELLED".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI");
               if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
               {
                   // Only the status changes here; the STATUS_CHANGE broadcast is the sole notice
                   // of a cancelled download.
                   cache.setStatus(fromUri, CacheState.CANCELLED);
               }
           } else if ("com.mivorio.dev677982.app721848.FileDownloader.broadcast.ERROR".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FROM_URI");
               if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
               {
                   cache.setStatus(fromUri, CacheState.ERROR);
                   String errMsg = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.ERROR_MESSAGE");
                   // The downloader's message is passed on when present; otherwise the generic
                   // error with an empty FILE is sent.
                   if (errMsg != null && errMsg.length() > 0)
                   {
                       broadcastError(fromUri, errMsg);
                   }
                   else
                   {
                       broadcastError();
                   }
               }
           }
       }
       
   }
}
