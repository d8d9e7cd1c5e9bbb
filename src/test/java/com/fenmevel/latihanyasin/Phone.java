package com.fenmevel.latihanyasin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric, which starts and binds no service by
 * itself: it creates AudioService for the screens' binding, runs the services the app started and
 * idles the main looper, where LocalBroadcastManager delivers.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    // The services that live on between commands, by class: each command goes to the one instance.
    private final Map<String, Service> running = new HashMap<>();
    // The actions of the IntentServices run so far, in order.
    final List<String> actions = new ArrayList<>();

    Phone() {
        // The support library's singleton outlives Robolectric's reset: drop the receivers of
        // screens that earlier tests opened.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created up front so that every screen binds to these same instances.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each binding is told apart by the screens' bind intents.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // Must equal the intent the screens bind with, action included, or this binder is not
        // handed back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.Action.START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Registered so that started commands reach the bound instances, not new ones.
        running.put(AudioService.class.getName(), audio);
        running.put(AudioCacheService.class.getName(), cache);
    }

    // The screen launched last, to be left.
    ActivityController<?> shown;

    /** Opens a screen as its launcher entry does, and runs what it started. */
    <T extends Activity> T launch(Class<T> screen) {
        // Same action, category and class as the launcher entry, for code that reads the launch
        // intent.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)).setup();
        shown = controller;
        runServices();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    void runServices() {
        idle();
        // Idles after each service, so services and broadcasts it sets off are caught by the same
        // loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> service;
            try {
                service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // A started class that cannot be found fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            // Plain services persist across commands, as on a device. Each IntentService gets a
            // fresh instance per intent.
            if (!IntentService.class.isAssignableFrom(service)) {
                running.computeIfAbsent(service.getName(), name -> Robolectric.buildService(service).create().get())
                        .onStartCommand(intent, 0, 1);
                continue;
            }
            Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            if (intent.getAction() != null) {
                // Keeps only the part after the last dot. An intent with no action is not
                // recorded.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
    }

    /** Runs the main looper's work, a frame's layout included. */
    static void idle() {
        // Advances the clock 100 ms, so posts delayed up to that long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The titles the screen's rows show. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // Counts laid-out children only, so rows scrolled off the screen are absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }
}
