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

import tiles.TileServer;

/**
 * The README's start, under Robolectric: serves tiles from stubs/tiles, opens MainActivity and
 * prints its menu, then, given -Dentity=DESTINATION, opens ZeusActivity there with the HUD on and
 * flies -Dframes frames (default 2500), printing the flight every -Devery frames (default 100).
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
            if (entity.isEmpty()) return;
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("hud", true).commit();
            Intent intent = new Intent(main, ZeusActivity.class).putExtra("ENTITY", entity);
            ZeusActivity viewer = Robolectric.buildActivity(ZeusActivity.class, intent).setup().get();
            int every = Integer.getInteger("every", 100);
            Flight.fly(viewer.renderer, Integer.getInteger("frames", 2500), (frame, r) -> {
                if (frame % every == 0) {
                    System.out.printf("frame %d: %s altitude %.1f km velocity %.3f km/s latitude %.3f longitude %.3f%n",
                            frame, Flight.phase(r), r.altitude, r.velocity, r.latitude, r.longitude);
                }
            });
            if (viewer.renderer.t1 != null) {
                System.out.println("narration: " + shadowOf(viewer.renderer.t1).getLastSpokenText());
            }
        } finally {
            server.stop();
        }
    }
}
