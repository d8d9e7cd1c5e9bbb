package com.fenmevel.latihanyasin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part for the app under Robolectric, which starts and binds no service by
 * itself: it creates AudioService for the screens' binding, runs the services the app started and
 * idles the main looper, where LocalBroadcastManager delivers.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    // The actions of the IntentServices run so far, in order.
    final List<String> actions = new ArrayList<>();

    Phone() {
        // The support library's singleton outlives Robolectric's reset: drop the receivers of
        // screens that earlier tests opened.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Opens a screen as its launcher entry does, and runs what it started. */
    <T extends Activity> T launch(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)).setup().get();
        runServices();
        return activity;
    }

    @SuppressWarnings("unchecked")
    void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
                continue;
            }
            try {
                Class<? extends IntentService> service = (Class<? extends IntentService>)
                        Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    }

    /** Runs the main looper's work, a frame's layout included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The titles the screen's rows show. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }
}
