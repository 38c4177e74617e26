/*
 * Fetches one URL per start request into a file and reports each stage by broadcast.
 * onStartCommand records the source URI in a shared set and starts a thread running download; a
 * CANCEL request, or the end of any transfer, goes through finish, which drops the URI and stops
 * the service once the set is empty. The download loop checks that set before every write, so
 * removing a URI is how a running transfer is told to stop. Bytes go to a part file that is
 * renamed onto TO_PATH only after the whole body has arrived.
 */
package com.fenvirio.chilat2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads files over HTTP, each on a worker thread of its own.
 *
 * A download is written to a temporary path beside its destination and moved there
 * when it is complete. Its progress goes out as broadcasts, which
 * {@link FileDownloaderReceiver} hears.
 */
public class FileDownloader
   extends Service
   {
    /** Source URIs of the transfers in progress; cancelling one removes it. */
    private final Set<String> transfers = ConcurrentHashMap.newKeySet();

    /**
     * Starts a download, or cancels one with the action
     * {@code com.fenvirio.chilat2018.FileDownloader.action.CANCEL}.
     *
     * @param intent The {@link Intent} passed.
     * @param flags Sending flags.
     * @param startId Start request ID.
     * @return {@link Service#START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
        {
        // ConcurrentHashMap key sets reject null keys, so both paths below need FROM_URI; the set
        // is concurrent because worker threads read it while the main thread edits it.
        final String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");

        if ("com.fenvirio.chilat2018.FileDownloader.action.CANCEL".equals(intent.getAction()))
            {
            this.finish(fromUri);
            }
        else
            {
            // Added before the thread starts, so the loop's first check already sees it; the set
            // holds each URI once, so two transfers of the same URI share one entry.
            this.transfers.add(fromUri);
            new Thread(() -> this.download(intent)).start();
            }

        return Service.START_NOT_STICKY;
        } //onStartCommand

    /**
     * Downloads one file and broadcasts how it went.
     *
     * @param intent The {@link Intent} that requested the download.
     */
    private void download(Intent intent)
        {
        final String fromUri = intent.getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.fenvirio.chilat2018.extra.TO_PATH");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenvirio.chilat2018.extra.UNACCEPTABLE_MIME_TYPES");
        // The part file is the only file written; TO_PATH is touched only by the rename below.
        final File part = new File(AudioCacheMap.tempPathOf(toPath));

        try
            {
            final HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
            c.setRequestProperty("Accept", intent.getStringExtra("com.fenvirio.chilat2018.extra.ACCEPT_HEADER"));

            // getInputStream throws for an HTTP error status.
            try (InputStream in = c.getInputStream())
                {
                // String.valueOf turns a missing Content-Type into "null"; the media type is the
                // text before any ';', so "text/html; charset=utf-8" is compared as "text/html".
                final String type = String.valueOf(c.getContentType()).split(";")[0].trim();

                if (unacceptable != null && unacceptable.contains(type))
                    {
                    throw new IOException("Unacceptable content type " + type);
                    }

                // DOWNLOADING goes out only after the response opened without an HTTP error and
                // its type passed, before any byte is written.
                this.sendBroadcast(this.event("DOWNLOADING", fromUri)
                    .putExtra("com.fenvirio.chilat2018.extra.TO_PATH", toPath));

                try (OutputStream out = new FileOutputStream(part))
                    {
                    final byte[] buffer = new byte[8192];

                    // read returns -1 at end of stream; the cancellation check runs before each
                    // write, so after a cancel at most the one buffer just read, up to 8192 bytes,
                    // is dropped.
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                        {
                        if (!this.transfers.contains(fromUri))
                            {
                            throw new IOException("Cancelled");
                            }

                        out.write(buffer, 0, n);
                        }
                    }
                }

            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the same cleanup.
            if (!part.renameTo(new File(toPath)))
                {
                throw new IOException("Could not move " + part + " to " + toPath);
                }

            this.sendBroadcast(this.event("DOWNLOADED", fromUri)
                .putExtra("com.fenvirio.chilat2018.extra.TO_PATH", toPath)
                .putExtra("com.fenvirio.chilat2018.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", false)));
            }
        catch (IOException | RuntimeException e)
            {
            // After a failed rename this removes the complete body; if the failure came before the
            // stream opened there is no part file and nothing happens.
            part.delete();

            // The URI is still present unless a CANCEL removed it, because finish runs only in the
            // finally block; for example an HTML answer broadcasts ERROR with ERROR_MESSAGE
            // "java.io.IOException: Unacceptable content type text/html".
            if (this.transfers.contains(fromUri))
                {
                this.sendBroadcast(this.event("ERROR", fromUri)
                    .putExtra("com.fenvirio.chilat2018.extra.ERROR_MESSAGE", e.toString()));
                }
            else
                {
                this.sendBroadcast(this.event("CANCELLED", fromUri));
                }
            }
        finally
            {
            this.finish(fromUri);
            }
        } //download

    /**
     * Builds a broadcast about a transfer.
     *
     * @param name The last part of the broadcast action.
     * @param fromUri Source URI of the transfer.
     * @return The broadcast intent.
     */
    private Intent event(String name, String fromUri)
        {
        // With CATEGORY_DEFAULT added, a receiver hears these broadcasts only if its filter lists
        // that category.
        return new Intent("com.fenvirio.chilat2018.FileDownloader.broadcast." + name)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.fenvirio.chilat2018.extra.FROM_URI", fromUri);
        } //event

    /**
     * Ends a transfer, which cancels it if it still runs, and stops the service once no transfer is left.
     *
     * @param fromUri Source URI of the transfer.
     */
    private void finish(String fromUri)
        {
        this.transfers.remove(fromUri);

        if (this.transfers.isEmpty())
            {
            this.stopSelf();
            }
        } //finish

    /**
     * This service does not bind.
     *
     * @param intent The {@link Intent} passed.
     * @return null.
     */
    @Override
    public IBinder onBind(Intent intent)
        {
        // Clients start this service rather than bind to it.
        return null;
        } //onBind
    } //FileDownloader
