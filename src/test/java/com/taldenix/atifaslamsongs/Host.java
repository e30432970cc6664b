package com.taldenix.atifaslamsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part under Robolectric, for the tests and the StartApp launcher: one AudioCacheService
 * that both binds and starts, each other started service run on its own as Android would run it,
 * broadcasts delivered, and the app's background threads waited for. Starts the stand-in song host
 * (stubs/serve-songs) unless it already answers; the device's player takes any file.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;

    Host() throws Exception {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every bind gets this one instance, so the activity and the test drive the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // Every data source reports a length of 1000 ms and no prepare delay, so any path plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (!songHostAnswers()) {
            Process server = new ProcessBuilder("sh", "stubs/serve-songs").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The server stops when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 200 x 25 ms = 5 s for the port, then goes on even if the host never
            // answers.
            for (int i = 0; i < 200 && !songHostAnswers(); i++) {
                Thread.sleep(25);
            }
        }
    }

    private static boolean songHostAnswers() {
        try (Socket socket = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs started services, posted work and broadcasts until done holds; fails after 10 s. */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // A started service may start or post more work, so the looper is drained after each
            // one.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Background threads keep running meanwhile; the sleep gives them time before the next
            // check.
            Thread.sleep(10);
        }
    }

    /** The IntentServices' work runs on this thread, one request after another, as on their worker. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            // Robolectric records a bind among the starts: a bind has no action, and is already answered
            if (intent.getAction() != null) {
                // startId is always 1 here.
                cache.onStartCommand(intent, 0, 1);
            }
            return;
        }
        // Every other service is built fresh for one intent and destroyed after handling it.
        ServiceController<?> service = Robolectric.buildService((Class<android.app.Service>) type, intent).create();
        // getDeclaredMethod finds the method only if type declares it itself; an inherited one
        // throws NoSuchMethodException. setAccessible reaches it even when it is protected.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), intent);
        service.destroy();
    }

    List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the latest match, or null when there is none.
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    static void screenshot(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
