package id.pritafen.laguindiaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the phone's part for the app under Robolectric, which runs no service by itself: creates
 * each service once, answers the app's bindService calls with the service's own binder, hands each
 * started intent (PendingIntent sends included) to its service, and runs the main looper, the
 * IntentService workers and the AsyncTasks until nothing is left.
 */
final class AppHost {
    /**
     * Duration, in ms, that every media source reports.
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order makes idle() visit services in the order they were first created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * A single thread runs AsyncTasks one after another.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();
    /**
     * Grows with each delivery, so every start gets a new id, as the system gives.
     */
    private int startId;

    AppHost() {
        // Each test is a new process: the app's static state starts empty
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio261768_PlaylistManager.setCurrentPlaylist(null);
        // and a new LocalBroadcastManager, not the last test's with its receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A phone has its external storage mounted; Robolectric reports it removed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on a real thread, one at a time as on a phone, counted so idle() can wait
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Counted before it is queued, so idle() never sees zero while a task is waiting to
            // start.
            runningTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    command.run();
                } finally {
                    // In finally, so a task that throws still lowers the count and idle() does not
                    // spin forever.
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Every source the player opens is a playable track of TRACK_MS; assets are told apart by
        // their offset in the package
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registered in the constructor, so bind and start reach the same service instance.
        bindable(AudioService.class, "id.pritafen.laguindiaoffline.audio.action.START");
        bindable(AudioService.class, "id.pritafen.laguindiaoffline.audio.action.PLAY");
        bindable(AudioCacheService.class, "id.pritafen.laguindiaoffline.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // service(cls) creates the service here, before any test code runs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // Created once and reused until idle() destroys it. The next use then creates a fresh one.
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    void deliver(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are 0 and each call gets the next start id.
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs everything the app has started until nothing is left. */
    void idle() {
        Looper main = Looper.getMainLooper();
        boolean busy = true;
        while (busy) {
            shadowOf(main).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            // Iterates over a copy because entries are removed inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                Service service = e.getValue().get();
                if (service instanceof IntentService) {
                    // Under Robolectric the IntentService's own looper does not run by itself;
                    // this runs its queued intents.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    // Stopped by itself with its queue done: the system would destroy it now
                    if (shadowOf(service).isStoppedBySelf()) {
                        e.getValue().destroy();
                        services.remove(e.getKey());
                    }
                }
            }
            // Polls every 5 ms until all AsyncTasks have finished.
            while (runningTasks.get() > 0)
                sleep(5);
            // Finished tasks post their results to the main looper, so it is idled again.
            shadowOf(main).idle();
            // Repeats until a whole round finds no pending main-looper work and no started
            // service.
            busy = !shadowOf(main).isIdle() || shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** Lets time pass on the main looper (playback, blinking, delayed posts), then idles. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
