/*
 * Runs as a started service that turns one saved cache file back into an AudioCacheMap.
 * onStartCommand reads the whole file named by the FILENAME extra into a byte array, unmarshalls
 * it into a pooled Parcel and rebuilds the map with AudioCacheMap.CREATOR. It then broadcasts
 * LOADED with the map, or ERROR, and both carry the filename so AudioCacheLoaderReceiver can match
 * the reply to the load it asked for.
 */
package com.fenvirio.chilat2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A service that reads an {@link AudioCacheMap} from a file that {@link AudioCacheSaver} wrote.
 */
public class AudioCacheLoader
   extends Service
   {
    /**
     * Reads the map from the file named by FILENAME, broadcasts LOADED with the map
     * as AUDIO_CACHE, or ERROR, and stops.
     *
     * @param intent The {@link Intent} passed.
     * @param flags Sending flags.
     * @param startId Start request ID.
     * @return {@link Service#START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        final String filename = intent.getStringExtra("com.fenvirio.chilat2018.extra.FILENAME");
        final Parcel p = Parcel.obtain();
        Intent result;

        try (DataInputStream in = new DataInputStream(this.openFileInput(filename)))
            {
            // The array is sized from the file's current length, and readFully must fill it
            // completely, so a file shorter than that length ends in ERROR.
            final byte[] bytes = new byte[(int) this.getFileStreamPath(filename).length()];
            in.readFully(bytes);
            p.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position after the data, so it is rewound for createFromParcel
            // to start at the item count.
            p.setDataPosition(0);
            result = new Intent("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.LOADED")
                .putExtra("com.fenvirio.chilat2018.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(p));
            }
        catch (IOException | RuntimeException e)
            {
            // Any IOException, or a RuntimeException such as CacheStatus.valueOf meeting an
            // unknown status name, becomes ERROR.
            result = new Intent("com.fenvirio.chilat2018.AudioCacheLoader.broadcast.ERROR");
            }
        finally
            {
            p.recycle();
            }

        this.sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename));
        // stopSelf(startId) stops the service only if no later start request has arrived.
        this.stopSelf(startId);
        return Service.START_NOT_STICKY;
        } //onStartCommand

    /**
     * This service does not bind.
     *
     * @param intent The {@link Intent} passed.
     * @return null.
     */
    @Override
    public IBinder onBind(Intent intent)
        {
        return null;
        } //onBind
    } //AudioCacheLoader
