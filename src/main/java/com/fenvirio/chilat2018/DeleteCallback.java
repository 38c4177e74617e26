/*
 * Carries one deletion's service, URI and path so that onDeleted, called with the deletion's
 * result, can update the item and broadcast the outcome.
 */
package com.fenvirio.chilat2018;

/**
 * Reports the outcome of a {@link FileDeleteTask} to the service whose cached file it deleted.
 */
public class DeleteCallback
   {
    /** The service whose cache holds the item. */
    private final AudioCacheService service;

    /** Source audio clip URI of the item. */
    private final String fromUri;

    /** Path of the deleted file. */
    private final String cachePath;

    /**
     * Creates a callback for one deletion.
     *
     * @param s The service whose cache holds the item.
     * @param fromUri Source audio clip URI of the item.
     * @param cachePath Path of the file to delete.
     */
    public DeleteCallback(AudioCacheService s, String fromUri, String cachePath)
        {
        this.service = s;
        this.fromUri = fromUri;
        this.cachePath = cachePath;
        } //DeleteCallback

    /**
     * Resets a deleted item to incomplete and READY and broadcasts the deletion, or
     * broadcasts an error if the file could not be deleted.
     *
     * @param deleted Whether the file was deleted.
     */
    public void onDeleted(boolean deleted)
        {
        if (deleted)
            {
            // The item is first marked incomplete and then set to READY rather than NONE.
            this.service.markComplete(this.fromUri, false);
            this.service.setStatus(this.fromUri, CacheStatus.READY);
            this.service.broadcastDeleted(this.fromUri, this.cachePath);
            }
        else
            {
            // On failure the item is left as it was and only an error naming the path is sent. For
            // example, a cachePath of "/data/x" gives "Could not delete /data/x".
            this.service.broadcastErrorMessage(this.fromUri, "Could not delete " + this.cachePath);
            }
        } //onDeleted
    } //DeleteCallback
