/*
 * Tests the viewer against a local tile server: a full flight to the Gale landing site through
 * approach, descent and traverse, the resolution of destination strings to bodies and coordinates,
 * and which feature labels a tile makes. The flight test reads the renderer's private fields by
 * reflection and, partway through the traverse, swaps in an astrolabe that only records the angles
 * it is asked to turn by.
 */
package uk.dallalor.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tiles.TileServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private TileServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serveTiles() throws Exception {
        server = new TileServer(new File("stubs/tiles"));
        server.start();
    }

    @After
    public void stopServing() {
        server.stop();
    }

    /**
     * Only labels marked visible are counted, so a label made but out of view is left out.
     */
    private static List<String> labels(ZeusTile tile) {
        List<String> names = new ArrayList<>();
        for (ZeusFeatureLabel label : tile.features) if (label.visible) names.add(label.name);
        return names;
    }

    @Test
    public void landingSiteFlightApproachesDescendsAndTraversesThereWithHudNarrationAndLabels() throws Exception {
        // The HUD is switched on before the activity is built, so the config created during setup
        // sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hud", true).commit();
        Intent intent = new Intent(context, ZeusActivity.class).putExtra("ENTITY", "mars_landing_gale");
        ZeusRenderer renderer = Robolectric.buildActivity(ZeusActivity.class, intent).setup().get().renderer;
        // LinkedHashSet keeps first-seen order, so the phases are checked in the order they began.
        Set<String> phases = new LinkedHashSet<>();
        List<float[]> surface = new ArrayList<>();
        List<Float> skyTurns = new ArrayList<>();
        Flight.fly(renderer, 1600, (frame, r) -> {
            phases.add(Flight.phase(r));
            if (Flight.phase(r).equals("traverse")) surface.add(new float[] {r.altitude, r.latitude, r.longitude});
            // Samples are added on every traverse frame, so the count equals 20 on just one frame
            // and the swap happens once.
            if (surface.size() == 20) {
                // Once the next tile is in, heading north, the sky turns by the latitude flown as
                // it turns by the longitude heading east.
                while ((Boolean) ReflectionHelpers.getField(r, "get")) Thread.sleep(5);
                ZeusSystem system = ReflectionHelpers.getField(r, "system");
                // The replacement records only the first angle of each rotate and turns nothing.
                system.astrolabe = new ZeusAstrolabe() {
                    @Override
                    public void rotate(float first, float second) {
                        skyTurns.add(first);
                    }
                };
                // A direction of pi / 2 points the traverse north from this frame on.
                r.direction = (float) Math.PI / 2;
            }
        });
        assertEquals(Arrays.asList("approach", "descend", "traverse"), new ArrayList<>(phases));
        // The eleventh traverse sample must be between 0 and 100 km up and within 0.01 degrees of
        // Gale's latitude and longitude.
        float[] landed = surface.get(10);
        assertTrue(landed[0] > 0 && landed[0] < 100);
        assertEquals(-4.5895, landed[1], 0.01);
        assertEquals(137.4417, landed[2], 0.01);
        ZeusConfig config = ReflectionHelpers.getField(renderer, "config");
        // The third recorded turn, made after the heading change, must equal -leap * speed /
        // scaledHorizon.
        assertEquals(-config.leap * renderer.speed / config.scaledHorizon, skyTurns.get(2), 1e-4);
        assertEquals("Mars, the fourth planet from the Sun, is a cold desert world with a thin carbon dioxide atmosphere. "
                + "Curiosity landed in Gale crater in 2012.", shadowOf(renderer.tts).getLastSpokenText());
        ZeusCache cache = ReflectionHelpers.getField(renderer, "cache");
        // Over Gale only the gale label is in view.
        assertEquals(Arrays.asList("gale"), labels(cache.currentTile));
        cache.destroy();
    }

    @Test
    public void destinationsResolveToTheirBodyAndPosition() throws Exception {
        ZeusConfig config = new ZeusConfig(context);
        ZeusSystem feature = new ZeusSystem(context, config, "mars_feature_olympus mons");
        assertEquals("mars", feature.entity.name);
        // Olympus Mons at 226.2 east is stored as 226.2 - 360 = -133.8, so longitudes past 180
        // wrap into the western half.
        assertEquals(18.65f, feature.entity.originallatitude, 1e-4);
        assertEquals(226.2f - 360, feature.entity.originallongitude, 1e-4);
        assertEquals(-120.09f, new ZeusSystem(context, config, "mars_feature_arsia mons").entity.originallongitude, 1e-4);

        ZeusSystem bearings = new ZeusSystem(context, config, "mars_bearings_12.5_-40");
        assertEquals(12.5f, bearings.entity.originallatitude, 1e-6);
        assertEquals(-40f, bearings.entity.originallongitude, 1e-6);
        // A bearing of 190 wraps the same way, to 190 - 360 = -170.
        assertEquals(-170f, new ZeusSystem(context, config, "mars_bearings_0_190").entity.originallongitude, 1e-6);

        ZeusSystem moon = new ZeusSystem(context, config, "phobos_feature_stickney");
        assertEquals("phobos", moon.entity.name);
        assertEquals(-49f, moon.entity.originallongitude, 1e-6);
        // A moon's planet is the same Mars object the system holds, and that object is also among
        // the moon's bodies.
        assertSame(moon.planet, moon.entity.planet);
        assertTrue(Arrays.asList(moon.entity.bodies).contains(moon.planet));
        assertEquals("mars", moon.planet.name);

        // A bare body name resolves to that body.
        assertEquals("deimos", new ZeusSystem(context, config, "deimos").entity.name);
    }

    @Test
    public void labelsAreMadeOnlyForFeaturesOverOneHundredKilometresInView() throws Exception {
        ZeusConfig config = new ZeusConfig(context);
        ZeusSystem mars = new ZeusSystem(context, config, "mars");
        ZeusTile tile = new ZeusTile("mars", config, null);
        // Far from any large feature, no labels are made at all.
        tile.setPosition(-5.5266f, -1.9462f);
        tile.setFeatures(mars.entity.features, context, null);
        assertEquals(0, tile.features.size());

        tile.setPosition(137.4417f, -4.5895f);
        tile.setFeatures(mars.entity.features, context, null);
        // Setting features twice at one place leaves one label, not a duplicate.
        tile.setFeatures(mars.entity.features, context, null);
        assertEquals(Arrays.asList("gale"), labels(tile));
        assertEquals(1, tile.features.size());
    }
}
