/*
 * Tests ZeusCache and ZeusTile against a local tile server, using the query strings the server
 * recorded to see which tiles were asked for. A ZeusCache starts fetching as soon as it is built,
 * so each test waits for an exact request count before looking. corners reduces each recorded
 * query to its layer type and rounded top-left corner, and grid builds the matching expected set
 * for both the surface and terrain layers.
 */
package uk.dallalor.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.textures.ASingleTexture;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tiles.TileServer;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {

    private TileServer server;
    private ZeusCache cache;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serveTiles() throws Exception {
        // The terrain's textures go to the renderer that a created GL surface registers.
        new ZeusRenderer(context).onRenderSurfaceCreated(null, null, -1, -1);
        server = new TileServer(new File("stubs/tiles"));
        server.start();
    }

    @After
    public void stopServing() {
        if (cache != null) cache.destroy();
        server.stop();
    }

    /**
     * Builds a config and initialises it from the body the destination resolves to, in the same
     * order the viewer uses.
     */
    private ZeusConfig configAt(String destination) throws Exception {
        ZeusConfig config = new ZeusConfig(context);
        config.init(new ZeusSystem(context, config, destination).entity);
        return config;
    }

    private void awaitRequests(int count) throws InterruptedException {
        // Polls up to 600 times 50 ms, about 30 seconds, then waits 200 ms more so a surplus
        // request would break the exact count.
        for (int wait = 0; wait < 600 && server.requests.size() < count; wait++) Thread.sleep(50);
        Thread.sleep(200);
        assertEquals(count, server.requests.size());
    }

    /** The top-left corners asked for since request from, as "type longitude latitude". */
    private TreeSet<String> corners(int from) {
        TreeSet<String> corners = new TreeSet<>();
        for (String query : server.requests.subList(from, server.requests.size())) {
            // Splitting on = and & leaves the values at odd indexes: 3 and 5 are the west
            // longitude and north latitude, 7 and 9 the east longitude and south latitude, and 13
            // the layer type.
            String[] p = query.split("[=&]");
            corners.add(p[13] + " " + Math.round(Float.parseFloat(p[3])) + " " + Math.round(Float.parseFloat(p[5])));
            // Every tile asked for spans 20 degrees in each direction.
            assertEquals(20, Float.parseFloat(p[7]) - Float.parseFloat(p[3]), 1e-3);
            assertEquals(20, Float.parseFloat(p[5]) - Float.parseFloat(p[9]), 1e-3);
        }
        return corners;
    }

    private static TreeSet<String> grid(int[] longitudes, int[] latitudes) {
        TreeSet<String> grid = new TreeSet<>();
        for (String type : new String[] {"surface", "terrain"})
            for (int lon : longitudes) for (int lat : latitudes) grid.add(type + " " + lon + " " + lat);
        return grid;
    }

    @Test
    public void gridAroundThePositionIsFetchedAndPassingAnEdgeFetchesOnlyTheNewColumn() throws Exception {
        cache = new ZeusCache("mars", configAt("mars_landing_gale"), context);
        // Around Gale the 3 by 3 grid has corners at longitudes 107, 127 and 147 and latitudes 25,
        // 5 and -15; with two layers that is 18 requests.
        awaitRequests(18);
        assertEquals(grid(new int[] {107, 127, 147}, new int[] {25, 5, -15}), corners(0));

        // Eight eastward steps cross one tile edge, and only the new eastern column at 167 is
        // fetched: 3 corners times 2 layers brings the count from 18 to 24.
        for (int step = 0; step < 8; step++) cache.getTerrain(ZeusCache.TILE_DIRECTION_EAST);
        awaitRequests(24);
        assertEquals(grid(new int[] {167}, new int[] {25, 5, -15}), corners(18));
        assertEquals(147.4417f, cache.currentTile.centreLongitude, 1e-3);
        ASingleTexture ground = (ASingleTexture) cache.currentTile.terrain.getMaterial().getTextureList().get(0);
        // The current tile's ground bitmap must still be usable after the grid shifts.
        assertFalse(ground.getBitmap().isRecycled());
    }

    @Test
    public void aCentreTileNotYetLoadedWhenTheGridShiftsIsFetchedAtItsOwnPlace() throws Exception {
        cache = new ZeusCache("mars", configAt("mars_landing_gale"), context);
        awaitRequests(18);
        ZeusTile[][] tiles = ReflectionHelpers.getField(cache, "tiles");
        // Marks the middle tile of the eastern column, with corner 147 and 5, as not yet loaded,
        // so that the shift makes an unloaded tile the centre.
        tiles[2][1].state = ZeusTile.TILE_UNSET;

        for (int step = 0; step < 8; step++) cache.getTerrain(ZeusCache.TILE_DIRECTION_EAST);
        // 26 is the 24 of a normal shift plus both layers of the tile that was left unset.
        awaitRequests(26);
        TreeSet<String> expected = grid(new int[] {167}, new int[] {25, 5, -15});
        expected.addAll(grid(new int[] {147}, new int[] {5}));
        assertEquals(expected, corners(18));
    }

    @Test
    public void withTheCacheOnTilesAreSavedAndReadBackInsteadOfFetched() throws Exception {
        ZeusConfig config = configAt("mars_landing_gale");
        // With the cache on, each fetched tile is also written to the app's files under a name
        // starting with the body name, one file per request.
        config.cache = true;
        cache = new ZeusCache("mars", config, context);
        awaitRequests(18);
        List<String> saved = new ArrayList<>();
        for (String name : context.getFilesDir().list()) if (name.startsWith("mars_")) saved.add(name);
        assertEquals(18, saved.size());

        for (int step = 0; step < 8; step++) cache.getTerrain(ZeusCache.TILE_DIRECTION_EAST);
        awaitRequests(24);
        // Stepping back west needs the column that was dropped; it is read from the saved files,
        // so the count stays 24, and the second's sleep gives any fetch time to show up.
        cache.getTerrain(ZeusCache.TILE_DIRECTION_WEST);
        Thread.sleep(1000);
        assertEquals(24, server.requests.size());
    }

    @Test
    public void aTileTheServerDoesNotHaveOrCannotSendIsLeftUnsetToBeAskedAgain() throws Exception {
        // The server has no tiles for this body: one request is made and the tile stays unset.
        ZeusTile tile = new ZeusTile("vesta", configAt("mars_landing_gale"), null);
        tile.getTile(0, 0);
        assertEquals(ZeusTile.TILE_UNSET, tile.state);
        assertEquals(1, server.requests.size());

        // Pointing the HTTP proxy at port 1 makes the connection fail, and the tile again stays
        // unset.
        System.setProperty("http.proxyPort", "1");
        tile = new ZeusTile("mars", configAt("mars_landing_gale"), null);
        tile.getTile(0, 0);
        assertEquals(ZeusTile.TILE_UNSET, tile.state);
    }
}
