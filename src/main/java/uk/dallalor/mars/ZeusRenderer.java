/*
 * Drives a VR flight from space down to a body's surface and then across its terrain. Each
 * onRender call picks a phase from shared flags: approach() moves the body closer, descend()
 * lowers the first terrain tile into view, and traverse() walks over it while nextStep() asks for
 * a neighbour tile once the viewer leaves the centre. Tiles load on a HandlerThread worker through
 * the cache, and the worker's GetTerrain sets updateDisplay so that the render thread swaps the
 * new tile in with displayTerrain(). The render thread waits on the worker's completed flag for
 * the first tile but not for neighbours, where the get flag holds traversal still instead.
 * initScene() has to run first, because it builds the config, system, cache and worker that the
 * later steps read.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.plugins.FogMaterialPlugin;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.terrain.SquareTerrain;
import org.rajawali3d.vr.renderer.RajawaliVRRenderer;

/**
 * Extends the VR renderer so the head pose is available each frame, and serves as the
 * Handler.Callback that receives the worker's completion notices.
 */
public class ZeusRenderer extends RajawaliVRRenderer implements Handler.Callback  {
    /**
     * Single-precision pi, used to convert between the radians held in direction and the degrees
     * that Rajawali rotations take.
     */
    float pi = (float)Math.PI;
    private ZeusSystem system;
    private ZeusConfig config;
    private ZeusHUD hud;
    private ZeusSun sun;
    /**
     * Name of the body being visited; initScene() replaces it with the name the system resolved,
     * and the phase code compares it against fixed body names.
     */
    public String entity;
    /**
     * Forward step added to positionZ on each surface frame; initScene() sets it from the config.
     */
    public float speed = 0;
    /**
     * Viewer height above the terrain origin; the terrain is placed at -height, so raising this
     * value lowers the ground in view.
     */
    public float height;
    private static final String ThreadName = "GetTerrain";
    private SquareTerrain surfaceTerrain = null;
    private Handler terrainHandler;
    /**
     * Terrain offset in view space, that is, after the heading rotation has been applied.
     */
    private float positionX = 0;
    private float positionZ = 0;
    /**
     * Shift that nextStep() chooses to move the viewer one step back toward the centre when a
     * neighbour tile replaces the current one; displayTerrain() consumes it.
     */
    private float newx = 0;
    private float newz = 0;
    private boolean load = false;
    /**
     * Set when the first tile is requested during the approach, so that it is requested only once.
     */
    private boolean asynchloading = false;
    /**
     * True once a tile has loaded; it switches onRender from the approach to the surface phases.
     */
    private boolean asynchloaded = false;
    /**
     * True while a neighbour tile request is pending; volatile because the worker clears it in
     * GetTerrain while the render thread reads it.
     */
    private volatile boolean get = false;
    /**
     * Remaining tilt of the terrain about X, in degrees; it starts at config.angle on the first
     * load and decays toward zero during the descent and the traversal.
     */
    private float dropping = 0;
    public float longitude = 0;
    public float latitude = 0;
    private FogMaterialPlugin fmpi;
    /**
     * Phase flags: initialising marks that the second first-tile load has started, descending that
     * descend() still owes its one-time setup, and descended that the viewer has reached the
     * ground.
     */
    private boolean descended = false;
    private boolean descending = false;
    private boolean initialising = false;
    /**
     * Set by the worker after a load; the render thread runs displayTerrain() and clears it.
     */
    private boolean updateDisplay = false;
    private Vibrator vibrator;
    /**
     * Terrain position expressed in the tile's own frame, i.e. rotated back by -direction;
     * nextStep() and the altitude lookups read it to find where on the tile the viewer stands.
     */
    private float transposedX = 0;
    private float transposedY = 0;
    private float transposedZ = 0;
    private Plane planetring;
    /**
     * Heading in radians, accumulated from head yaw in traverse().
     */
    public float direction = 0;
    private float radius = 0;
    public TextToSpeech tts;
    private HashMap<String, String> speechParams;
    /**
     * Near fog distance; descend() sets the far distance to ten times this value.
     */
    private int fog = 0;
    float velocity;
    public String destination = "";
    float altitude;
    /**
     * Position of the body relative to the viewer during the approach; sz starts far negative and
     * rises toward config.limit.
     */
    public float sx;
    public float sy;
    public float sz;
    private ZeusCache cache;
    private GetTerrainHandlerThread getTerrainThread;

    /**
     * Completion notices from the worker arrive here and are left unhandled; callers track a
     * load's end through the worker's completed flag instead.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Worker thread that loads tiles; a message's what field carries the tile direction, and each
     * load is followed by a MSG_FINISHED notice to the callback handler.
     */
    public class GetTerrainHandlerThread extends HandlerThread implements Handler.Callback {

        /**
         * Reserved code, so tile direction values must differ from it or they are skipped instead
         * of loaded.
         */
        public static final int MSG_FINISHED = 100;
        /**
         * Polled by the render thread; it is reset to false before each request and set to true
         * only after GetTerrain returns.
         */
        public volatile boolean completed = false;

        private Handler callback;
        private Handler handler;

        public GetTerrainHandlerThread(String name) {
            super(name);
        }

        public GetTerrainHandlerThread(String name, int priority) {
            super(name, priority);
        }

        /**
         * Posts the direction to the worker's own handler so that GetTerrain runs on the worker
         * thread; that handler exists only after onLooperPrepared has run.
         */
        public void getTerrain(int index) {
            try {
                Message msg = Message.obtain(null, index);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            try {
                switch (msg.what) {
                    case MSG_FINISHED:
                        // completion notice, nothing to load
                        break;
                    default:
                        GetTerrain(msg.what);
                        // completed is set before the notice is sent, so a thread polling the flag
                        // sees the load as finished even though the notice itself is ignored.
                        completed = true;
                        callback.sendMessage(Message.obtain(null, MSG_FINISHED));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        public void setCallback(Handler callback) {
            this.callback = callback;
        }
        @Override
        protected void onLooperPrepared() {
            // Created on the worker's looper, so messages sent through getTerrain are handled on
            // the worker thread.
            handler = new Handler(getLooper(), this);
        }
    }

    public ZeusRenderer(Context context) {
        super(context);
    }

    /**
     * Runs on the worker thread. Loads the tile for the given direction into cache.currentTile and
     * derives the cruising height from the tile's tallest point: with maxHeight 200 and
     * idealHeightFactor 1.5, idealheight is 300.
     */
    private void GetTerrain(int direction) {
        try {
            cache.getTerrain(direction);
            idealheight = cache.currentTile.maxHeight() * config.idealHeightFactor;
            // Only a first-tile load, made before any tile is marked loaded, gets the starting
            // tilt and the offset below and ahead that descend() then works off; neighbour loads
            // on the surface start level.
            if (!asynchloaded && !descended) {
                dropping = config.angle;
                cache.currentTile.terrain.rotate(Vector3.Axis.X, -dropping);
                float factor = config.divefactor;
                float steps = config.tiles;
                // Example: height 300, divefactor 2 and tiles 8 give y = -75, which is used both
                // for the drop below and for the distance ahead.
                float y = -height * factor / steps;
                setTransposedPosition(cache.currentTile.terrain, 0, y, y);
            }
            else {
                dropping = 0;
            }
            if (config.hud && config.hudfeatures)
                updateFeatures();
            // The render thread picks this up after its next draw and swaps the tile in with
            // displayTerrain(); scene-graph replacement is left to that thread.
            updateDisplay = true;
        }
        catch(ATexture.TextureException ex)
        {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These lines also run after a caught texture or JSON error, so the tile centre and the
        // flags are still updated.
        longitude = cache.currentTile.centreLongitude;
        latitude = cache.currentTile.centreLatitude;
        asynchloaded = true;
        // Clearing get lets nextStep() request again and lets traverse() resume.
        get = false;
    }

    /**
     * Runs loadScene() off the render thread through AsyncTask and returns an empty string.
     */
    private class GetScene extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... name) {
            try {
                loadScene();
            } catch (ATexture.TextureException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Cruising height over the current tile, set by GetTerrain and steered toward in traverse().
     */
    private float idealheight;

    /**
     * Each frame moves the body closer: sy shifts by sz/2000 and sz grows by half a scale unit.
     * With scale 1 and sz -1000, sy drops by 0.5 and sz becomes -999.5.
     */
    private void approach() {
        try {
            float flyinfactor = 2000;
            float scalefactor = 0.5f;
            sy += sz / flyinfactor;
            sz += config.scale * scalefactor;
            // On entering the dive window, the first tile is loaded synchronously; the render
            // thread sleeps in 5 ms steps until the worker sets completed.
            if (sz > config.limit - config.dive && !asynchloading) {
                asynchloading = true;
                getTerrainThread.completed = false;
                getTerrainThread.getTerrain(ZeusCache.TILE_DIRECTION_NONE);
                while (!getTerrainThread.completed) {
                    Thread.sleep(5);
                }
                asynchloaded = true;
            }
            // Past the limit the step is reversed, which holds the body at the limit.
            if (sz > config.limit) {
                sy -= sz / flyinfactor;
                sz -= config.scale * scalefactor;
            } else {
                system.astrolabe.rotate(-config.xrot, 0);
                // In the frame where the load finishes, the body backs off while the limit drops
                // faster: with scale 1, sz moves by -0.25 net and the limit by -0.75. Later frames
                // take the loaded path in onRender and no longer call approach().
                if (asynchloading && sz > config.limit - config.dive && sz < config.limit) {
                    sy += config.scale * scalefactor;
                    sz -= config.scale * scalefactor * 1.5f;
                    config.limit -= config.scale * scalefactor * 1.5f;
                    system.astrolabe.rotate((-config.xrot) * (1 + scalefactor), 0);
                }
            }
            // Both the entity's fields and its astrolabe carry the position, and they are kept in
            // step here.
            system.entity.x = sx;
            system.entity.y = sy;
            system.entity.z = sz;
            system.entity.astrolabe.setPosition(sx, sy, sz);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every frame between the first tile's arrival and touchdown. The first call, while
     * descending is set, does one-time scene setup; every call then tilts the terrain and sky a
     * little further, thickens the fog and brings the terrain up toward the viewer.
     */
    private void descend() {
        try {
            float factor = config.divefactor;
            float steps = config.steps;
            float speedfactor = 0.995f;
            double fogfactor = 1.1;
            float factorsky = 0.01f;
            if (descending) {
                // Ringed bodies get a 2000 by 2000 double-sided, alpha-blended plane, textured
                // from a drawable named after the body plus _rings and tilted half a degree about
                // Z.
                if (entity.equals("saturn") || entity.equals("neptune") || entity.equals("uranus")) {
                    // add rings
                    int textureId = getContext().getResources().getIdentifier(entity + "_rings", "drawable", getContext()
                            .getPackageName());
                    Bitmap texture = BitmapFactory.decodeResource(this.getContext().getResources(), textureId);
                    Texture ringtexture = new Texture("planetrings", texture);
                    ringtexture.setInfluence(0.5f);
                    Material ringmaterial = new Material();
                    try {
                        ringmaterial.addTexture(ringtexture);
                    } catch (ATexture.TextureException ex) {
                        ex.printStackTrace();
                    }
                    ringmaterial.enableLighting(true);
                    ringmaterial.setColorInfluence(0);
                    ringmaterial.setDiffuseMethod(new DiffuseMethod.Lambert());
                    ringmaterial.useVertexColors(true);
                    planetring = new Plane(2000, 2000, 1, 1, Vector3.Axis.X);
                    planetring.setDoubleSided(true);
                    planetring.setMaterial(ringmaterial);
                    planetring.setBlendingEnabled(true);
                    planetring.setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    planetring.rotate(Vector3.Axis.Z, 0.5);
                    planetring.setPosition(0, -500, 12);
                    getCurrentScene().addChild(planetring);
                }
                // Cleared here so the setup runs once; drop keeps the starting tilt for the Pluto
                // threshold below.
                descending = false;
                drop = dropping;
                // Venus and Titan start the fog at 10 and Mars at 20, with the far distance ten
                // times the near one; the background takes the fog colour so that the sky matches
                // it.
                if (entity.equals("venus") || entity.equals("mars") || entity.equals("titan")) {
                    int fogcolor = Color.argb(128, 255, 255, 255);
                    if (entity.equals("venus")) {
                        fog = 10;
                        fogcolor = Color.parseColor("#eec868");
                    } else if (entity.equals("mars")) {
                        fog = 20;
                        fogcolor = Color.parseColor("#d5b698");
                    } else if (entity.equals("titan")) {
                        fog = 10;
                        fogcolor = Color.parseColor("#e0ac68");
                    }
                    getCurrentScene().setBackgroundColor(fogcolor);
                    getCurrentScene().setFog(new FogMaterialPlugin.FogParams(
                            FogMaterialPlugin.FogType.LINEAR, fogcolor, fog, fog * 10));
                }
                // On Titan, every other body and its sky are hidden for the descent.
                if (entity.equals("titan")) {
                    for (int body = 0; body < system.entity.bodies.length; body++) {
                        system.entity.bodies[body].sphere.setVisible(false);
                        if (system.entity.bodies[body].atmosphere != null && system.entity.bodies[body].atmosphere.sky != null)
                            system.entity.bodies[body].atmosphere.sky.setVisible(false);
                    }
                }
                if (system.entity.sphere != null)
                    system.entity.sphere.setVisible(false);
                if (system.entity.atmosphere.outerAtmosphere != null)
                    system.entity.atmosphere.outerAtmosphere.setVisible(false);
                // The inner sky is lowered by 1.5 scaled horizons before it is shown.
                if (entity.equals("venus") || entity.equals("mars") || entity.equals("earth") || entity.equals("pluto") || entity.equals("titan")) {
                    if (system.entity.atmosphere.sky != null) {
                        system.entity.atmosphere.sky.moveUp(-config.scaledHorizon * 1.5f);
                        system.entity.atmosphere.sky.setVisible(true);
                    }
                }
                // The sphere is swapped for the surface model, built at twice the scaled horizon.
                getCurrentScene().removeChild(system.entity.sphere);
                system.entity.surface(getContext(), config.scaledHorizon * 2);
                system.entity.astrolabe.removeSphere(system.entity.sphere);
            }
            // The terrain and the system tilt by one hundredth of the remaining drop each frame.
            surfaceTerrain.rotate(Vector3.Axis.X, dropping * factorsky);
            system.astrolabe.rotate(dropping * factorsky, 0);
            if (entity.equals("venus") || entity.equals("mars") || entity.equals("earth") || entity.equals("pluto") || entity.equals("titan")) {
                system.entity.atmosphere.sky.moveUp(dropping * 0.1f);
            }
            // The drop decays by 1% and the fog grows by 10% per frame, truncated to an int, so
            // Venus fog runs 10, 11, 12, 13.
            dropping = (float)(dropping * 0.99);
            fog = (int) (fog * fogfactor);
            if (entity.equals("venus") || entity.equals("mars") || entity.equals("titan")) {
                int fogcolor = Color.argb(128, 255, 255, 255);
                if (entity.equals("venus")) {
                    fogcolor = Color.parseColor("#eec868");
                } else if (entity.equals("mars")) {
                    fogcolor = Color.parseColor("#d5b698");
                } else if (entity.equals("titan")) {
                    fogcolor = Color.parseColor("#e0ac68");
                }
                getCurrentScene().setFog(new FogMaterialPlugin.FogParams(
                        FogMaterialPlugin.FogType.LINEAR, fogcolor, fog, fog * 10));
            }
            // Pluto's sky is hidden once the drop falls below half its starting value, which the
            // 1% decay reaches after 69 calls.
            if (entity.equals("pluto") && dropping < drop/2) {
                if (system.entity.atmosphere.sky != null)
                    system.entity.atmosphere.sky.setVisible(false);
            }
            // While the terrain is still below -height, its z shrinks by 0.5% per frame and y is
            // derived from it: with height 100, divefactor 2 and steps 8, step is 25, and z -200
            // becomes -199 with y = (-199 + 100) / 25 - 199 = -202.96.
            if (surfaceTerrain.getZ() < -height) {
                // still descending
                positionX = 0;
                float step = (height * factor / steps);
                positionZ = (float) surfaceTerrain.getZ() * speedfactor;
                float y = (positionZ + height) / step + positionZ;
                setTransposedPosition(surfaceTerrain, 0, y, positionZ);
                positionFeatures();
                // make sure atmosphere is invisible
                if (system.entity.atmosphere != null && system.entity.atmosphere.outerAtmosphere != null)
                    system.entity.atmosphere.outerAtmosphere.setTransparent(true);
            }
            else {
                // At touchdown, the surface sky replaces the system's clouds and stars, and the
                // inner sky is hidden.
                if (system.entity.sky != null) {
                    system.entity.sky.astrolabe.addToScene(getCurrentScene());
                    if (system.sky.clouds != null)
                        getCurrentScene().removeChild(system.sky.clouds);
                    if (system.sky.stars != null)
                        getCurrentScene().removeChild(system.sky.stars);
                }
                if (system.entity.atmosphere.sky != null)
                    system.entity.atmosphere.sky.setVisible(false);
                if (entity.equals("venus") || entity.equals("mars") || entity.equals("titan")) {
                // clear the fog
                    int fogcolor = Color.argb(255, 255, 255, 255);
                    getCurrentScene().setFog(new FogMaterialPlugin.FogParams(
                        FogMaterialPlugin.FogType.LINEAR, fogcolor, 255, 255));
                    getCurrentScene().setFog(null);
                    getCurrentScene().clearPlugins();
                }
                // From the next frame onRender calls traverse() instead; on this frame the viewer
                // already moves forward by speed.
                descended = true;
                positionZ += speed;
                setTransposedPosition(surfaceTerrain, positionX, -height, positionZ);
                positionFeatures();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tilt at the start of the descent, kept for the Pluto sky threshold.
     */
    private float drop;

    /**
     * Runs on the render thread after the worker flags a new tile, and installs
     * cache.currentTile.terrain as surfaceTerrain in one of three ways. On the surface it keeps
     * the viewer's ground clearance across the swap; before the first swap it adds the tile
     * hidden; otherwise it replaces the old mesh and shows the new one.
     */
    private void displayTerrain() {
        try {
            if (descended) {
                float maxaltitude = (float)cache.currentTile.oldterrain.getMaxAltitude();
                // Grid indices come from the tile-frame position: with scale 10 and horizon 32,
                // transposedZ 50 gives a first index of 37 and transposedX -30 gives a second
                // index of 35.
                float c = (float)cache.currentTile.oldterrain.getPercAltitude((int)((transposedZ/config.scale)+config.horizon), (int)((-transposedX/config.scale)+config.horizon));
                float altitude1 = maxaltitude*c;
                positionFeatures();
                // Moving the transposed position by the step that nextStep() chose puts the viewer
                // at the matching spot on the neighbour, which is then rotated back into view
                // space by direction; the new mesh is turned by direction in degrees, 90 for pi/2.
                if (newx != 0 || newz != 0) {
                    transposedX += newx;
                    transposedZ += newz;
                    positionX = transposedX * (float) Math.cos(direction) - transposedZ * (float) Math.sin(direction);
                    positionZ = transposedX * (float) Math.sin(direction) + transposedZ * (float) Math.cos(direction);
                    cache.currentTile.terrain.rotate(Vector3.Axis.Y, (direction * 360)/(pi*2));
                }
                float maxaltitude1 = (float)cache.currentTile.terrain.getMaxAltitude();
                float c1 = (float)cache.currentTile.terrain.getPercAltitude((int)((transposedZ/config.scale)+config.horizon), (int)((-transposedX/config.scale)+config.horizon));
                float altitude2 = maxaltitude1*c1;
                // Height shifts by the difference in altitude at that spot between the old and new
                // meshes, so clearance above the ground is kept: an old altitude of 40 and a new
                // one of 55 raise height by 15.
                height += altitude2 - altitude1;
                setTransposedPosition(cache.currentTile.terrain, positionX, -height, positionZ);
                getCurrentScene().replaceChild(surfaceTerrain, cache.currentTile.terrain);
                positionFeatures();
                surfaceTerrain = null;
                // The replaced mesh is destroyed only after it has left the scene.
                if (cache.currentTile.oldterrain != null) {
                    cache.currentTile.oldterrain.destroy();
                    cache.currentTile.oldterrain = null;
                }
            }
            else if (surfaceTerrain == null) {
                // First swap, during the approach: the tile is added hidden and is shown by the
                // next swap.
                cache.currentTile.terrain.setVisible(false);
                getCurrentScene().addChild(cache.currentTile.terrain);
                positionFeatures();
            }
            else {
                cache.currentTile.terrain.setVisible(true);
                getCurrentScene().replaceChild(surfaceTerrain, cache.currentTile.terrain);
                positionFeatures();
                surfaceTerrain = null;
                if (cache.currentTile.oldterrain != null) {
                    cache.currentTile.oldterrain.destroy();
                    cache.currentTile.oldterrain = null;
                }
            }
            // Whichever branch ran, the current tile's mesh becomes the one the other phases move.
            surfaceTerrain = cache.currentTile.terrain;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the body's orbital view for its surface model and surface sky; any failure inside is
     * printed rather than thrown.
     */
    private void loadScene() throws ATexture.TextureException, JSONException {
        try {
            system.entity.astrolabe.removeFromScene(getCurrentScene());
            system.entity.surface(getContext(), config.scaledHorizon * 2);
            system.entity.sky.astrolabe.addToScene(getCurrentScene());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the surface, with no load pending, leaving the centre by more than one step requests a
     * neighbour: north for +x, south for -x, east for +z, west for -z. x is tested before z. With
     * scaledHorizon 640 and steps 8, step is 160. Unlike approach(), this does not wait for the load.
     */
    private void nextStep() {
        try {
            int j;
            if (!get && descended) {
                // A new request waits until the previous load has set completed.
                if (getTerrainThread.completed) {
                    float step = (config.scaledHorizon * 2) / config.steps;
                    newx = 0;
                    newz = 0;
                    get = true;
                    if (transposedX > step) {
                        j = ZeusCache.TILE_DIRECTION_NORTH;
                        newx = -step;
                    } else if (transposedX < -step) {
                        j = ZeusCache.TILE_DIRECTION_SOUTH;
                        newx = step;
                    } else if (transposedZ > step) {
                        j = ZeusCache.TILE_DIRECTION_EAST;
                        newz = -step;
                    } else if (transposedZ < -step) {
                        j = ZeusCache.TILE_DIRECTION_WEST;
                        newz = step;
                    } else {
                        get = false;
                        j = ZeusCache.TILE_DIRECTION_NONE;
                    }
                    if (get) {
                        // Neighbour tiles arrive level, so any remaining drop is discarded.
                        dropping = 0;
                        getTerrainThread.completed = false;
                        getTerrainThread.getTerrain(j);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each visible, added feature while it is hidden, positions all of them, and then shows
     * them, so that none is drawn for a frame at its old place.
     */
    private void placeFeatures() {
        try {
            for (int feature = 0; feature < cache.currentTile.features.size(); feature++) {
                if (cache.currentTile.features.get(feature).visible) {
                    if (cache.currentTile.features.get(feature).added) {
                        cache.currentTile.features.get(feature).display.setVisible(false);
                        getCurrentScene().addChild(cache.currentTile.features.get(feature).display);
                    }
                }
            }
            positionFeatures();
            for (int feature = 0; feature < cache.currentTile.features.size(); feature++) {
                if (cache.currentTile.features.get(feature).visible) {
                    if (cache.currentTile.features.get(feature).added) {
                        cache.currentTile.features.get(feature).display.setVisible(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates each visible feature's tile-frame offset by direction and adds the terrain's
     * view-space position, which sets the feature at y 0; updateLookAt is then called on each one.
     */
    private void positionFeatures() {
        try {
            for (int feature = 0; feature < cache.currentTile.features.size(); feature++) {
                if (cache.currentTile.features.get(feature).visible) {
                    float x2 = cache.currentTile.features.get(feature).transposedX;
                    float z2 = cache.currentTile.features.get(feature).transposedZ;
                    // With direction pi/2, an offset of (10, 0) becomes (0, 10).
                    float newx2 = (float) Math.cos(direction) * x2 - z2 * (float) Math.sin(direction);
                    float newz2 = (float) Math.sin(direction) * x2 + z2 * (float) Math.cos(direction);
                    cache.currentTile.features.get(feature).display.setPosition(positionX + newx2, 0, positionZ + newz2);
                    cache.currentTile.features.get(feature).updateLookAt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the mesh in view space and records the same point rotated by -direction in
     * transposedX and transposedZ; with direction pi/2, x 0 and z 10 record as (10, 0), the
     * inverse of positionFeatures().
     */
    private void setTransposedPosition(SquareTerrain t, float x, float y, float z) {
        try {
            transposedX = (float)Math.cos(-direction)*x - (float)Math.sin(-direction)*z;
            transposedZ = (float)Math.sin(-direction)*x + (float)Math.cos(-direction)*z;
            t.setPosition(x,y,z);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One surface frame: turns the heading from the head pose, steps forward, keeps the height
     * within bounds, and rolls the sky to match the distance covered in longitude and latitude.
     */
    private void traverse() {
        try {
            float longitudefactor = config.leap;
            float latitudefactor = config.leap;
            // Coordinates before the move, used for the sky roll below.
            float longitude1 = longitude+longitudefactor*transposedZ/config.scaledHorizon;
            float latitude1 = latitude+latitudefactor*transposedX/config.scaledHorizon;
            Vector3 v = new Vector3();
            // v becomes the view's forward axis in world space; its y component, scaled by speed,
            // is later subtracted from height.
            mHeadViewQuaternion.fromMatrix(mHeadViewMatrix);
            mHeadViewQuaternion.inverse();
            v.setAll(0.0, 0.0, 1.0);
            v.transform(mHeadViewQuaternion);
            double yaw = mHeadViewQuaternion.getRoll();
            double dropsteps = 0.9;
            // While some drop remains after touchdown, the terrain keeps levelling by a tenth of
            // it per frame as the drop itself decays by 10%.
            if (dropping > 0) {
                surfaceTerrain.rotate(Vector3.Axis.X, dropping * 0.1f);
                dropping = (float)(dropping * dropsteps);
            }
            // A value of 0.5 from getRoll gives angle 0.0005, so direction grows by about 0.00314
            // rad and the terrain and sky turn by 0.18 degrees.
            float angle = (float) yaw / 1000.0f;
            direction += pi * 2 * angle;
            surfaceTerrain.rotate(Vector3.Axis.Y, 360*angle);
            system.astrolabe.spin(360*angle);
            // The view-space position turns with the terrain before the forward step is added.
            float newX = positionX * (float) Math.cos(pi*2*angle) - positionZ * (float) Math.sin(pi*2*angle);
            float newZ = positionZ * (float) Math.cos(pi*2*angle) + positionX * (float) Math.sin(pi*2*angle);
            float oldx = transposedX;
            float oldz = transposedZ;
            positionX = newX;
            positionZ = newZ;
            positionZ += speed;
            height -= (float) v.y * speed;
            // Height bounds, checked in order. Above idealheight plus 8 scaled widths, height
            // shrinks by 1%. Below the local peak plus three scale units, it climbs halfway there,
            // so 40 against 50 becomes 45, with a 1 ms buzz if enabled. Otherwise it eases by 0.1%
            // toward idealheight, aiming 10% higher while drop remains.
            float deltaR = config.scale*3;
            float localMaxHeight = cache.currentTile.localMax(transposedZ, -transposedX) + deltaR;
            float maxHeight = idealheight + 8 * config.scale * config.scaleWidth;
            if (height > maxHeight)
                height =  (float)(height * 0.99);
            else if (height < localMaxHeight) {
                height += (localMaxHeight - height) / 2.0f;
                if (config.vibrate)
                    vibrator.vibrate(1);
            }
            else if (height > idealheight *(dropping > 0 ? 1.1f : 1))
                height *=  0.999;
            else if (height < idealheight *(dropping > 0 ? 1.1f : 1))
                height *=  1.001;
            setTransposedPosition(surfaceTerrain, positionX, -height, positionZ);

            // This frame's movement in the tile frame tilts the rings: movex 12.8 with
            // scaledHorizon 640 turns them by -0.05 degrees about Z.
            float movex = transposedX - oldx;
            float movez = transposedZ - oldz;
            if (entity.equals("saturn") || entity.equals("neptune") || entity.equals("uranus")) {
                planetring.rotate(Vector3.Axis.Y, angle*360);
                planetring.rotate(Vector3.Axis.Z, movex*-5/(config.scaledHorizon*2));
                planetring.rotate(Vector3.Axis.X, movez*-5/(config.scaledHorizon*2));
            }
            float longitude2 = longitude+longitudefactor*transposedZ/config.scaledHorizon;
            float latitude2 = latitude+latitudefactor*transposedX/config.scaledHorizon;
            float o = direction;
            // The change in longitude and latitude is projected onto the heading, and the system
            // rolls by its magnitude: with leap 1, scaledHorizon 640, direction 0 and transposedZ
            // up by 6.4, angle2 is 0.01.
            float angle2 = (longitude2 - longitude1) * (float) Math.cos(o) + (latitude2 - latitude1) * (float) Math.sin(o);
            system.astrolabe.rotate(-Math.abs(angle2), 0 );
            if (config.hud && config.hudfeatures)
                positionFeatures();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the worker from GetTerrain: refreshes the tile's features from the body's list and
     * places them.
     */
    private void updateFeatures() throws ATexture.TextureException, JSONException {
        try {
            cache.currentTile.setFeatures(system.entity.features, getContext(), this);
            placeFeatures();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // RAJAWALI_VR METHODS DEFINED BELOW
    @Override
    public void initScene() {
        // Sets up what onRender depends on. Config, system and entity name come first, because the
        // rest reads them; then the HUD, narration and the approach pose; and last the tile worker
        // and the cache.
        try {
            config = new ZeusConfig(getContext());
            if (system == null) {
                try {
                    system = new ZeusSystem(getContext(), config, entity);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            entity = system.entity.name;
            config.init(system.entity);
            speed = config.speed;
            // Starting height; for example, scale 10, scaleHeight 4 and idealHeightFactor 1.5 give
            // 60.
            height = config.scale * config.scaleHeight * config.idealHeightFactor;
            if (config.vibrate)
                vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (config.hud) {
                hud = new ZeusHUD();
                hud.configure(config, getContext(), this);
                getCurrentScene().addChild(hud.display);
            }
            longitude = config.longitude;
            latitude = config.latitude;
            // The far plane reaches sixteen scaled horizons.
            getCurrentCamera().setFarPlane(config.scaledHorizon * 16);
            if (!load) {
                if (tts == null && config.narration) {
                    // The description is spoken once the engine initialises without error, in the
                    // default locale on the system audio stream, flushing anything already queued.
                    tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.getDefault());
                                speechParams = new HashMap<>();
                                speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf
                                        (AudioManager.STREAM_SYSTEM));
                                tts.speak(system.entity.description, TextToSpeech.QUEUE_FLUSH, speechParams);
                            }
                        }
                    });
                }
                sx = 0;
                sy = 0;
                // The approach starts 1000 scale units away along -z.
                sz = -1000 * config.scale;
                system.entity.centre = false;
                if (system.entity.name.equals("saturn") || system.entity.name.equals("uranus") || system.entity.name.equals("neptune")) {
                    // add satellites
                    system.positionSatellites(getContext(), getCurrentScene());
                }
                system.entity.approach(getContext(), config.scale * 512);
                system.astrolabe.setAxis(Vector3.Axis.X, Vector3.Axis.Z);
                // The sky astrolabe is taken out of the system's list while the entity is
                // oriented, then put back at the head of the list.
                system.astrolabe.astrolabes.remove(system.sky.astrolabe);
                system.entity.astrolabe.rotate(0, -90);
                system.entity.astrolabe.rotate(-longitude, -latitude);
                system.entity.astrolabe.rotate(-125.7f + (sz - config.limit) / config.zstep * config.xrot, 0);
                system.entity.astrolabe.setPosition(sx, sy, sz);
                system.astrolabe.astrolabes.add(0, system.sky.astrolabe);
                system.sky.astrolabe.rotate(0, 90);
                system.sky.astrolabe.rotate(80, 0);
                if (entity.equals("venus") || entity.equals("mars") || entity.equals("earth") || entity.equals("pluto") || entity.equals("titan")) {
                    // The atmosphere is built only once and stays hidden until descend() shows it.
                    if (system.entity.atmosphere.sky == null) {
                        system.entity.atmosphere.addAtmosphere(config.scale * 256, system.entity.sr);
                        system.entity.atmosphere.sky.setVisible(false);
                        getCurrentScene().addChild(system.entity.atmosphere.sky);
                        system.entity.atmosphere.sky.rotate(Vector3.Axis.Y, -90);
                        system.entity.atmosphere.sky.rotate(Vector3.Axis.X, -30);
                    }
                }
                if (entity.equals("saturn") || entity.equals("neptune") || entity.equals("uranus"))
                    system.entity.sphere.rotate(Vector3.Axis.Z, 0.5);
                // Bodies of ringed planets keep their y and z and are moved to x 0; for any other
                // body, the satellites are positioned here instead.
                if (system.entity.name.equals("saturn") || system.entity.name.equals("uranus") || system.entity.name.equals("neptune"))
                    for (int body=0; body < system.entity.bodies.length; body++)
                        system.entity.bodies[body].sphere.setPosition(0, system.entity.bodies[body].sphere.getY(), system.entity.bodies[body].sphere.getZ());
                else
                    system.positionSatellites(getContext(), getCurrentScene());
                if (system.entity.name.equals("callisto")) {
                    for (int b = 0; b < system.entity.bodies.length; b++) {
                        if (system.entity.bodies[b].name.equals("ganymede"))
                            system.entity.bodies[b].sphere.setVisible(false);
                    }
                }
                if (system.entity.name.equals("oberon")) {
                    for (int b = 0; b < system.entity.bodies.length; b++) {
                        if (system.entity.bodies[b].name.equals("umbriel"))
                            system.entity.bodies[b].sphere.setVisible(false);
                    }
                }
                system.addToScene(getCurrentScene(), this);
                // Handler(this) needs a Looper on the current thread, which Looper.prepare()
                // provides; the worker's notices are posted to that handler.
                Looper.prepare();
                terrainHandler = new Handler(this);
                // Priority 10 runs the worker below the default priority of 0.
                getTerrainThread = new GetTerrainHandlerThread(ThreadName, 10);
                getTerrainThread.setCallback(terrainHandler);
                getTerrainThread.start();
                // The cache is created after the worker starts and before any tile is requested.
                cache = new ZeusCache(entity, config, getContext());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {}

    @Override
    public void onPause() {
        // Once terrain is present, this frees the cache, the body sphere and the terrain, then
        // ends the process; before that point, pausing only pauses the base renderer.
        try {
            super.onPause();
            if (surfaceTerrain != null) {
                cache.destroy();
                if (system.entity.sphere != null) {
                    system.entity.sphere.destroy();
                    system.entity.sphere = null;
                }
                if (surfaceTerrain != null) {
                    surfaceTerrain.destroy();
                    surfaceTerrain = null;
                }
                Process.killProcess(Process.myPid());
                System.exit(1);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRender(long ellapsedRealtime, double deltaTime) {
        // Per frame: fills the HUD readings, draws, applies any tile the worker flagged, then
        // advances the current phase.
        try {
            float altitudefactor = 0.10f;
            if (config != null) {
                if (config.hud) {
                    // With a radius of 3390, tiles 8 and horizon 32, distancefactor is about
                    // 36.98.
                    float distancefactor = pi * 2 * equatorialRadius() / 72 * config.tiles / (config.horizon * 2);
                    float heightfactor = distancefactor * config.scaleWidth / config.scaleHeight;
                    if (!descending && !descended) {
                        // In the approach, sz -500 with scale 1, radius 3390 and scaledHorizon 640
                        // gives an altitude of 2648.4.
                        altitude = -sz / config.scale * (equatorialRadius() / config.scaledHorizon);
                        velocity = (float)(lastMeasuredFPS() * (config.scale * 0.5f));
                        destination = system.destination;
                    }
                    else if (!descended) {
                        altitude = height * heightfactor;
                        velocity = (float)(heightfactor * (lastMeasuredFPS() * dropping * altitudefactor));
                        destination = "";
                    }
                    else {
                        altitude = height * heightfactor;
                        velocity = (float)(distancefactor * (lastMeasuredFPS() * speed));
                        destination = "";
                    }
                    hud.update();
                }
                try {
                    super.onRender(ellapsedRealtime, deltaTime);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The swap is applied outside super.onRender's draw, on the render thread.
                if (updateDisplay) {
                    displayTerrain();
                    updateDisplay = false;
                }
                if (config.hud) {
                    hud.center();
                }
                if (asynchloaded) {
                    // Exact float comparison works because GetTerrain assigns config.angle itself.
                    // The first tile, already added hidden, is requested again and waited on; that
                    // load tilts and offsets it, and displayTerrain shows it before descend()
                    // runs.
                    if (dropping == config.angle && !descending) {
                        if (!initialising) {
                            initialising = true;
                            asynchloaded = false;
                            getTerrainThread.completed = false;
                            getTerrainThread.getTerrain(ZeusCache.TILE_DIRECTION_NONE);
                            while (!getTerrainThread.completed) {
                                Thread.sleep(5);
                            }
                            descending = true;
                            asynchloaded = true;
                        }
                    } else if (!descended)
                        descend();
                    // While a neighbour tile loads, the worker replaces the tile and features
                    // that traverse() reads, so the viewer holds still until it is done.
                    else if (!get)
                        traverse();
                    // Called on every loaded frame; it acts only once the viewer has descended and
                    // no request is pending.
                    nextStep();
                } else if (!get) {
                    if (asynchloaded)
                        new GetScene().execute();
                    else
                        approach();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Radius of the current body, as the system reports it.
     */
    public float equatorialRadius() {
        return system.entity.equatorialRadius;
    }

    /**
     * These accessors expose the base renderer's protected frame-rate, texture and head-pose
     * fields to other classes.
     */
    public double lastMeasuredFPS() {
        return mLastMeasuredFPS;
    }

    public TextureManager textureManager() {
        return mTextureManager;
    }

    public double frameRate() {
        return mFrameRate;
    }

    /**
     * This is the same quaternion that traverse() overwrites from the head matrix and inverts each
     * frame.
     */
    public Quaternion headViewQuaternion() {
        return mHeadViewQuaternion;
    }

    public Matrix4 headViewMatrix() {
        return mHeadViewMatrix;
    }
}
