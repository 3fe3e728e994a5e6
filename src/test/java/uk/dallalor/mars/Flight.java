/*
 * Test helper that steps a ZeusRenderer through its surface callbacks and frames on one executor
 * thread, blocking on each call until it completes, and names the flight phase from the renderer's
 * private flags.
 */
package uk.dallalor.mars;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.util.ReflectionHelpers;

/**
 * Drives a viewer's renderer on a thread of its own, as the GL thread would: surface created and
 * sized (which runs initScene), then one onRenderFrame per frame, 16 ms apart on the clock. The
 * speech engine reports ready once the scene is set up, and the main looper is idled between
 * frames.
 */
class Flight {

    /**
     * Called on the test thread after each frame, with the frame's index starting at 0.
     */
    interface Frame {
        void after(int frame, ZeusRenderer renderer) throws Exception;
    }

    static void fly(ZeusRenderer renderer, int frames, Frame each) throws Exception {
        ExecutorService gl = Executors.newSingleThreadExecutor();
        try {
            gl.submit(() -> {
                renderer.onRenderSurfaceCreated(null, null, -1, -1);
                renderer.onRenderSurfaceSizeChanged(null, 1920, 1080);
            }).get();
            // Fires the shadow engine's init listener by hand, and only when the renderer created
            // a speech engine.
            if (renderer.tts != null) shadowOf(renderer.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            for (int frame = 0; frame < frames; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                gl.submit(() -> renderer.onRenderFrame(null)).get();
                // The frame has completed before this runs, so the callback sees that frame's
                // state.
                each.after(frame, renderer);
            }
        } finally {
            gl.shutdown();
        }
    }

    static String phase(ZeusRenderer renderer) {
        // descended is checked first, so a renderer with several flags set reads as traverse;
        // otherwise descending or asynchloaded read as descend, and none of them as approach.
        if ((Boolean) ReflectionHelpers.getField(renderer, "descended")) return "traverse";
        if ((Boolean) ReflectionHelpers.getField(renderer, "descending") || (Boolean) ReflectionHelpers.getField(renderer, "asynchloaded")) return "descend";
        return "approach";
    }
}
