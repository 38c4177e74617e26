/*
 * Applies the loader's replies to an AudioCacheService's shared fields. LOADED, CANCELLED and
 * ERROR are each accepted only when their FILENAME extra equals service.loadingFileName. An
 * accepted reply broadcasts the outcome and then ends the load by clearing loading and
 * loadingFileName. Only LOADED changes the cache: it installs the parcelled map, records
 * loadedFileName, clears a pending request for the same file and attaches a CacheLoadListener, so
 * that later status changes of the map reach the service.
 */
package com.fenvirio.chilat2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
     * Loading events from the {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver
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
    	public AudioCacheLoaderReceiver(AudioCacheService s)
        	{
        	// The receiver keeps the service it was built for, and every reply is matched against
        	// that service's fields.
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
            // An intent with no action, or with an unknown one, matches no branch and is ignored.
            String action = intent.getAction();

            if ("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.LOADED".equals(action))
                {
                // Example: with loadingFileName "cache.bin", a LOADED reply for "old.bin" is
                // ignored and loading stays true until the reply for "cache.bin" arrives.
                String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

                // Broadcasts for any file other than the one being loaded are ignored, including
                // late replies to an earlier request.
                if (filename == null || !filename.equals(this.service.loadingFileName))
                    {
                    // reject irrelevant message
                    }
                else
                    {
                    this.service.loadedFileName = filename;
                    // The loaded map replaces the store outright. The previous cache, and the
                    // listener attached to it, are dropped.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.fenvirio.chilat2018.extra.AUDIO_CACHE");

                    // A pending request for this same file is satisfied by this load.
                    if (filename.equals(this.service.pendingFileName))
                        {
                        this.service.pendingFileName = "";
                        }

                    // The new map is given a CacheLoadListener built from this receiver, not the
                    // service's CacheChangeListener.
                    this.service.cache.setListener(new CacheLoadListener(this));
                    // Listeners are told of the load before the loading flag is cleared.
                    this.service.broadcastLoaded(filename);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                    }
                }
            else if ("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

                if (filename == null || !filename.equals(this.service.loadingFileName))
                    {
                    // reject irrelevant message
                    }
                else
                    {
                    // Cancellation and errors leave loadedFileName and the current cache
                    // unchanged.
                    this.service.broadcastCancelled(filename);
                    // Once both fields are cleared, a repeated reply naming the same file no
                    // longer matches loadingFileName and does nothing.
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                    }
                }
            else if ("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

                if (filename == null || !filename.equals(this.service.loadingFileName))
                    {
                    // reject irrelevant message
                    }
                else
                    {
                    this.service.broadcastError();
                    this.service.loading = false;
                    // The order is the same as in the other branches: the outcome is broadcast
                    // first, then the state is cleared.
                    this.service.loadingFileName = "";
                    }
                }
            }
    	} //AudioCacheLoaderReceiver
