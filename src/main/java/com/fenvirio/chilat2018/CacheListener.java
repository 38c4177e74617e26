package com.fenvirio.chilat2018;

/**
 * Told of a change to the status of an audio cache item.
 */
public interface CacheListener
   {
    /**
     * Called when an item's status changes; a new item changes from {@link CacheStatus#NONE}.
     *
     * @param fromUri Source audio clip URI.
     * @param statusToSet The new status of the item.
     */
    void onStatusChange(String fromUri, CacheStatus statusToSet);
    } //CacheListener
