/*
 * Builds a ZeusRenderer, gives it the destination string from the launching intent, and shows it
 * in a Rajawali surface view whose rendering pauses and resumes with the activity.
 */
package uk.dallalor.mars;

import android.app.Activity;
import android.os.Bundle;

import org.rajawali3d.surface.RajawaliSurfaceView;

/**
 * The viewer: flies to the destination given in the "ENTITY" extra.
 */
public class ZeusActivity extends Activity {

    ZeusRenderer renderer;

    private RajawaliSurfaceView surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        renderer = new ZeusRenderer(this);
        // Set before the surface is given the renderer, so it is in place before any render
        // callback runs; an intent without the extra leaves it null.
        renderer.entity = getIntent().getStringExtra("ENTITY");
        surface = new RajawaliSurfaceView(this);
        surface.setSurfaceRenderer(renderer);
        setContentView(surface);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the GL surface stop and restart rendering along with
        // the activity.
        surface.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surface.onResume();
    }
}
