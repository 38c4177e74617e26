/*
 * Lets a client in the same process reach the AudioCacheService object itself: the service hands
 * out this binder, and getService returns the instance it was built with.
 */
package com.fenvirio.chilat2018;

import android.os.Binder;

/**
 * The binder that gives a bound client its {@link AudioCacheService}.
 */
public class ServiceBinder
   extends Binder
   {
    /** The bound service. */
    private final AudioCacheService service;

    /**
     * Creates a binder for the given service.
     *
     * @param s The bound service.
     */
    public ServiceBinder(AudioCacheService s)
        {
        this.service = s;
        } //ServiceBinder

    /**
     * The bound service.
     *
     * @return The service.
     */
    public AudioCacheService getService()
        {
        return this.service;
        } //getService
    } //ServiceBinder
