/*
 * Adds no behaviour to CacheChangeListener: it only takes the service from the
 * AudioCacheLoaderReceiver that loaded a cache, so that the cache's status changes reach that
 * receiver's service.
 */
package com.fenvirio.chilat2018;

/**
 * The {@link CacheChangeListener} of a loaded cache, for the service of the receiver that loaded it.
 */
public class CacheLoadListener
   extends CacheChangeListener
   {
    /**
     * Creates a listener for the receiver's service.
     *
     * @param receiver The receiver that loaded the cache.
     */
    public CacheLoadListener(AudioCacheLoaderReceiver receiver)
        {
        super(receiver.service);
        } //CacheLoadListener
    } //CacheLoadListener
