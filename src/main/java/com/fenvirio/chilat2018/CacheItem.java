/*
 * Holds one clip's metadata in package-visible fields that AudioCacheMap writes directly, with
 * public getters for readers. Only uri is fixed at construction.
 */
package com.fenvirio.chilat2018;

/**
 * The metadata of one cached audio clip.
 */
public class CacheItem
   {
    /** Source audio clip URI. */
    final String uri;

    /** Path of the cached file, maybe empty. */
    String filePath = "";

    /** Size of the item. */
    int size;

    /** Status of the item. */
    CacheStatus status = CacheStatus.NONE;

    /** Whether the item is completely downloaded. */
    boolean complete;

    /**
     * Creates an item with no file, size or status.
     *
     * @param fromUri Source audio clip URI.
     */
    CacheItem(String fromUri)
        {
        // The other fields keep their defaults: empty path, size 0, status NONE and not complete,
        // which matches what the getters report for a missing URI.
        this.uri = fromUri;
        } //CacheItem

    /**
     * An item that stands for no item.
     *
     * @return A new item with an empty URI.
     */
    public static CacheItem empty()
        {
        // Each call returns a new instance, so a caller that changes the fields of one empty item
        // does not affect any other.
        return new CacheItem("");
        } //empty

    /**
     * Source audio clip URI.
     *
     * @return The URI, empty for no item.
     */
    public String getUri()
        {
        // An empty URI marks an item that getItem made up for a URI the map lacks.
        return this.uri;
        } //getUri

    /**
     * Path of the cached file.
     *
     * @return The path, maybe empty.
     */
    public String getFilePath()
        {
        return this.filePath;
        } //getFilePath

    /**
     * Size of the item.
     *
     * @return The size.
     */
    public int getSize()
        {
        return this.size;
        } //getSize

    /**
     * Status of the item.
     *
     * @return The status.
     */
    public CacheStatus getStatus()
        {
        return this.status;
        } //getStatus

    /**
     * Whether the item is completely downloaded.
     *
     * @return True if complete, false otherwise.
     */
    public boolean isComplete()
        {
        return this.complete;
        } //isComplete
    } //CacheItem
