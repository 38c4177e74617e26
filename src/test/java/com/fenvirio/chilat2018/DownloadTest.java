/*
 * Runs real downloads against an HttpServer on the loopback address, so FileDownloader,
 * FileDownloaderReceiver and AudioCacheService work together: AndroidHost hands on the intents the
 * service starts, a worker thread fetches from the server, and the receiver turns the broadcasts
 * into cache state. Each test instance opens its own server on a free port, and stopServer closes
 * it after the test. The paths serve a normal clip, a page of a refused type, and a clip slow
 * enough to cancel mid-transfer.
 */
package com.fenvirio.chilat2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloading, reusing and cancelling clips through {@link AudioCacheService}, from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
   {
    /** The bytes of the served clip. */
    private static final byte[] CLIP = {73, 68, 51, 4, 0, 0, 1, 2, 3};

    /** The host around the service. */
    private final AndroidHost host = new AndroidHost();

    /** Requests for the clip. */
    private final AtomicInteger clipRequests = new AtomicInteger();

    /** The local server. */
    private final HttpServer server;

    /**
     * Serves a clip, an HTML page, and a clip that comes slowly.
     */
    public DownloadTest() throws Exception
        {
        // Port 0 takes any free port, read back in url; backlog 0 leaves the queue length to the
        // system.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/clip.mp3", x ->
            {
            // Counted so reuse can tell a cached answer from a second fetch.
            this.clipRequests.incrementAndGet();
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of nine bytes, written whole before the exchange closes.
            x.sendResponseHeaders(200, CLIP.length);
            x.getResponseBody().write(CLIP);
            x.close();
            });
        this.server.createContext("/page", x ->
            {
            // The charset parameter makes the type check strip it: FileDownloader compares
            // "text/html".
            x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html></html>".getBytes());
            x.close();
            });
        this.server.createContext("/slow.mp3", x ->
            {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body; 200 chunks 50 ms apart take about ten seconds, long
            // enough for cancel to catch the transfer running.
            x.sendResponseHeaders(200, 0);

            try (OutputStream out = x.getResponseBody())
                {
                for (int i = 0; i < 200; i++)
                    {
                    out.write(CLIP);
                    out.flush();
                    Thread.sleep(50);
                    }
                }
            catch (Exception e)
                {
                // the client went away
                }
            });
        this.server.start();
        } //DownloadTest

    /**
     * Stops the server.
     */
    @After
    public void stopServer()
        {
        this.server.stop(0);
        } //stopServer

    /**
     * A URL on the local server.
     *
     * @param path The path on the server.
     * @return The URL.
     */
    private String url(String path)
        {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
        } //url

    /**
     * DOWNLOAD fetches the clip into the item's path and broadcasts DOWNLOADING, then DOWNLOADED.
     */
    @Test
    public void download() throws Exception
        {
        final String uri = this.url("/clip.mp3");
        final Intent i = new Intent("com.fenvirio.chilat2018.AudioCache.action.DOWNLOAD")
            .putExtra("com.fenvirio.chilat2018.extra.FROM_URI", uri)
            .putExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", true);
        // Sent straight to onStartCommand with start ID 2, so AUTOPLAY true travels through
        // FileDownloader's DOWNLOADED and the receiver to the service's DOWNLOADED.
        this.host.service.onStartCommand(i, 0, 2);
        this.host.runUntil(() -> this.host.last("DOWNLOADED") != null);

        assertArrayEquals(CLIP, Files.readAllBytes(new File(this.host.service.getFilePath(uri)).toPath()));
        // Order is compared by position in the recorded list.
        assertTrue(this.host.broadcasts.indexOf(this.host.last("DOWNLOADING")) < this.host.broadcasts.indexOf(this.host.last("DOWNLOADED")));
        assertTrue(this.host.last("DOWNLOADED").getBooleanExtra("com.fenvirio.chilat2018.extra.AUTOPLAY", false));
        assertTrue(this.host.service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, this.host.service.getStatus(uri));
        } //download

    /**
     * An HTML answer is an ERROR; an empty URI or no connectivity starts nothing.
     */
    @Test
    public void refusedDownloads() throws Exception
        {
        final String page = this.url("/page");
        // true means the request started; the failure shows up later as ERROR once the worker has
        // seen the content type.
        assertTrue(this.host.service.downloadAudio(page, false, false));
        this.host.runUntil(() -> this.host.last("ERROR") != null);
        assertEquals(CacheStatus.ERROR, this.host.service.getStatus(page));
        // Nothing is at the item's path because the part file is deleted and never renamed.
        assertFalse(new File(this.host.service.getFilePath(page)).exists());

        assertFalse(this.host.service.downloadAudio("", false, false));
        final ConnectivityManager cm = (ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(this.host.service.downloadAudio(this.url("/clip.mp3"), false, false));
        // The page request was already drained by runUntil, so an empty queue shows the two
        // refused calls started nothing.
        assertNull(shadowOf(this.host.app).getNextStartedService());
        } //refusedDownloads

    /**
     * A cached clip is reused without a request; with its file gone it is fetched again.
     */
    @Test
    public void reuse() throws Exception
        {
        final String uri = this.url("/clip.mp3");
        this.host.service.downloadAudio(uri, false, false);
        this.host.runUntil(() -> this.host.service.getStatus(uri) == CacheStatus.DOWNLOADED);

        // The server's count stays 1, so this answer came from the cache, and the status
        // afterwards is READY.
        assertTrue(this.host.service.downloadAudio(uri, false, true));
        this.host.runUntil(() -> this.host.last("ALREADY_IN_CACHE") != null);
        assertEquals(CacheStatus.READY, this.host.service.getStatus(uri));
        assertEquals(1, this.clipRequests.get());

        // Removing the file alone makes the next call fetch again, bringing the count to 2.
        new File(this.host.service.getFilePath(uri)).delete();
        assertTrue(this.host.service.downloadAudio(uri, false, false));
        this.host.runUntil(() -> this.host.service.getStatus(uri) == CacheStatus.DOWNLOADED);
        assertEquals(2, this.clipRequests.get());
        } //reuse

    /**
     * cancelDownload while DOWNLOADING stops the transfer and leaves no file.
     */
    @Test
    public void cancel() throws Exception
        {
        final String uri = this.url("/slow.mp3");
        this.host.service.downloadAudio(uri, false, false);
        // DOWNLOADING is set when the receiver hears FileDownloader's DOWNLOADING, sent after the
        // response headers arrive, and it is the state cancelDownload acts in.
        this.host.runUntil(() -> this.host.service.getStatus(uri) == CacheStatus.DOWNLOADING);

        // The CANCEL reaches FileDownloader on the next runUntil pass; its loop then throws,
        // deletes the part file and broadcasts CANCELLED, which the receiver writes to the item.
        this.host.service.cancelDownload(uri);
        this.host.runUntil(() -> this.host.service.getStatus(uri) == CacheStatus.CANCELLED);
        assertFalse(new File(this.host.service.getFilePath(uri)).exists());
        // The part file is checked too, since a cancel never renames it onto the final path.
        assertFalse(new File(this.host.service.getTempPath(uri)).exists());
        } //cancel
    } //DownloadTest
