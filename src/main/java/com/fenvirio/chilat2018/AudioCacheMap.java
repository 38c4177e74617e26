/*
 * Holds cache metadata as a LinkedHashMap of CacheItem keyed by source URI, so iteration and the
 * saved parcel keep insertion order. Every setter goes through edit, which creates a blank item
 * for an unknown URI. Getters go through getItem, which returns a fresh empty item instead of null
 * and never adds one. Only setStatus notifies the listener, and only when the status really
 * changes. writeToParcel and CREATOR must agree on one field order, which is also the file format
 * used by the saver and loader, and the listener is never parcelled.
 */
package com.fenvirio.chilat2018;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache metadata: {@link CacheItem}s by the URI of their source audio clip.
 *
 * A setter given a URI that the map lacks adds the item. The map travels between
 * {@link AudioCacheService}, {@link AudioCacheSaver} and {@link AudioCacheLoader} as a
 * {@link Parcelable}, and its parcel is also the form in which it is saved.
 */
public class AudioCacheMap
   implements AudioCacheStore, Parcelable
   {
    /** A map that stands for no loaded cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Rebuilds a map from its parcel. */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
        {
        /**
         * Reads a map written by {@link AudioCacheMap#writeToParcel(Parcel, int)}.
         *
         * @param in The parcel to read.
         * @return The map, without a listener.
         */
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
            {
            // The map is created without a listener, so whoever loads it must attach one, as
            // AudioCacheLoaderReceiver does.
            final AudioCacheMap map = new AudioCacheMap();

            // The loop runs count times, and a count of zero or below yields an empty map. For
            // example, a parcel starting with 2 is read as two five-field records.
            for (int count = in.readInt(); count > 0; count--)
                {
                final CacheItem item = new CacheItem(in.readString());
                item.filePath = in.readString();
                item.size = in.readInt();
                // Status is stored by constant name, so reordering CacheStatus keeps saved files
                // readable, but renaming a constant makes valueOf throw IllegalArgumentException
                // on an older file.
                item.status = CacheStatus.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                // A URI that appears twice keeps the later record, because put replaces the
                // earlier one.
                map.items.put(item.uri, item);
                }

            return map;
            } //createFromParcel

        /**
         * Creates an array of maps.
         *
         * @param size The length of the array.
         * @return An array of nulls.
         */
        @Override
        public AudioCacheMap[] newArray(int size)
            {
            return new AudioCacheMap[size];
            } //newArray
        };

    /** The items, by source audio clip URI. */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /** Told of each status change, maybe null. */
    private CacheListener listener;

    /**
     * The path a download is written to until it is complete.
     *
     * @param filePath The path the complete file is to have, maybe empty.
     * @return The temporary path, empty for an empty path.
     */
    static String tempPathOf(String filePath)
        {
        // Example: "/cache/audio/abc" gives "/cache/audio/abc.part". An empty path stays empty
        // instead of becoming ".part", so an item with no file has no temporary file either.
        return filePath.isEmpty() ? "" : filePath + ".part";
        } //tempPathOf

    /**
     * The item for a URI, added if the map lacks it.
     *
     * @param fromUri Source audio clip URI.
     * @return The stored item.
     */
    private CacheItem edit(String fromUri)
        {
        // computeIfAbsent calls the CacheItem(String) constructor only for a new URI, so an
        // existing item keeps its fields. A new one starts with an empty path, size 0, status NONE
        // and not complete.
        return this.items.computeIfAbsent(fromUri, CacheItem::new);
        } //edit

    /**
     * Sets the listener told of each status change.
     *
     * @param listener A callback listener to receive cache events, maybe null.
     */
    @Override
    public void setListener(CacheListener listener)
        {
        this.listener = listener;
        } //setListener

    /**
     * Updates the size of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param sizeToSet The new size of the item.
     */
    @Override
    public void setSize(String fromUri, int sizeToSet)
        {
        this.edit(fromUri).size = sizeToSet;
        } //setSize

    /**
     * Updates the size and the status of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param sizeToSet The new size of the item.
     * @param statusToSet The new status of the item.
     */
    @Override
    public void updateItem(String fromUri, int sizeToSet, CacheStatus statusToSet)
        {
        // Size is set before status, so a listener that reacts to the status change and reads the
        // item through getItem already sees the new size.
        this.setSize(fromUri, sizeToSet);
        this.setStatus(fromUri, statusToSet);
        } //updateItem

    /**
     * Updates the status of an item, adding the item if it is missing, and tells
     * the listener if the status changed.
     *
     * @param fromUri Source audio clip URI.
     * @param statusToSet The new status of the item.
     */
    @Override
    public void setStatus(String fromUri, CacheStatus statusToSet)
        {
        final CacheItem item = this.edit(fromUri);
        // The old status is read before it is overwritten so that a real change can be told from a
        // repeat. Setting NONE on a new item, or setting the same status twice, notifies nobody.
        final CacheStatus previous = item.status;
        item.status = statusToSet;

        if (previous != statusToSet && this.listener != null)
            {
            this.listener.onStatusChange(fromUri, statusToSet);
            }
        } //setStatus

    /**
     * Updates the file path of an item, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param pathToSet A normalized path on the device's file system.
     */
    @Override
    public void setFilePath(String fromUri, String pathToSet)
        {
        this.edit(fromUri).filePath = pathToSet;
        } //setFilePath

    /**
     * Marks whether an item is fully downloaded or not, adding the item if it is missing.
     *
     * @param fromUri Source audio clip URI.
     * @param complete Set {@link true} if the item is completely downloaded, {@link false} otherwise.
     */
    @Override
    public void markComplete(String fromUri, boolean complete)
        {
        this.edit(fromUri).complete = complete;
        } //markComplete

    /**
     * The item stored for a URI.
     *
     * @param fromUri Source audio clip URI.
     * @return The item, {@link CacheItem#empty()} if there is none.
     */
    @Override
    public CacheItem getItem(String fromUri)
        {
        // A miss returns a new item that is not stored, so changing its fields does not add it to
        // the map.
        final CacheItem item = this.items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
        } //getItem

    /**
     * Whether the URI is stored and completely downloaded.
     *
     * @param fromUri Source audio clip URI.
     * @return True if the item is cached, false otherwise.
     */
    @Override
    public boolean isCached(String fromUri)
        {
        // An unknown URI reads the empty item, whose complete flag is false.
        return this.getItem(fromUri).complete;
        } //isCached

    /**
     * Whether the URI is stored, complete or not.
     *
     * @param fromUri Source audio clip URI.
     * @return True if the item exists in the map, false otherwise.
     */
    @Override
    public boolean containsItem(String fromUri)
        {
        // This is true even for an item whose status is NONE, as long as a setter has created it.
        return this.items.containsKey(fromUri);
        } //containsItem

    /**
     * The directory that cached files are stored in: a folder in the temporary directory,
     * which Android sets to the app's cache directory.
     *
     * @return Directory path.
     */
    @Override
    public String getCacheDirectory()
        {
        // The directory is only named here, not created.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
        } //getCacheDirectory

    /**
     * The file path of an item.
     *
     * @param fromUri Source audio clip URI.
     * @return Path on the device's file system, empty if there is none.
     */
    @Override
    public String getFilePath(String fromUri)
        {
        return this.getItem(fromUri).filePath;
        } //getFilePath

    /**
     * The status of an item.
     *
     * @param fromUri Source audio clip URI.
     * @return The status, {@link CacheStatus#NONE} if the item is missing.
     */
    @Override
    public CacheStatus getStatus(String fromUri)
        {
        return this.getItem(fromUri).status;
        } //getStatus

    /**
     * The path an item's download is written to until it is complete.
     *
     * @param fromUri Source audio clip URI.
     * @return Path on the device's file system, empty if the item has no file path.
     */
    @Override
    public String getTempPath(String fromUri)
        {
        return tempPathOf(this.getFilePath(fromUri));
        } //getTempPath

    /**
     * Builds a path in the cache directory, named by a hash of the URI.
     *
     * @param fromUri Source audio clip URI.
     * @return Path on the device's file system.
     */
    @Override
    public String buildPath(String fromUri)
        {
        // nameUUIDFromBytes hashes the UTF-8 bytes into a name-based UUID, so the same URI always
        // maps to the same 36-character file name, and none of the URI's own characters appear in
        // it.
        final String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(this.getCacheDirectory(), name).getPath();
        } //buildPath

    /**
     * Describes special objects in the parcel.
     *
     * @return 0, as there are none.
     */
    @Override
    public int describeContents()
        {
        return 0;
        } //describeContents

    /**
     * Writes the items, not the listener, to a parcel.
     *
     * @param dest The parcel to write.
     * @param flags Writing flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
        {
        // The count goes first because createFromParcel reads it to know how many records follow.
        dest.writeInt(this.items.size());

        for (CacheItem item : this.items.values())
            {
            // The field order here must match the reads in createFromParcel exactly: uri,
            // filePath, size, status name, complete flag. Changing one side alone breaks the
            // reading of saved files.
            dest.writeString(item.uri);
            dest.writeString(item.filePath);
            dest.writeInt(item.size);
            dest.writeString(item.status.name());
            // The boolean is written as 1 or 0, and reading treats any nonzero value as true.
            dest.writeInt(item.complete ? 1 : 0);
            }
        } //writeToParcel
    } //AudioCacheMap
