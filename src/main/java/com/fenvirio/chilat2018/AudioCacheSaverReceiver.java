/*
 * Applies the saver's replies to an AudioCacheService's shared fields. SAVED, CANCELLED and ERROR
 * are each accepted only when FILENAME equals service.savingFileName. An accepted reply broadcasts
 * the outcome, clears saving and savingFileName, and then starts any load held in pendingFileName.
 * The three branches differ only in which outcome they broadcast, so a load waiting behind a save
 * runs whether or not the save worked. The service's cache map is never changed here.
 */
package com.fenvirio.chilat2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
     * Save events from the {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver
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
    	public AudioCacheSaverReceiver(AudioCacheService s)
        	{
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
            // An intent with no action, or with one this receiver does not handle, matches no
            // branch and is ignored.
            String action = intent.getAction();

            if ("com.fenvirio.chilat2018.AudioCacheSaver.broadcast.SAVED".equals(action))
                {
                // Example: savingFileName is "a.bin" and pendingFileName is "b.bin". A SAVED reply
                // for "a.bin" broadcasts, clears the saving state, calls loadCache("b.bin") and
                // then empties pendingFileName.
                String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

                // Only the file recorded in savingFileName is accepted. A missing or different
                // name leaves the saving state as it is.
                if (filename == null || !filename.equals(this.service.savingFileName))
                    {
                    // reject irrelevant message
                    }
                else
                    {
                    this.service.broadcastSaved(filename);
                    // The saving state is cleared before loadCache runs, so the follow-up load
                    // starts from a clear state.
                    this.service.saving = false;
                    // Once savingFileName is emptied, a second reply for the same save misses the
                    // match and does nothing.
                    this.service.savingFileName = "";

                    // A load queued by requestLoad runs once the save ends, whether the save
                    // succeeded, was cancelled or failed.
                    if (this.service.pendingFileName != null
                    && this.service.pendingFileName.length() > 0)
                        {
                        this.service.loadCache(this.service.pendingFileName);
                        // loadCache clears pendingFileName only when it starts that file. This
                        // also clears it when loadCache returned early, for example because the
                        // file was already loading.
                        this.service.pendingFileName = "";
                        }
                    }
                }
            else if ("com.fenvirio.chilat2018.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

                // A reply naming a file other than the one being saved leaves savingFileName and
                // pendingFileName alone, so the queued load keeps waiting for the right reply.
                if (filename == null || !filename.equals(this.service.savingFileName))
                    {
                    // reject irrelevant message
                    }
                else
                    {
                    // Apart from broadcasting CANCELLED, a cancelled save follows the same path as
                    // a successful one.
                    this.service.broadcastCancelled(filename);
                    this.service.saving = false;
                    this.service.savingFileName = "";

                    if (this.service.pendingFileName != null
                    && this.service.pendingFileName.length() > 0)
                        {
                        // This is the same hand-off as after SAVED: the queued file is loaded and
                        // the queue is emptied.
                        this.service.loadCache(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                        }
                    }
                }
            else if ("com.fenvirio.chilat2018.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");

                if (filename == null || !filename.equals(this.service.savingFileName))
                    {
                    // reject irrelevant message
                    }
                else
                    {
                    // The error broadcast carries neither the filename nor a message.
                    this.service.broadcastError();
                    // A failure clears the same state as a success, so the service no longer
                    // records a save in progress.
                    this.service.saving = false;
                    this.service.savingFileName = "";

                    if (this.service.pendingFileName != null
                    && this.service.pendingFileName.length() > 0)
                        {
                        // The queued load is started even after a failed save.
                        this.service.loadCache(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                        }
                    }
                }
            }
    	} //AudioCacheSaverReceiver
