/*
 * Runs as a started service that writes one AudioCacheMap, taken from the AUDIO_CACHE extra, to
 * the private app file named by FILENAME. It flattens the map into a pooled Parcel with
 * writeToParcel and writes the marshalled bytes, which are the same bytes AudioCacheLoader later
 * unmarshalls. In every case it broadcasts SAVED or ERROR with the filename, for
 * AudioCacheSaverReceiver to match against savingFileName.
 */
package com.fenvirio.chilat2018;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A service that writes an {@link AudioCacheMap}, as its parcel, to a file in the app's files folder.
 */
public class AudioCacheSaver
   extends Service
   {
    /**
     * Writes the map given as AUDIO_CACHE to the file named by FILENAME, broadcasts
     * SAVED or ERROR, and stops.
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
        final AudioCacheMap map = intent.getParcelableExtra("com.fenvirio.chilat2018.extra.AUDIO_CACHE");
        final Parcel p = Parcel.obtain();
        String result = "SAVED";

        // MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
        try (FileOutputStream out = this.openFileOutput(filename, Context.MODE_PRIVATE))
            {
            map.writeToParcel(p, 0);
            out.write(p.marshall());
            }
        catch (IOException | RuntimeException e)
            {
            // A missing AUDIO_CACHE extra leaves map null, and that case also ends here through
            // the RuntimeException branch.
            result = "ERROR";
            }
        finally
            {
            p.recycle();
            }

        this.sendBroadcast(new Intent("com.fenvirio.chilat2018.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.fenvirio.chilat2018.extra.FILENAME", filename));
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
    } //AudioCacheSaver
