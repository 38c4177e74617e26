package com.fenvirio.chilat2018;

/**
 * The states of an audio cache item.
 */
public enum CacheStatus
   {
    /** Not in the cache. */
    NONE,
    /** Waiting for the download to start. */
    QUEUED,
    /** Being downloaded. */
    DOWNLOADING,
    /** Completely downloaded. */
    DOWNLOADED,
    /** Ready to play, or to download again. */
    READY,
    /** The download was cancelled. */
    CANCELLED,
    /** The download failed. */
    ERROR
    } //CacheStatus
