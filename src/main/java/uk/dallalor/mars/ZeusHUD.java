/*
 * Draws a heads-up overlay of bearing, latitude and longitude, altitude, velocity and free memory
 * onto the inherited text bitmap, and keeps the plane floating in front of the viewer. configure
 * sets up the base display with empty text and keeps the context for the memory query. Each update
 * counts frames and starts a background redraw about once per frame-rate interval. On its own
 * thread it then swaps a finished bitmap into the texture and recentres the plane. The worker and
 * update share bitmap, canvas, paint and the redraw flag, and each holds the object's monitor
 * while it touches them.
 */
package uk.dallalor.mars;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import org.rajawali3d.math.Matrix;
import org.rajawali3d.math.Matrix4;

public class ZeusHUD extends ZeusDisplay {

    private Context context;

    public float rotation = 0f;

    private float pi = (float) Math.PI;

    /**
     * Set by a worker after it draws and cleared by update once the texture takes the bitmap; it
     * is read and written only under the object's monitor.
     */
    private boolean mShouldUpdateTexture;

    /**
     * Calls to update since the last redraw was started.
     */
    private int mFrameCount;

    /**
     * Scales both font size and positions. Size is 24, x is 225 or 420, and y is 240, 525 or 600.
     */
    private int scaleHUD = 3;

    public String debug = "";

    public String debug2 = "";

    public void center() {
        try {
            double[] resultVec = {0, 0, 0, 0};
            double[] matrix = new double[16];
            // w is 0, so the inverse view matrix rotates this vector but does not translate it:
            // the result is the view's forward direction three units from the origin, not from the
            // camera position.
            double[] vectorPos = {0, 0, -3.0f, 0.0f};

            Matrix4 invMatrix = new Matrix4();
            invMatrix.setAll(renderer.headViewMatrix());
            // Inverting the head view matrix maps the head-space forward vector back into world
            // space.
            invMatrix = invMatrix.inverse();

            invMatrix.toArray(matrix);
            Matrix.multiplyMV(resultVec, 0, matrix, 0, vectorPos, 0);

            display.setPosition(resultVec[0], resultVec[1], resultVec[2]);
            // The plane then faces the camera and takes the camera's orientation, so it turns with
            // the head.
            display.setLookAt(renderer.getCurrentCamera().getPosition());
            display.setOrientation(renderer.getCurrentCamera().getOrientation());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void configure(ZeusConfig config, Context context, ZeusRenderer renderer) {
        // Empty text gives a blank bitmap; updateBitmap draws the real content later.
        super.configure(config, context, renderer, "");
        this.context = context;
    }

    public void update() {
        try {
            // The post-increment compares the old count, so with a frame rate of 30 a redraw
            // starts on every 31st call.
            if (mFrameCount++ >= renderer.frameRate()) {
                mFrameCount = 0;
                updateBitmap();
            }

            // The worker only draws and raises the flag. The texture itself is replaced here, on
            // the thread that calls update, never while a worker draws.
            synchronized (this) {
                if (mShouldUpdateTexture) {
                    // Mirroring returns a new bitmap and the field now points to it, so the next
                    // worker clears and draws into that mirrored copy.
                    bitmap = this.mirrorBitmap(bitmap);
                    texture.setBitmap(bitmap);
                    // The texture manager takes the replaced texture so the new pixels are used.
                    renderer.textureManager().replaceTexture(texture);
                    mShouldUpdateTexture = false;
                }
            }

            // The plane is recentred on every call, not only after a redraw, so it follows head
            // movement each frame.
            this.center();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a new thread on each call, and that thread draws into the shared bitmap, one thread
     * at a time.
     */
    public void updateBitmap() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as update, so a draw and a texture swap never overlap.
                synchronized (ZeusHUD.this) {
                    try {
                        // With the HUD off, or none of its three parts on, nothing is drawn and
                        // the flag stays unset, so the texture keeps its last content.
                        if (config.hud && (config.hudbearing || config.hudaltvel || config.debug)) {
                            canvas = new Canvas(bitmap);
                            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            paint.setColor(Color.WHITE);
                            paint.setTextSize(scaleHUD * 8);
                            paint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
                            // Clears the previous frame so old digits do not linger.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            if (config.hudbearing) {
                                if (renderer.destination.equals("")) {
                                    // direction is in radians; with the sign flip and +90,
                                    // direction 0 gives 90 and direction pi/2 gives 0, and the two
                                    // checks below wrap the result into 0 to 360.
                                    float bearing = 360 * -renderer.direction / (2 * pi) + 90;
                                    if (bearing > 360) {
                                        bearing = bearing - 360;
                                    }

                                    if (bearing < 0) {
                                        bearing = bearing + 360;
                                    }

                                    float longitude = renderer.longitude;
                                    float latitude = renderer.latitude;

                                    // Wraps longitude into -180 to 180: 200 becomes 20 and then
                                    // -160.
                                    while (longitude > 180) {
                                        longitude = longitude - 180;
                                        longitude = -180 + longitude;
                                    }

                                    while (longitude < -180) {
                                        longitude = longitude + 180;
                                        longitude = 180 + longitude;
                                    }

                                    boolean shouldFlip = false;

                                    // Larger latitudes are cut by 90 at a time, and each step
                                    // toggles whether the bearing is turned round.
                                    while (latitude > 180) {
                                        latitude = latitude - 90;
                                        shouldFlip = !shouldFlip;
                                    }

                                    while (latitude < -180) {
                                        latitude = latitude + 90;
                                        shouldFlip = !shouldFlip;
                                    }

                                    // Past a pole the latitude folds back, 100 to 80, on the
                                    // opposite meridian.
                                    if (latitude > 90) {
                                        latitude = latitude - 90;
                                        latitude = 90 - latitude;
                                        longitude = longitude > 0 ? longitude - 180 : longitude + 180;
                                        shouldFlip = !shouldFlip;
                                    }

                                    if (latitude < -90) {
                                        latitude = latitude + 90;
                                        latitude = -90 - latitude;
                                        longitude = longitude > 0 ? longitude - 180 : longitude + 180;
                                        shouldFlip = !shouldFlip;
                                    }

                                    // After an odd number of folds the bearing is turned by 180:
                                    // 270 becomes 90, and 30 becomes -150 and then 210.
                                    if (shouldFlip) {
                                        bearing = bearing - 180;
                                        if (bearing < 0) {
                                            bearing = bearing + 360;
                                        }
                                    }

                                    // Rounded to whole degrees with a hemisphere letter: -45.6
                                    // gives S46, and 0 gives S0 because only positive values count
                                    // as north; longitude 0 likewise gives 0W.
                                    String lat = latitude > 0 ? "N" + formatToSignificant(Math.round(latitude), 3) : "S" + formatToSignificant(Math.round(-latitude), 3);
                                    String lon = longitude > 0 ? formatToSignificant(Math.round(longitude), 3) + "E" : formatToSignificant(Math.round(-longitude), 3) + "W";

                                    canvas.drawText(formatToSignificant(bearing, 3) + "°", 75 * scaleHUD, 80 * scaleHUD, paint);
                                    canvas.drawText(lat + " " + lon, 140 * scaleHUD, 80 * scaleHUD, paint);
                                } else {
                                    // With a destination set, the bearing slot is drawn empty and
                                    // no position is shown.
                                    canvas.drawText("", 75 * scaleHUD, 80 * scaleHUD, paint);
                                }
                            }

                            if (config.hudaltvel) {
                                // Two significant digits, rounded toward zero: 3.87 shows as 3.8km
                                // and 123.4 as 120km.
                                canvas.drawText(formatToSignificant(renderer.altitude, 2) + "km", 75 * scaleHUD, 175 * scaleHUD, paint);
                                canvas.drawText(formatToSignificant(renderer.velocity, 2) + "km/s", 140 * scaleHUD, 175 * scaleHUD, paint);
                            }

                            if (config.debug) {
                                ActivityManager.MemoryInfo memInfoDisplay = new ActivityManager.MemoryInfo();
                                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfoDisplay);
                                // Long division by 1048576 gives whole megabytes before the float
                                // conversion; 1572864000 bytes gives 1500.
                                float availableMB = memInfoDisplay.availMem / 1048576L;
                                canvas.drawText(formatToSignificant(Math.round(availableMB), 5), 75 * scaleHUD, 200 * scaleHUD, paint);
                            }

                            // Set only after a full draw; update picks it up on its next call.
                            mShouldUpdateTexture = true;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

}
