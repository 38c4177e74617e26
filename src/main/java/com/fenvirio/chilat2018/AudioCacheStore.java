package com.fenvirio.chilat2018;

/**
 * A store of audio cache items, keyed by the URI of their source audio clip.
 *
 * @see AudioCacheMap
 * @see AudioCacheService
 */
public interface AudioCacheStore
   {
    /**
     * Sets the listener told of each status change of an item.
     *
     * @param listener A callback listener to receive cache events, maybe null.
     */
    void setListener(CacheListener listener);

    /**
     * Updates the size of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param sizeToSet The new size of the item.
     */
    void setSize(String fromUri, int sizeToSet);

    /**
     * Updates the size and the status of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param sizeToSet The new size of the item.
     * @param statusToSet The new status of the item.
     */
    void updateItem(String fromUri, int sizeToSet, CacheStatus statusToSet);

    /**
     * Updates the status of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param statusToSet The new status of the item.
     */
    void setStatus(String fromUri, CacheStatus statusToSet);

    /**
     * Updates the file path of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param pathToSet A normalized path on the device's file system.
     */
    void setFilePath(String fromUri, String pathToSet);

    /**
     * Marks whether an item is fully downloaded or not, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param complete Set {@link true} if the item is completely downloaded, {@link false} otherwise.
     */
    void markComplete(String fromUri, boolean complete);

    /**
     * The item stored for a URI.
     *
     * @param fromUri Source audio clip URI.
     * @return The item, {@link CacheItem#empty()} if there is none; never null.
     */
    CacheItem getItem(String fromUri);

    /**
     * Whether the URI is stored and completely downloaded.
     *
     * @param fromUri Source audio clip URI.
     * @return True if the item is cached, false otherwise.
     */
    boolean isCached(String fromUri);

    /**
     * Whether the URI is stored, complete or not.
     *
     * @param fromUri Source audio clip URI.
     * @return True if the item exists in the store, false otherwise.
     */
    boolean containsItem(String fromUri);

    /**
     * The directory that cached files are stored in.
     *
     * @return Directory path, maybe empty but never null.
     */
    String getCacheDirectory();

    /**
     * The file path of an item.
     *
     * @param fromUri Source audio clip URI.
     * @return Path on the device's file system, empty if there is none.
     */
    String getFilePath(String fromUri);

    /**
     * The status of an item.
     *
     * @param fromUri Source audio clip URI.
     * @return The status, {@link CacheStatus#NONE} if the item is missing.
     */
    CacheStatus getStatus(String fromUri);

    /**
     * The path an item's download is written to until it is complete.
     *
     * @param fromUri Source audio clip URI.
     * @return Path on the device's file system, empty if the item has no file path.
     */
    String getTempPath(String fromUri);

    /**
     * Builds a path in the cache directory, unique to the URI.
     *
     * @param fromUri Source audio clip URI.
     * @return Path on the device's file system.
     */
    String buildPath(String fromUri);
    } //AudioCacheStore
