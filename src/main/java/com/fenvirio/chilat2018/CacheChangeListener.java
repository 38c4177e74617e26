/*
 * Forwards each status change of the cache it is attached to. It sends a service broadcast first,
 * then passes the change to the service's own listener field, which is read at call time so that a
 * listener set later still receives changes.
 */
package com.fenvirio.chilat2018;

/**
 * Passes the status changes of a service's cache on: as a broadcast, and to the
 * listener set with {@link AudioCacheService#setListener(CacheListener)}, if any.
 */
public class CacheChangeListener
   implements CacheListener
   {
    /** The service whose cache this listener watches. */
    final AudioCacheService service;

    /**
     * Creates a listener for the given service.
     *
     * @param s The owning service.
     */
    public CacheChangeListener(AudioCacheService s)
        {
        this.service = s;
        } //CacheChangeListener

    /**
     * Broadcasts the change and hands it to the service's listener.
     *
     * @param fromUri Source audio clip URI.
     * @param statusToSet The new status of the item.
     */
    @Override
    public void onStatusChange(String fromUri, CacheStatus statusToSet)
        {
        this.service.broadcastStatusChange(fromUri, statusToSet);

        // With no listener set, only the broadcast goes out.
        if (this.service.listener != null)
            {
            this.service.listener.onStatusChange(fromUri, statusToSet);
            }
        } //onStatusChange
    } //CacheChangeListener
