/*
 * Checks AudioCacheService through AndroidHost: each test acts through the bound service object or
 * a sent action, runs the host until the expected broadcast or state appears, then asserts on
 * broadcasts, files and the store. JUnit builds a new instance per test, so each test gets its own
 * host and started service.
 */
package com.fenvirio.chilat2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starting, editing, deleting and stopping through {@link AudioCacheService}, and the rules of {@link AudioCacheMap}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
   {
    /** A clip URI; nothing is fetched from it. */
    private static final String URI = "http://127.0.0.1:1/clip.mp3";

    /** The host around the service. */
    private final AndroidHost host = new AndroidHost();

    /**
     * The binder gives the started service, and its store works.
     */
    @Test
    public void startAndBind()
        {
        // The binder must return the object Robolectric created, or calls through it would reach a
        // different store.
        assertSame(this.host.controller.get(), this.host.service);
        this.host.service.setFilePath(URI, "/x");
        assertEquals("/x", this.host.service.getFilePath(URI));
        } //startAndBind

    /**
     * A status edit changes the item and goes out as STATUS_CHANGE and to the listener.
     */
    @Test
    public void editGoesOutAsStatusChange() throws Exception
        {
        final List<String> heard = new ArrayList<>();
        this.host.service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
        // updateItem sets size and status in one call, and the test expects one listener call, not
        // one per field.
        this.host.service.updateItem(URI, 42, CacheStatus.READY);
        // STATUS_CHANGE arrives only once the main looper idles, hence runUntil rather than an
        // immediate check.
        this.host.runUntil(() -> this.host.last("STATUS_CHANGE") != null);

        final Intent change = this.host.last("STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra("com.fenvirio.chilat2018.extra.STATUS"));
        assertEquals(URI, change.getStringExtra("com.fenvirio.chilat2018.extra.FILE"));
        assertEquals(List.of(URI + " READY"), heard);
        assertEquals(42, this.host.service.getItem(URI).getSize());
        assertEquals(CacheStatus.READY, this.host.service.getStatus(URI));
        } //editGoesOutAsStatusChange

    /**
     * onDestroy saves the loaded cache under its name; afterwards the store is neutral.
     */
    @Test
    public void destroySavesLoadedCache() throws Exception
        {
        // Saving first creates a.dat, so the load that follows succeeds and sets the loaded name.
        this.host.send("SAVE_CACHE", "FILENAME", "a.dat");
        this.host.runUntil(() -> this.host.last("SAVED") != null);
        this.host.send("LOAD_CACHE", "FILENAME", "a.dat");
        this.host.runUntil(() -> this.host.last("LOADED") != null);
        // These edits come after the load, so finding them in the reloaded file shows that destroy
        // wrote them.
        this.host.service.setFilePath(URI, "/x");
        this.host.service.markComplete(URI, true);

        this.host.controller.destroy();
        assertFalse(this.host.service.isCached(URI));
        assertFalse(this.host.service.containsItem(URI));
        // The neutral store answers with an empty path, status NONE and an item with an empty URI,
        // not with null.
        assertEquals("", this.host.service.getFilePath(URI));
        assertEquals(CacheStatus.NONE, this.host.service.getStatus(URI));
        assertEquals("", this.host.service.getItem(URI).getUri());

        // One pass delivers whatever the destroy left queued before a second host starts.
        this.host.runUntil(() -> true);
        final AndroidHost next = new AndroidHost();
        next.send("LOAD_CACHE", "FILENAME", "a.dat");
        next.runUntil(() -> next.last("LOADED") != null);
        assertTrue(next.service.isCached(URI));
        } //destroySavesLoadedCache

    /**
     * DELETE removes a cached file, resets the item and broadcasts DELETED.
     */
    @Test
    public void deleteCachedClip() throws Exception
        {
        // buildPath is the path the service itself uses; its directory may not exist yet, hence
        // mkdirs.
        final File file = new File(this.host.service.buildPath(URI));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        this.host.service.setFilePath(URI, file.getPath());
        this.host.service.markComplete(URI, true);

        this.host.send("DELETE", "FROM_URI", URI);
        this.host.runUntil(() -> this.host.last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(URI, this.host.last("DELETED").getStringExtra("com.fenvirio.chilat2018.extra.FROM_URI"));
        assertEquals(file.getPath(), this.host.last("DELETED").getStringExtra("com.fenvirio.chilat2018.extra.TO_PATH"));
        // Deleting keeps the item in the store with status READY rather than removing it.
        assertEquals(CacheStatus.READY, this.host.service.getStatus(URI));
        assertFalse(this.host.service.isCached(URI));
        } //deleteCachedClip

    /**
     * A file already gone resets the item without DELETED; an uncached URI is refused.
     */
    @Test
    public void deleteWithoutFile() throws Exception
        {
        // Refused because the URI is not cached.
        assertFalse(this.host.service.deleteCached(URI));
        // The path is set but no file is written, so the delete finds nothing to remove.
        this.host.service.setFilePath(URI, this.host.service.buildPath(URI));
        this.host.service.markComplete(URI, true);

        assertTrue(this.host.service.deleteCached(URI));
        this.host.runUntil(() -> true);
        assertFalse(this.host.service.isCached(URI));
        assertEquals(CacheStatus.READY, this.host.service.getStatus(URI));
        // The test expects true with no DELETED, so the return value reports the reset, not a
        // removed file.
        assertNull(this.host.last("DELETED"));
        } //deleteWithoutFile

    /**
     * The map's rules: a setter adds a missing item, and only a complete item is cached.
     */
    @Test
    public void mapRules()
        {
        final AudioCacheMap map = new AudioCacheMap();
        // setSize on an absent URI creates the item, but it counts as cached only after
        // markComplete.
        map.setSize(URI, 7);
        assertTrue(map.containsItem(URI));
        assertFalse(map.isCached(URI));
        map.markComplete(URI, true);
        assertTrue(map.isCached(URI));
        } //mapRules
    } //AudioCacheServiceTest
