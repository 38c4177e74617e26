/*
 * Test harness that brings up an AudioCacheService as Android would and lets a test wait on its
 * results. The constructor registers the recording receiver before starting the service, then
 * starts and binds it. Tests call send to deliver actions directly and runUntil to pass on the
 * services those actions start and to run queued broadcasts, looping until a condition holds.
 */
package com.fenvirio.chilat2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around an {@link AudioCacheService} under Robolectric: starts it
 * (action START), binds to it, hands each service intent that the code starts to its
 * service, idles the main looper so that broadcasts arrive, and records the service's
 * {@code com.fenvirio.chilat2018.AudioCache.broadcast.*} broadcasts.
 */
final class AndroidHost
   {
    /** The prefix of the service's broadcast actions. */
    static final String BROADCAST = "com.fenvirio.chilat2018.AudioCache.broadcast.";

    /** The application. */
    final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric's controller of the service. */
    final ServiceController<AudioCacheService> controller;

    /** The service, as the binder gives it. */
    final AudioCacheService service;

    /** The service's broadcasts, in the order they arrived. */
    final List<Intent> broadcasts = new ArrayList<>();

    /** The services that the code started, one instance per class, by class name. */
    private final Map<String, Service> started = new HashMap<>();

    /** The last start request ID given. */
    private int startId = 1;

    /**
     * Starts and binds the service, and listens to its broadcasts.
     */
    AndroidHost()
        {
        // Android points the temporary directory, where the cache folder lies, at the app's cache directory.
        System.setProperty("java.io.tmpdir", this.app.getCacheDir().getPath());

        // Intents that carry CATEGORY_DEFAULT match only filters that list it.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcasts with any other suffix are not recorded.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE", "ERROR"})
            {
            filter.addAction(BROADCAST + name);
            }

        this.app.registerReceiver(new BroadcastReceiver()
            {
            /**
             * Records a broadcast.
             *
             * @param context The receiving context.
             * @param intent The broadcast intent.
             */
            @Override
            public void onReceive(Context context, Intent intent)
                {
                // Delivery goes through the main looper, so the list grows while runUntil idles
                // it.
                AndroidHost.this.broadcasts.add(intent);
                } //onReceive
            }, filter, Context.RECEIVER_NOT_EXPORTED);

        final Intent start = new Intent("com.fenvirio.chilat2018.AudioCache.action.START");
        // The service gets start ID 1; send and runUntil count on from there, so every later
        // request has a new ID.
        this.controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, this.startId);
        // The START intent serves for binding too; the cast holds only because onBind returns a
        // ServiceBinder, and startAndBind checks that it wraps the controller's instance.
        this.service = ((ServiceBinder) this.controller.get().onBind(start)).getService();
        } //AndroidHost

    /**
     * Sends the service an action intent, as startService does for a running service.
     *
     * @param action The last part of the action, such as DOWNLOAD.
     * @param extra The last part of the extra's name, such as FROM_URI, or null for none.
     * @param value The extra's value.
     */
    void send(String action, String extra, String value)
        {
        final Intent i = new Intent("com.fenvirio.chilat2018.AudioCache.action." + action);

        if (extra != null)
            {
            i.putExtra("com.fenvirio.chilat2018.extra." + extra, value);
            }

        // Called directly on the test thread, so the action's immediate effects are done when send
        // returns, while anything it posts or starts waits for runUntil.
        this.service.onStartCommand(i, 0, ++this.startId);
        } //send

    /**
     * Hands started intents to their services and idles the main looper until the condition holds.
     *
     * @param done The condition.
     * @throws AssertionError if it does not hold within 10 seconds.
     */
    void runUntil(BooleanSupplier done) throws Exception
        {
        final long end = System.currentTimeMillis() + 10000;

        while (true)
            {
            // Drains every intent passed to startService, such as FileDownloader requests, until
            // the queue returns null.
            for (Intent i = shadowOf(this.app).getNextStartedService(); i != null; i = shadowOf(this.app).getNextStartedService())
                {
                final String name = i.getComponent().getClassName();

                // One instance per class keeps its state across intents, so a CANCEL reaches the
                // FileDownloader whose transfers set holds the running download.
                if (!this.started.containsKey(name))
                    {
                    this.started.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
                    }

                this.started.get(name).onStartCommand(i, 0, ++this.startId);
                }

            // Runs the broadcasts that worker threads posted, such as those FileDownloader sends
            // from its download thread.
            shadowOf(Looper.getMainLooper()).idle();

            // The condition is checked after a pass, so runUntil(() -> true) does exactly one
            // drain and idle.
            if (done.getAsBoolean())
                {
                return;
                }

            // A condition that turns true on the last pass still returns before this deadline
            // check.
            if (System.currentTimeMillis() > end)
                {
                throw new AssertionError("The host timed out");
                }

            // The pause gives worker threads time to progress.
            Thread.sleep(10);
            }
        } //runUntil

    /**
     * The last broadcast with the given name.
     *
     * @param name The last part of the action, such as SAVED.
     * @return The broadcast, or null if none arrived.
     */
    Intent last(String name)
        {
        Intent found = null;

        for (Intent i : this.broadcasts)
            {
            // Keeps the latest match, so with SAVED for a.dat then SAVED for b.dat recorded,
            // last("SAVED") gives the b.dat broadcast.
            found = (BROADCAST + name).equals(i.getAction()) ? i : found;
            }

        return found;
        } //last
    } //AndroidHost
