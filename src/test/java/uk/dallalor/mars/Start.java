/*
 * Runs as one Robolectric test that prints rather than asserts. The tile server starts first and
 * is stopped in the finally block however the run ends. Without an entity property it stops after
 * the menu; with one it saves the HUD and cache preferences, builds the viewer, and drives its
 * renderer through Flight, printing one line every so many frames, then reads the renderer's
 * private cache by reflection for the labels and cached files.
 */
package uk.dallalor.mars;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tiles.TileServer;

/**
 * The README's start, under Robolectric: serves tiles from stubs/tiles, opens MainActivity and
 * prints its menu, then, given -Dentity=DESTINATION, opens ZeusActivity there with the HUD on and
 * flies -Dframes frames (default 2500), printing the flight every -Devery frames (default 100),
 * then the feature labels, the tiles cached in the app's files (-Dcache=true turns the cache
 * setting on) and what narration spoke.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TileServer server = new TileServer(new File("stubs/tiles"));
        server.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("title: " + main.getSupportActionBar().getTitle());
            ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(R.id.list_container)).getChildAt(0);
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("row: " + list.getItemAtPosition(i));
            }
            String entity = System.getProperty("entity", "");
            // An empty property ends the run after the menu is printed; finally still stops the
            // server.
            if (entity.isEmpty()) return;
            // commit writes synchronously, so the config the viewer builds during setup already
            // sees HUD on; Boolean.getBoolean is true only when the cache system property is
            // "true", ignoring case.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hud", true)
                    .putBoolean("cache", Boolean.getBoolean("cache")).commit();
            Intent intent = new Intent(main, ZeusActivity.class).putExtra("ENTITY", entity);
            ZeusActivity viewer = Robolectric.buildActivity(ZeusActivity.class, intent).setup().get();
            int every = Integer.getInteger("every", 100);
            Flight.fly(viewer.renderer, Integer.getInteger("frames", 2500), (frame, r) -> {
                // Frame 0 is always printed; with every at 100 and 2500 frames that gives 25
                // lines, frames 0 to 2400.
                if (frame % every == 0) {
                    System.out.printf("frame %d: %s altitude %.1f km velocity %.3f km/s latitude %.3f longitude %.3f%n",
                            frame, Flight.phase(r), r.altitude, r.velocity, r.latitude, r.longitude);
                }
            });
            ZeusCache cache = ReflectionHelpers.getField(viewer.renderer, "cache");
            for (ZeusFeatureLabel label : cache.currentTile.features) {
                System.out.println("label: " + label.name + (label.visible ? "" : " (out of view)"));
            }
            // Listing the app's files after destroy shows the tiles the cache left on disk.
            cache.destroy();
            for (String file : main.fileList()) System.out.println("cached tile: " + file);
            // Only a renderer that created a speech engine has narration to report.
            if (viewer.renderer.tts != null) {
                System.out.println("narration: " + shadowOf(viewer.renderer.tts).getLastSpokenText());
            }
        } finally {
            server.stop();
        }
    }
}
