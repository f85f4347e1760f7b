/*
 * Runs one activity under Robolectric, delivers the services it starts and idles the main looper
 * until its tracks RecyclerView has rows, prints each row's text and draws the window to a PNG.
 * Host keeps one ServiceController per service class, created on that class's first intent. Each
 * runUntil round drains the queue of started services, idles the main looper and sleeps briefly.
 * finish idles IntentService worker loopers but start never calls it.
 */
package com.Quavanor.Rock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start command (README): runs a screen (-Dscreen, the launcher's by default) the way Android
 * starts an activity, lets its playlist load, prints the tracks it lists and writes a screenshot
 * to target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Android's part: runs each service the app starts (one instance per service, as Android
     * keeps a started service) and the main looper.
     */
    static final class Host {
        final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
        /**
         * Holds every intent delivered to any service; its size right after adding is the start
         * id, so the first intent gets 1 and the third gets 3.
         */
        final List<Intent> started = new ArrayList<>();

        void runUntil(BooleanSupplier done) throws Exception {
            // The deadline is ten seconds after the call and is checked before each round.
            long end = System.currentTimeMillis() + 10000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                // Polls until the queue is empty, so a service started while an earlier intent is
                // handled is delivered in the same round.
                for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    started.add(intent);
                    service(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, started.size());
                }
                // Runs the tasks queued on the main looper so far.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }

        /** Waits until each IntentService started has handled its intents and sent what they bring. */
        void finish() throws Exception {
            // Reads IntentService's private worker looper field; idling that looper runs its
            // queued messages on this thread.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            for (ServiceController<?> service : services.values()) {
                if (service.get() instanceof IntentService) {
                    shadowOf((Looper) looper.get(service.get())).idle();
                }
            }
        }

        ServiceController<?> service(Class<?> type) {
            // create() runs the service's onCreate only once per class.
            return services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create());
        }
    }

    @Test
    public void start() throws Exception {
        // The screen property names an activity class in com.Quavanor.Rock.
        String screen = System.getProperty("screen", "Audioplayer_1598871824_b4ecc29db3");
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.Quavanor.Rock." + screen).asSubclass(Activity.class)).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // A screen whose list stays empty ends here with an AssertionError after the deadline.
        new Host().runUntil(() -> tracks.getChildCount() > 0);
        System.out.println(screen + " lists:");
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Each row is cast to TextView, so a row of any other view type throws
            // ClassCastException.
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
