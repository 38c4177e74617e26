/*
 * Removes one file on an AsyncTask worker thread and hands the result to a DeleteCallback back on
 * the main thread. The constructor fixes the callback, execute supplies the path, and
 * doInBackground then onPostExecute run in that order.
 */
package com.fenvirio.chilat2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its {@link DeleteCallback} whether it went.
 */
public class FileDeleteTask
   extends AsyncTask<String, Void, Boolean>
   {
    /** Told of the outcome on the main thread. */
    private final DeleteCallback callback;

    /**
     * Creates a task reporting to the given callback.
     *
     * @param callback Told whether the file was deleted.
     */
    public FileDeleteTask(DeleteCallback callback)
        {
        this.callback = callback;
        } //FileDeleteTask

    /**
     * Deletes the file.
     *
     * @param paths The path of the file to delete.
     * @return Whether the file was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths)
        {
        // Only the first path is used; File.delete returns false, not an exception, when the file
        // is absent or cannot be removed.
        return new File(paths[0]).delete();
        } //doInBackground

    /**
     * Hands the outcome to the callback.
     *
     * @param deleted Whether the file was deleted.
     */
    @Override
    protected void onPostExecute(Boolean deleted)
        {
        this.callback.onDeleted(deleted);
        } //onPostExecute
    } //FileDeleteTask
