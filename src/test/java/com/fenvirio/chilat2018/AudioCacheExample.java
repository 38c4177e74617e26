/*
 * Drives the service from a system property: each action is parsed, sent through AndroidHost,
 * waited on, and the broadcasts it caused are printed one per line.
 */
package com.fenvirio.chilat2018;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Starts {@link AudioCacheService} under Robolectric, sends it the actions given in the
 * system property {@code actions}, and prints each broadcast that it sends with its extras.
 *
 * An action is NAME or NAME=VALUE: DOWNLOAD=url and DELETE=url give FROM_URI, SAVE_CACHE=file
 * and LOAD_CACHE=file give FILENAME. Each action is followed until its clip is no longer
 * queued or downloading, no save or load is pending, and half a second has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
   {
    /**
     * Runs the actions.
     */
    @Test
    public void run() throws Exception
        {
        final AndroidHost host = new AndroidHost();

        for (String arg : System.getProperty("actions", "").trim().split("\\s+"))
            {
            final String[] parts = (arg + "=").split("=", 2);
            final String value = parts[1].isEmpty() ? null : parts[1].substring(0, parts[1].length() - 1);
            System.out.println("> " + arg);
            // Cleared per action, so only this action's broadcasts are printed.
            host.broadcasts.clear();
            // SAVE_CACHE and LOAD_CACHE end in CACHE and take FILENAME; every other action takes
            // FROM_URI.
            host.send(parts[0], parts[0].endsWith("CACHE") ? "FILENAME" : "FROM_URI", value);

            final long quiet = System.currentTimeMillis() + 500;
            host.runUntil(() -> System.currentTimeMillis() > quiet
                && !host.service.saving
                && !host.service.loading
                && host.service.getStatus(value) != CacheStatus.QUEUED
                && host.service.getStatus(value) != CacheStatus.DOWNLOADING);

            for (Intent i : host.broadcasts)
                {
                final StringBuilder line = new StringBuilder(i.getAction().substring(AndroidHost.BROADCAST.length()));

                // Keys are sorted and cut after the last dot, so
                // com.fenvirio.chilat2018.extra.FROM_URI prints as FROM_URI=value.
                for (String key : new TreeSet<>(i.getExtras().keySet()))
                    {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(i.getExtras().get(key));
                    }

                System.out.println(line);
                }
            }
        } //run
    } //AudioCacheExample
