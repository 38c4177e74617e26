package com.fenvirio.chilat2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

//region AudioCacheService

/**
 * A persistent service to handle audio caches.
 *
 * Actual storage of the caches is handled by the {@link AudioCacheMap}
 * class defined externally to this service. Only a single cache may be
 * in the loaded/writeable state at a given time.
 *
 * Loading and saving are accomplished via the {@link AudioCacheLoader}
 * and {@link AudioCacheSaver} classes defined externally to this service.
 *
 * @see ServiceBinder
 * @see AudioCacheStore
 */
public class AudioCacheService
   extends Service
   implements AudioCacheStore
   {
    //region Fields

    /** The data store of audio cache items. */
    AudioCacheStore cache = new AudioCacheMap();

    /** Set {@link true} to write the cache, {@link false} when writing is complete. */
    boolean saving;

    /** The name of the file being written to, as a hint about saving/loaded state. */
    String savingFileName;

    /** Set {@link true} to load a cache from storage, {@link false} when loading is complete. */
    boolean loading;

    /** The name of the file being loaded, as a hint about saving/loaded state. */
    String loadingFileName;

    /** The filename of the cached metadata in memory, maybe empty. */
    String loadedFileName = "";

    /** The filename of cached metadata that should be loaded once the current data is saved, maybe empty. */
    String pendingFileName = "";

    /** Persistent service handler. */
    private final Handler handler = new Handler();

    /** Downloader task message receiver. */
    private FileDownloaderReceiver downloaderReceiver;

    /** Saving message receiver. */
    private AudioCacheSaverReceiver saverReceiver;

    /** Loading message receiver. */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Optional listener to expose {@link AudioCacheStore} events programmatically. */
    CacheListener listener;

    //endregion Fields

    //region AudioCacheStore
    /**
     * Handles cache item addition and state change events.
     *
     * @param listener A callback listener to receive cache events.
     */
    @Override
    public final void setListener(CacheListener listener)
        {
        // Only stored here. The cache reports its changes to the CacheChangeListener set in
        // onCreate, not to this listener.
        this.listener = listener;
        } //setListener

    /**
     * Updates the size of an item in memory.
     *
     * @param fromUri Source audio clip URI.
     * @param sizeToSet The new size of the item.
     */
    @Override
    public final void setSize(String fromUri, int sizeToSet)
        {
        // The cache is null after onDestroy, so every delegating call checks it first and
        // otherwise does nothing.
        if (this.cache != null)
            {
            this.cache.setSize(fromUri, sizeToSet);
            }
        } //setSize

    /**
     * Memory-based update to cache item values.
     *
     * @param fromUri Source audio clip URI.
     * @param sizeToSet The new size of the item.
     * @param statusToSet The new status of the item.
     */
    @Override
    public final void updateItem(String fromUri, int sizeToSet, CacheStatus statusToSet)
        {
        if (this.cache != null)
            {
            this.cache.updateItem(fromUri, sizeToSet, statusToSet);
            }
        } //updateItem

    /**
     * Updates a status in memory.
     *
     * @param fromUri Source audio clip URI.
     * @param statusToSet The new status of the item.
     */
    @Override
    public final void setStatus(String fromUri, CacheStatus statusToSet)
        {
        if (this.cache != null)
            {
            this.cache.setStatus(fromUri, statusToSet);
            }
        } //setStatus

    /**
     * Updates a filename in memory.
     *
     * @param fromUri Source audio clip URI.
     * @param pathToSet A normalized path on the device's file system.
     */
    @Override
    public final void setFilePath(String fromUri, String pathToSet)
        {
        if (this.cache != null)
            {
            this.cache.setFilePath(fromUri, pathToSet);
            }
        } //setFilePath

    /**
     * Marks whether an item is fully downloaded or not.
     *
     * @param fromUri Source audio clip URI.
     * @param complete Set {@link true} if the item is completely downloaded, {@link false} otherwise.
     */
    @Override
    public final void markComplete(String fromUri, boolean complete)
        {
        if (this.cache != null)
            {
            this.cache.markComplete(fromUri, complete);
            }
        } //markComplete

    /**
     * Requests caching of the audio clip at the given URI.
     *
     * @param fromUri The source audio clip URI.
     * @param overwriteExisting If {@link true}, file download will occur even if the file
     *                          already exists in the cache directory. If {@link false} and
     *                          the target file already exists in the cache directory, the
     *                          file will be used without redownloading it.
     * @param autoplay If {@link true}, the cached item will play as soon as it is downloaded.
     * @return True if the item will be cached from the given URI, false if the request to
     *              cache the item would not succeed or if the given URI is invalid.
     */
	public final boolean downloadAudio(String fromUri, boolean overwriteExisting, boolean autoplay)
    	{
    	boolean result = false;

    	// A null or empty URI, or no cache, returns false without starting anything.
    	if (this.cache != null
    	&&  fromUri != null
    	&&  fromUri.length() > 0)
        	{
        	// A cached item is reused only if its file is still on disk. Otherwise this falls
        	// through and the item is downloaded again.
        	if (!overwriteExisting && this.cache.isCached(fromUri))
        	    {
                final String destinationPath = this.cache.getFilePath(fromUri);
                File f = new File(destinationPath);

                if (f.exists())
                    {
                    // A reused item is marked READY and announced with ALREADY_IN_CACHE rather
                    // than DOWNLOADED, so a listener that plays clips must handle both actions.
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                	final Intent i = new Intent();
                	i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                	i.addCategory(Intent.CATEGORY_DEFAULT);
                	i.putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
                	i.putExtra("com.fenvirio.chilat2018.extra.TO_PATH",  destinationPath);
                	i.putExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", autoplay);
                	this.sendBroadcast(i);
                    return true;
                    }
                }

            // Without connectivity nothing is queued and the result stays false, even for a cached
            // URI whose file is missing.
            if (ConnectivityChecker.isAvailable())
                {
                // QUEUED is set before the downloader starts. cancelDownload ignores an item in
                // this state until the downloader reports DOWNLOADING.
                this.cache.setStatus(fromUri, CacheStatus.QUEUED);

                // if the folder cannot be created, file download will fail.
                new File(this.cache.getCacheDirectory()).mkdirs();

                // The path is stored on the item first, and TO_PATH below reads it back from the
                // cache, so the downloader gets whatever the store kept.
                final String destinationPath = this.cache.buildPath(fromUri);
                this.cache.setFilePath(fromUri, destinationPath);

                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
                i.putExtra("com.fenvirio.chilat2018.extra.TO_PATH",  this.cache.getFilePath(fromUri));
                i.putExtra("com.fenvirio.chilat2018.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", autoplay);
                // OVERWRITE is always sent as false. overwriteExisting only decides whether the
                // cached copy above is reused.
                i.putExtra("com.fenvirio.chilat2018.extra.OVERWRITE", false);

                // handle anomalous URIs returning HTML
                final ArrayList<String> unAcceptable = new ArrayList<>();
                unAcceptable.add("text/html");

                i.putStringArrayListExtra("com.fenvirio.chilat2018.extra.UNACCEPTABLE_MIME_TYPES", unAcceptable);

                this.startService(i);
                // True means the request was handed to FileDownloader, not that the download
                // worked. The outcome arrives later as a broadcast.
                result = true;
                }
            }

    	return result;
    	} //downloadAudio

    /**
     * Stop the download of an audio file.
     *
     * @param fromUri The source audio clip URI.
     */
    public final void cancelDownload(String fromUri)
        {
    	if (this.cache != null)
        	{
        	if (fromUri == null || fromUri.length() == 0)
            	{
            	// nothing to do
            	}
            else
                {
                final CacheStatus currentStatus = this.cache.getStatus(fromUri);

                // Only a DOWNLOADING item gets a cancel request. QUEUED, READY and all other
                // states are left unchanged.
                if (currentStatus == CacheStatus.QUEUED)
                    {
                    // queued items are left alone
                    }
                else if (currentStatus == CacheStatus.DOWNLOADING)
                    {
                    Intent i = new Intent("com.fenvirio.chilat2018.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    i.putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
                    this.startService(i);
                    }
                }
        	} //if cache not null
        } //cancelDownload

    /**
     * Initiate erasure of a cached audio clip.
     *
     * @param fromUri The source audio clip URI.
     * @return True if the cached item was handled, false if it cannot be deleted.
     */
    public final boolean deleteCached(String fromUri)
        {
        boolean result = false;

    	// Deleting also requires connectivity. When offline, nothing is deleted and false is
    	// returned.
    	if (this.cache != null
    	&&  fromUri != null
    	&&  fromUri.length() > 0
        &&  ConnectivityChecker.isAvailable()
        &&  this.cache.isCached(fromUri))
            {
            // True is returned once the item is cached, even when its stored path is empty and
            // nothing further happens.
            result = true;
            final String cachePath = this.cache.getFilePath(fromUri);

            if (cachePath != null && cachePath.length() > 0)
                {
                File f = new File(cachePath);

                if (f.exists())
                    {
        	        // Deletion runs in FileDeleteTask, so true here only means the task was
        	        // started. DeleteCallback gets both the URI and the path.
        	        final DeleteCallback d = new DeleteCallback(this, fromUri, cachePath);
                	final FileDeleteTask t = new FileDeleteTask(d);
                	t.execute(cachePath);
                    }
                else
                    {
                    // file already gone, reset the item
                	this.cache.markComplete(fromUri, false);
                	// A missing file counts as already deleted. The item stays in the metadata,
                	// marked incomplete and READY, and no DELETED broadcast is sent.
                	this.cache.setStatus(fromUri, CacheStatus.READY);
                    }
                }
            }

        return result;
        } //deleteCached

    /**
     * Persistent service-based mechanism for retrieving a {@link CacheItem}.
     *
     * @param fromUri The source audio clip URI.
     * @return Audio cache item.
     */
    @Override
    public final CacheItem getItem(String fromUri)
        {
        // Without a cache, the read methods return neutral values (an empty item, false, an empty
        // string, NONE), never null.
        return (this.cache != null) ? this.cache.getItem(fromUri) : CacheItem.empty();
        } //getItem

    /**
     * Whether the supplied URI is already cached.
     *
     * @param fromUri The source audio clip URI.
     * @return True if the item is cached, false otherwise.
     */
    @Override
    public final boolean isCached(String fromUri)
        {
        return (this.cache != null) ? this.cache.isCached(fromUri) : false;
        } //isCached

    /**
     * Whether the supplied URI exists within the cache metadata.
     *
     * @param fromUri The source audio clip URI.
     * @return True if the item exists in the cache metadata, false otherwise.
     */
    @Override
    public final boolean containsItem(String fromUri)
        {
        return (this.cache != null) ? this.cache.containsItem(fromUri) : false;
        } //containsItem

    /**
     * The destination cache directory for storage of cached files.
     *
     * @return Destination storage directory path, maybe empty but never null.
     */
    @Override
    public final String getCacheDirectory()
        {
        return (this.cache != null) ? this.cache.getCacheDirectory() : "";
        } //getCacheDirectory

    /**
     * The destination download current path, which may change over time.
     *
     * @return Destination path on device file system, maybe empty.
     */
    @Override
    public final String getFilePath(String fromUri)
        {
        return (this.cache != null) ? this.cache.getFilePath(fromUri) : "";
        } //getFilePath

    /**
     * The current status of the item in the cache.
     *
     * @param fromUri Source audio clip URI.
     * @return Audio cache item status, {@link CacheStatus#NONE} without a cache.
     */
    @Override
	public final CacheStatus getStatus(String fromUri)
        {
        return (this.cache != null) ? this.cache.getStatus(fromUri) : CacheStatus.NONE;
        } //getStatus

    /**
     * The temporary download path of the item.
     *
     * @return Path on device file system, maybe empty.
     */
    @Override
    public final String getTempPath(String fromUri)
        {
        return (this.cache != null) ? this.cache.getTempPath(fromUri) : "";
        } //getTempPath

    /**
     * Builds a file path for the given URI, relative to the cache directory.
     *
     * @return Path based on the supplied URI string, maybe empty.
     */
    @Override
    public final String buildPath(String fromUri)
        {
        return (this.cache != null) ? this.cache.buildPath(fromUri) : "";
        } //buildPath
    //endregion AudioCacheStore

    //region Interface
    /**
     * Requests serialization of the current audio cache.
     *
     * If the same file is already being saved, this request is ignored.
     *
     * @param filename The name of the file to write the audio cache to.
     */
    private void saveCache(String filename)
        {
        // Only a repeat request for the file already being saved is ignored. A different filename
        // starts another save and replaces savingFileName.
        if (filename == null
        ||  filename.length() <= 0
        ||  this.cache == null
        ||  filename.equals(this.savingFileName))
            {
            return;
            }

        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The store must be an AudioCacheMap here. The whole map travels to AudioCacheSaver as an
        // intent extra.
        saveIntent.putExtra("com.fenvirio.chilat2018.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        saveIntent.putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename);
        // The saving state is set before startService, so the saver's SAVED broadcast can be
        // matched against savingFileName.
        this.saving = true;
        this.savingFileName = filename;

        // this line triggers AudioCacheSaver.onStartCommand()
        startService(saveIntent);
        } //saveCache

    /**
     * Signals that a cache was saved.
     *
     * @param filename The name of the file the
     *        audio cache was written to.
     */
    final void broadcastSaved(String filename)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename);
        this.sendBroadcast(i);
        } //broadcastSaved

    /**
     * Signals that a cache was loaded.
     *
     * @param filename The name of the file the
     *        audio cache was loaded from.
     */
    final void broadcastLoaded(String filename)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename);
        this.sendBroadcast(i);
        } //broadcastLoaded

    /**
     * Signals completion of the downloaded request.
     *
     * @param fromUri Source audio clip URI.
     * @param toPath Destination storage path.
     * @param autoplay Whether the clip should play once downloaded.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
        i.putExtra("com.fenvirio.chilat2018.extra.TO_PATH",  toPath);
        i.putExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", autoplay);

        this.sendBroadcast(i);
        } //broadcastDownloaded

    /**
     * Signals that a cached file was deleted.
     *
     * @param fromUri Source audio clip URI.
     * @param toPath Storage path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
        i.putExtra("com.fenvirio.chilat2018.extra.TO_PATH",  toPath);
        this.sendBroadcast(i);
        } //broadcastDeleted

    /**
     * Signals that saving or loading of a cache was cancelled.
     *
     * @param filename the name of the cache file, maybe empty.
     */
    final void broadcastCancelled(String filename)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename);
        this.sendBroadcast(i);
        } //broadcastCancelled

    /**
     * Notifies listeners that the task to download audio data
     * has begun.
     *
     * @param fromUri The source audio clip uri.
     * @param toPath The destination storage path.
     */
    final void broadcastDownloading(String fromUri, String toPath)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
        i.putExtra("com.fenvirio.chilat2018.extra.TO_PATH",  toPath);
        this.sendBroadcast(i);
        } //broadcastDownloading

    /**
     * Signals a change in the status of a cached item.
     *
     * @param fromUri Source audio clip URI.
     * @param statusToSet the new status of the item.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus statusToSet)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, and the URI goes under the FILE extra rather than
        // FROM_URI.
        i.putExtra("com.fenvirio.chilat2018.extra.STATUS", statusToSet.name());
        i.putExtra("com.fenvirio.chilat2018.extra.FILE", fromUri);
        this.sendBroadcast(i);
        } //broadcastStatusChange

    /**
     * Signals an error without details.
     */
    final void broadcastError()
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to an empty string, so receivers reading it get "" rather than null.
        i.putExtra("com.fenvirio.chilat2018.extra.FILE", "");
        this.sendBroadcast(i);
        } //broadcastError

    /**
     * Signals an error has ocurred.
     *
     * @param fromUri The file the error concerns.
     * @param errString A message describing the error.
     */
    final void broadcastErrorMessage(String fromUri, String errString)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvirio.chilat2018.extra.ERROR_MESSAGE", errString);
        i.putExtra("com.fenvirio.chilat2018.extra.FILE", fromUri);
        this.sendBroadcast(i);
        } //broadcastErrorMessage

    /**
     * Signals an error, passing the given text as the file extra.
     *
     * @param msg Additional information.
     */
    final void broadcastFileError(String msg)
        {
        final Intent i = new Intent();
        i.setAction("com.fenvirio.chilat2018.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The given text is placed under the FILE extra, not ERROR_MESSAGE.
        i.putExtra("com.fenvirio.chilat2018.extra.FILE", msg);
        this.sendBroadcast(i);
        } //broadcastFileError

    /**
     * Initiates loading of a cache.
     *
     * @param filename the name of the cache file to load.
     */
    final void loadCache(String filename)
        {
        // Only a repeat request for the file already loading is ignored.
        if (filename == null
        ||  filename.length() <= 0
        ||  this.cache == null
        ||  filename.equals(this.loadingFileName))
            {
            return;
            }

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename);
        // The loading state is set before startService, so the loader's LOADED broadcast can be
        // matched against loadingFileName.
        this.loading = true;
        this.loadingFileName = filename;

        // this line triggers AudioCacheLoader.onStartCommand()
        startService(loadIntent);

        // Loading the pending file clears that request, so it is not loaded a second time when a
        // save ends.
        if (filename.equals(this.pendingFileName))
            {
            this.pendingFileName = "";
            }
        } //loadCache

    /**
     * Initiates serialization of the current audio cache,
     * then initiates loading from storage.
     *
     * If no cache is loaded, the requested one is loaded at once;
     * otherwise it is loaded once saving of the current one ends.
     *
     * @param filename The filename of the cache that is being
     *                  requested. If {@link AudioCacheService#loadedFileName}
     *                  matches it, nothing will happen.
     */
    public final void requestLoad(String filename)
        {
        if (filename == null || filename.length() <= 0)
            {
            // nothing to load
            }
        else if (this.loadedFileName == null
        || this.loadedFileName.length() == 0)
            {
            // With nothing loaded there is nothing to save first, so the file loads at once.
            this.loadCache(filename);
            }
        else if (!filename.equals(this.loadedFileName))
            {
            // save the current cache first; the pending one is loaded once saving ends
            this.pendingFileName = filename;
            // Example: with "a.dat" loaded, requestLoad("b.dat") sets pendingFileName to "b.dat"
            // and saves "a.dat". The saver receiver loads "b.dat" once that save succeeds, is
            // cancelled or fails.
            this.saveCache(this.loadedFileName);
            }
        else
            {
            // Asking again for the loaded file drops any pending switch to another file.
            this.pendingFileName = "";
            // file already loaded, do nothing
            }
        } //requestLoad
    //endregion Interface

    //region Service
    /**
     * Handles start requests.
     *
     * @param intent The {@link Intent} passed.
     * @param flags Sending flags.
     * @param startId Start request ID.
     * @return {@link Service#START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        final String action = intent.getAction();

        if (action.equals("com.fenvirio.chilat2018.AudioCache.action.START"))
            {
            }
        else if (action.equals("com.fenvirio.chilat2018.AudioCache.action.SAVE_CACHE"))
            {
			String fname = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

			// A missing or empty filename falls back to the default cache file name. LOAD_CACHE
			// below does the same.
			if (fname == null || fname.length() == 0)
				{
				fname = "com.fenvirio.chilat2018_cache.dat";
				}

            this.saveCache(fname);
            }
        else if (action.equals("com.fenvirio.chilat2018.AudioCache.action.LOAD_CACHE"))
            {
			String fname = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

			if (fname == null || fname.length() == 0)
				{
				fname = "com.fenvirio.chilat2018_cache.dat";
				}

            this.loadCache(fname);
            }
        else if (action.equals("com.fenvirio.chilat2018.AudioCache.action.SET_ITEM"))
            {
            // not currently used
            }
        else if (action.equals("com.fenvirio.chilat2018.AudioCache.action.DOWNLOAD"))
            {
            final String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.fenvirio.chilat2018.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", false);

            // The result is discarded, so a rejected request is silent to the sender.
            this.downloadAudio(fromUri, overwrite, autoplay);
            }
        else if (action.equals("com.fenvirio.chilat2018.AudioCache.action.DELETE"))
            {
            final String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");
            this.deleteCached(fromUri);
            }

        // With START_NOT_STICKY, the system does not recreate the service to redeliver a null
        // intent after killing it.
        return Service.START_NOT_STICKY;
        } //onStartCommand

    /**
     * Service factory method for self-binding.
     *
     * @param intent The {@link Intent} passed.
     * @return A binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent)
        {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
        }

    /**
     * Service lifecycle event for setup.
     */
    @Override
    public void onCreate()
        {
        ConnectivityChecker.context = this.getApplicationContext();

        // A cache left as AudioCacheMap.EMPTY is replaced by a fresh map so that writes have
        // somewhere to go.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            {
            this.cache = new AudioCacheMap();
            }

        this.cache.setListener(new CacheChangeListener(this));

        if (this.downloaderReceiver == null)
            {
            // All four downloader actions share one receiver, which updates item status in the
            // cache.
            final IntentFilter intentFilter = new IntentFilter("com.fenvirio.chilat2018.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenvirio.chilat2018.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenvirio.chilat2018.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvirio.chilat2018.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver(this);

            if (this.downloaderReceiver != null)
                {
                this.registerAppReceiver(this.downloaderReceiver, intentFilter);
                }
            }

        if (this.saverReceiver == null)
            {
            final IntentFilter saverFilter = new IntentFilter("com.fenvirio.chilat2018.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvirio.chilat2018.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvirio.chilat2018.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver(this);

            if (this.saverReceiver != null)
                {
                this.registerAppReceiver(this.saverReceiver, saverFilter);
                // The saving state is reset only when a receiver is newly registered here.
                this.saving = false;
                this.savingFileName = "";
                }
            }

        if (this.loaderReceiver == null)
            {
            final IntentFilter loaderFilter = new IntentFilter("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (this.loaderReceiver != null)
                {
                this.registerAppReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
                }
            }
        } //onCreate

    /**
     * Registers a receiver for broadcasts sent from within this application only.
     *
     * @param receiver The receiver to register.
     * @param filter The intent filter for the receiver.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
        {
        // The exported flag exists from TIRAMISU on. RECEIVER_NOT_EXPORTED limits delivery to this
        // app and the system. Earlier versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        else
            {
            this.registerReceiver(receiver, filter);
            }
        } //registerAppReceiver

    /**
     * Called when the {@link Service} is unbound from the calling {@link android.app.Activity}.
     *
     * @param intent The {@link Intent} that binds to this {@link Service}.
     * @return Always {@code true}.
     */
    @Override
    public boolean onUnbind(Intent intent)
        {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
        }

    /** Service lifecycle event for teardown. */
    @Override
    public void onDestroy()
        {
        // Receivers are unregistered before the final save below, so none of the loader, saver or
        // downloader broadcasts reach this service after teardown.
        if (this.downloaderReceiver != null)
            {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
            }

        if (this.saverReceiver != null)
            {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
            }

        if (this.loaderReceiver != null)
            {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
            }

        // savingFileName was cleared above, so a save of the same file already in progress does
        // not block this one. If nothing is loaded, loadedFileName is empty and nothing is saved.
        this.saveCache(this.loadedFileName);

        if (this.cache != null)
            {
            // The listener is detached before the cache is dropped, so the store stops calling
            // back into this service.
            this.cache.setListener(null);
            }

        // From here on, every delegating method takes its null branch.
        this.cache = null;
        } //onDestroy
    //endregion Service
    } //AudioCacheService
//endregion AudioCacheService
