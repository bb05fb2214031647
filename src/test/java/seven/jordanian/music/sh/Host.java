/*
 * Gives each test a fresh harness: the constructor clears static state, makes AsyncTasks run
 * inline and binds one AudioCacheService instance, which runServices and launchApp then feed with
 * every service intent the app starts. Broadcasts collects local broadcasts for assertions.
 */
package seven.jordanian.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests: binds AudioCacheService, runs the services that the app
 * starts, delivers local broadcasts and runs AsyncTasks in turn.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;

    Host() {
        // LocalBroadcastManager's instance outlives a test: drop it, with the receivers of the last
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Background work now runs on the calling thread, and results are posted to the main
        // looper for the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static cache maps and the current playlist would otherwise carry over between tests.
        AudioCacheService.registerCacheMap(Audio45381.CACHE_FILE, null);
        Audio45381_PlaylistManager.setCurrentPlaylist(null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService for AudioCacheService receives this instance's binder, so the app and the
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Runs every service started so far, and those that they start, each with a new instance
     * but AudioCacheService, which is the bound one.
     */
    void runServices() throws Exception {
        // Idling first lets pending main-thread work start its services before the queue is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop runs until the queue is empty, so services started while earlier intents are
        // handled are run as well.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                // Robolectric lists bindService's intent here too; only a started one has an action
                if (intent.getAction() != null)
                    cache.onStartCommand(intent, 0, 1);
            } else {
                // Every other service is run as an IntentService, a new instance per intent,
                // synchronously through handleIntent.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Launches Audio45381 by its launcher intent and runs what it starts.
     */
    Audio45381 launchApp() throws Exception {
        // Uses the launcher intent, so the activity starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audio45381 activity = Robolectric.buildActivity(Audio45381.class, launch).setup().get();
        runServices();
        return activity;
    }

    /**
     * Records the local broadcasts of the given actions; names() gives their last parts.
     */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String prefix, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(prefix + action);
            }
            // With the default category in the filter, broadcasts that carry CATEGORY_DEFAULT
            // match too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            for (Intent intent : received) {
                // Keeps the text after the last dot, so an action ending in broadcast.SAVED
                // becomes SAVED.
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }
    }
}
