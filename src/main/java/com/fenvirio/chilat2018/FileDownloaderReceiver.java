/*
 * Turns FileDownloader's progress broadcasts into cache updates on the owning AudioCacheService
 * and into that service's own broadcasts. Each branch reads FROM_URI and acts only when the URI is
 * non-empty and already an item of service.cache, so the item must exist before the download is
 * requested. Status is always written to the cache before the service broadcasts, so anyone
 * reading the cache on hearing a broadcast sees the new state.
 */
package com.fenvirio.chilat2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
     * Downloader task message receiver.
     */
    public class FileDownloaderReceiver
    	extends BroadcastReceiver
    	{
    	/**
    	 * The service whose cache this receiver updates.
    	 */
    	final AudioCacheService service;

    	/**
    	 * Creates a receiver for the given service.
    	 *
    	 * @param s The owning service.
    	 */
    	public FileDownloaderReceiver(AudioCacheService s)
        	{
        	// The receiver reads and writes service.cache directly, so it must be registered with
        	// the service whose cache holds the items.
        	this.service = s;
        	}

        /**
         * Remote signal handler.
         *
         * @param context The receiving context.
         * @param intent The broadcast intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // A null action matches none of the branches.
            String action = intent.getAction();

            // This test stands outside the else-if chain below; since an action equals only one of
            // the strings, a DOWNLOADING broadcast still runs exactly one branch.
            if ("com.fenvirio.chilat2018.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");

                // URIs missing from the current cache metadata are ignored, so broadcasts for
                // items that cache never queued change nothing.
                if (fromUri == null || fromUri.length() <= 0)
                    {
                    // bad URI, do nothing
                    }
                else if (!this.service.cache.containsItem(fromUri))
                    {
                    // bad URI, do nothing
                    }
                else
                    {
                    // TO_PATH is passed on as sent, null included; FileDownloader copies it from
                    // its start request.
                    String toPath = intent.getStringExtra("com.fenvirio.chilat2018.extra.TO_PATH");
                    // DOWNLOADING is the only state in which cancelDownload sends a cancel request
                    // for this item.
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    this.service.broadcastDownloading(fromUri, toPath);
                    }
                }

            if ("com.fenvirio.chilat2018.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    {
                    // bad URI, do not store in cache
                    }
                else if (!this.service.cache.containsItem(fromUri))
                    {
                    // bad URI, do not store in cache
                    }
                else
                    {
                    String toPath = intent.getStringExtra("com.fenvirio.chilat2018.extra.TO_PATH");
                    // markComplete comes before setStatus(DOWNLOADED), so the item is already
                    // complete when its status changes.
                    this.service.cache.markComplete(fromUri, true);
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                    // AUTOPLAY defaults to false when the broadcast omits it.
                    boolean autoplay = intent.getBooleanExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", false);
                    // A download started with AUTOPLAY true thus ends with the service told to
                    // autoplay.
                    this.service.broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            else if ("com.fenvirio.chilat2018.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");

                if (fromUri != null
                && fromUri.length() > 0
                && this.service.cache.containsItem(fromUri))
                    {
                    // A cancellation only changes the item's status. No broadcast is sent to
                    // listeners from here.
                    this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    }
                }
            else if ("com.fenvirio.chilat2018.FileDownloader.broadcast.ERROR".equals(action))
                {
                String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");

                if (fromUri != null
                && fromUri.length() > 0
                && this.service.cache.containsItem(fromUri))
                    {
                    // ERROR is set before broadcasting. A non-empty message goes out through
                    // broadcastFileError, and otherwise the error is broadcast without details.
                    this.service.cache.setStatus(fromUri, CacheStatus.ERROR);

                    // FileDownloader fills this with the exception's toString, such as
                    // "java.io.IOException: Could not move ...".
                    String msg = intent.getStringExtra("com.fenvirio.chilat2018.extra.ERROR_MESSAGE");

                    if (msg != null && msg.length() > 0)
                        {
                        this.service.broadcastFileError(msg);
                        }
                    else
                        {
                        this.service.broadcastError();
                        }
                    }
                }
            }
    	} //FileDownloaderReceiver
