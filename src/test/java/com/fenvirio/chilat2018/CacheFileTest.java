/*
 * Checks that the store survives SAVE_CACHE and LOAD_CACHE, that the default name applies when
 * none is given, that failures broadcast ERROR without losing the store, and that requestLoad
 * saves the current cache before switching. run sends an action and waits for its broadcast; a
 * second host stands for a fresh service reading the files the first one wrote.
 */
package com.fenvirio.chilat2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving, loading and switching caches through {@link AudioCacheService}.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
   {
    /** A clip URI; nothing is fetched from it. */
    private static final String URI = "http://127.0.0.1:1/clip.mp3";

    /** The extra that names a cache file. */
    private static final String FILENAME = "com.fenvirio.chilat2018.extra.FILENAME";

    /** The host around the service. */
    private final AndroidHost host = new AndroidHost();

    /**
     * Sends an action and runs the host until the named broadcast arrives anew.
     *
     * @param h The host.
     * @param action The action, such as SAVE_CACHE.
     * @param filename The FILENAME extra, or null for none.
     * @param broadcast The broadcast to wait for, such as SAVED.
     */
    private static void run(AndroidHost h, String action, String filename, String broadcast) throws Exception
        {
        // Clearing first makes last find only a broadcast caused by this action, not one left from
        // an earlier step.
        h.broadcasts.clear();
        // A null filename sends no extra at all, so the service falls back to its default name.
        h.send(action, (filename != null) ? "FILENAME" : null, filename);
        h.runUntil(() -> h.last(broadcast) != null);
        } //run

    /**
     * A saved cache loads into a fresh service with the same items.
     */
    @Test
    public void saveAndLoad() throws Exception
        {
        this.host.service.updateItem(URI, 42, CacheStatus.DOWNLOADED);
        this.host.service.setFilePath(URI, "/x");
        this.host.service.markComplete(URI, true);
        run(this.host, "SAVE_CACHE", "x.dat", "SAVED");
        assertEquals("x.dat", this.host.last("SAVED").getStringExtra(FILENAME));

        // A second host is a new service instance, so the item can only come from x.dat.
        final AndroidHost next = new AndroidHost();
        run(next, "LOAD_CACHE", "x.dat", "LOADED");
        final CacheItem item = next.service.getItem(URI);
        assertEquals(URI, item.getUri());
        assertEquals("/x", item.getFilePath());
        assertEquals(42, item.getSize());
        assertEquals(CacheStatus.DOWNLOADED, item.getStatus());
        assertTrue(item.isComplete());
        assertEquals("x.dat", next.service.loadedFileName);
        } //saveAndLoad

    /**
     * Without FILENAME both actions use the default file name.
     */
    @Test
    public void defaultFileName() throws Exception
        {
        this.host.service.setStatus(URI, CacheStatus.READY);
        run(this.host, "SAVE_CACHE", null, "SAVED");
        // Added after the save, so it must vanish when the default file is loaded back.
        this.host.service.setStatus("other", CacheStatus.READY);
        run(this.host, "LOAD_CACHE", null, "LOADED");
        assertEquals("com.fenvirio.chilat2018_cache.dat", this.host.last("LOADED").getStringExtra(FILENAME));
        assertFalse(this.host.service.containsItem("other"));
        assertTrue(this.host.service.containsItem(URI));
        } //defaultFileName

    /**
     * A failed save and a missing file broadcast ERROR; the cache stays.
     */
    @Test
    public void failuresBroadcastError() throws Exception
        {
        // The name points into a subdirectory that was never created, so the save cannot write the
        // file.
        run(this.host, "SAVE_CACHE", "no/such.dat", "ERROR");
        this.host.service.setStatus(URI, CacheStatus.READY);
        run(this.host, "LOAD_CACHE", "never.dat", "ERROR");
        assertTrue(this.host.service.containsItem(URI));
        // Neither failure sets a loaded file name; it stays empty.
        assertEquals("", this.host.service.loadedFileName);
        } //failuresBroadcastError

    /**
     * With cache a loaded, requestLoad(b) saves a, then loads b once that save ends.
     */
    @Test
    public void switchCaches() throws Exception
        {
        // b.dat is saved while the store is empty, so loading it later must drop URI.
        run(this.host, "SAVE_CACHE", "b.dat", "SAVED");
        run(this.host, "SAVE_CACHE", "a.dat", "SAVED");
        run(this.host, "LOAD_CACHE", "a.dat", "LOADED");
        this.host.service.setStatus(URI, CacheStatus.READY);
        this.host.broadcasts.clear();

        this.host.service.requestLoad("b.dat");
        this.host.runUntil(() -> this.host.last("LOADED") != null);
        // The SAVED from the switch names a.dat, the cache loaded before, and arrives before
        // LOADED.
        assertEquals("a.dat", this.host.last("SAVED").getStringExtra(FILENAME));
        assertEquals("b.dat", this.host.service.loadedFileName);
        assertFalse(this.host.service.containsItem(URI));

        // Loading a.dat again shows URI was written by the save inside requestLoad.
        run(this.host, "LOAD_CACHE", "a.dat", "LOADED");
        assertTrue(this.host.service.containsItem(URI));
        } //switchCaches
    } //CacheFileTest
