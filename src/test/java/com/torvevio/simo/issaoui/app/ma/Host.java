/*
 * Drives the app's activity and services under Robolectric as the system would. The constructor
 * sets the MediaPlayer, AsyncTask and storage shadows and registers the binders that bind calls
 * return. launch builds the manifest's launcher activity. run then idles the main looper
 * repeatedly and hands every started-service intent to a cached ServiceController. Services are
 * kept one per class name, so get, service and run all act on the same instance. Tests create one
 * Host each, launch before touching the screen, and call run after any action that starts a
 * service.
 */
package com.torvevio.simo.issaoui.app.ma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part that Robolectric leaves undone: starts the launcher activity from the
 * manifest, runs the services the app starts (an IntentService's queue on its own looper),
 * connects the bound services, runs AsyncTasks as they are executed, mounts external storage, and
 * gives MediaPlayer a stand-in decoder that plays every source for {@link #TRACK_MILLIS}.
 */
public final class Host {
    /**
     * Every source lasts 60000 ms, which the screen shows as 1:00.
     */
    public static final int TRACK_MILLIS = 60000;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio236380> controller;
    /**
     * Keyed by class name because run only has the component's class name from each started
     * intent.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows across every start that this Host delivers, whatever the service, so each start gets a
     * new id beginning at 1.
     */
    private int startId;
    /**
     * Robolectric lists the intents that the screen binds with among the started ones; a bind
     * starts nothing.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>(Arrays.asList(
            new Intent.FilterComparison(new Intent("com.torvevio.simo.issaoui.app.ma.audio.action.START",
                    null, app, AudioService.class)),
            new Intent.FilterComparison(new Intent(app, AudioCacheService.class))));

    public Host() {
        // The provider is static shadow state, so it applies to every MediaPlayer created
        // afterwards until a test replaces it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run to completion on the calling thread as soon as they are executed, so no
        // extra looper has to be idled for them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player is bound with several actions, so its binder is the default; the cache
        // service is bound with one plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                get(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // The cache service's binder is matched on this exact intent, while the player's binder is
        // matched on its component alone.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                get(AudioCacheService.class).onBind(cache));
    }

    /**
     * Starts the activity that the manifest's launcher intent names and runs what it starts.
     */
    @SuppressWarnings("unchecked")
    public Audio236380 launch() {
        // The activity class comes from the manifest's launcher entry, which is why the class is
        // loaded by name and cast unchecked.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            controller = Robolectric.buildActivity(
                    (Class<Audio236380>) Class.forName(launcher.getComponent().getClassName()), launcher);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup takes the activity through create, start and resume; run then delivers the
        // services it started or bound to.
        controller.setup();
        run();
        return controller.get();
    }

    /**
     * Launches the screen as a later launch finds it: the playlist saved in its file, and the
     * screen's saved position (what savePosition writes) in its preferences.
     */
    public Audio236380 launchWith(Playlist playlist) throws IOException {
        // Overwrites the file under the name the screen loads, and the Stopped preference sends
        // the launch through the playlist manager.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio236380_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        app.getSharedPreferences("Audio236380", Context.MODE_PRIVATE).edit().putString("playerState", "Stopped").commit();
        return launch();
    }

    /**
     * Leaves the screen as the user does (pause, stop, destroy) and launches it again.
     */
    public Audio236380 relaunch() {
        // Destroying the activity makes the next launch build a new one; run first delivers what
        // pausing, stopping and destroying started.
        controller.pause().stop().destroy();
        run();
        return launch();
    }

    /**
     * Runs the main looper, every service started meanwhile and what they send back, until
     * nothing is left to do.
     */
    public void run() {
        Intent intent;
        // The outer loop repeats because a delivered service can post work to the main looper, and
        // that work can start more services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Bind intents are skipped, since the binder was registered in the constructor and
                // a bind starts nothing.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                ServiceController<? extends Service> controller = service(intent.getComponent().getClassName());
                // The service is created once and reused; startCommand passes flags 0 and the next
                // start id, as the system would.
                controller.withIntent(intent).startCommand(0, ++startId);
                // An IntentService handles its intents on its own looper, so that looper must be
                // idled for the work to happen.
                idle(controller.get());
            }
            // Results the services posted back, such as broadcasts and callbacks, are run on the
            // main looper before checking for more starts.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * The screen's track list, laid out on a 480 x 800 screen so that its rows exist.
     */
    public RecyclerView list(Audio236380 screen) {
        // Rows only exist as children after measure and layout, and
        // findViewHolderForAdapterPosition and getChildAt rely on that.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Long-presses a row, picks the context menu entry with the given title and runs what follows.
     */
    public void contextMenu(Audio236380 screen, int position, int title) {
        pick(screen, position, title);
        run();
    }

    /**
     * Long-presses a row and picks the context menu entry with the given title; what it starts
     * is left waiting.
     */
    public void pick(Audio236380 screen, int position, int title) {
        // The long press opens an AlertDialog whose list holds the context menu titles.
        list(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their displayed text against the string resource, not by
            // position.
            if (screen.getString(title).equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, entries.getItemIdAtPosition(i));
                // Only the main looper is idled, so services the entry started stay queued until
                // the caller runs them; this is what separates pick from contextMenu.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no entry's text equals the title, for example when the menu lacks that
        // action.
        throw new AssertionError("No context menu entry " + screen.getString(title));
    }

    /**
     * Runs what an IntentService has queued on its own looper.
     */
    public void idle(Service service) {
        if (service instanceof IntentService) {
            // The worker looper is read from IntentService's private field mServiceLooper by
            // reflection; other services get no extra idling.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }

    /**
     * The one instance of a service, created when first needed, as the system keeps it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> serviceClass) {
        // The cast holds because the cached controller was built from this class name.
        return (T) service(serviceClass).get();
    }

    public ServiceController<? extends Service> service(Class<? extends Service> serviceClass) {
        return service(serviceClass.getName());
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        // On the first request the controller is built and create is called, so onCreate runs
        // once; later requests return the same controller.
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }
}
