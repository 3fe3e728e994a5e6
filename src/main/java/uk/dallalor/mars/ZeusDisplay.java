/*
 * Builds a textured plane in a Rajawali scene that shows text. configure loads a font, draws the
 * text into a transparent bitmap, mirrors it left to right, and wraps it as an alpha-map texture
 * on a double-sided green plane at the origin. The canvas, paint, bitmap and texture stay in
 * fields so a subclass can redraw the bitmap and push it back into the texture later. configure
 * must run before updateLookAt, because it sets the renderer and the plane. The columns and rows
 * fields set the bitmap size in 256-pixel cells and are read when the bitmap is drawn.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.AlphaMapTexture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;

public class ZeusDisplay {

    public Plane display;

    protected Canvas canvas;

    protected Bitmap bitmap;

    protected Paint paint;

    protected Typeface typeface;

    protected AlphaMapTexture texture;

    protected ZeusRenderer renderer;

    protected ZeusConfig config;

    /**
     * Bitmap width in 256-pixel cells; with 3 the text bitmap is 768 pixels wide.
     */
    protected int columns = 3;

    /**
     * Bitmap height in 256-pixel cells; it also sets the text baseline at half this height.
     */
    protected int rows = 3;

    public static String formatToSignificant(double value, int sigFigs) {

        String number = "";

        try {
            // Rounds toward zero (RoundingMode.DOWN) to sigFigs significant digits and prints with
            // no exponent, so 1.999 with 2 gives "1.9" and 12345 with 3 gives "12300".
            MathContext mathContext = new MathContext(sigFigs, RoundingMode.DOWN);
            number = new BigDecimal(value, mathContext).toPlainString();
        } catch (Exception ex) {
            // NaN or an infinite value makes BigDecimal throw, and a negative sigFigs makes
            // MathContext throw; both fall back to the plain double text, such as "NaN".
            ex.printStackTrace();
            number = String.valueOf(value);
        }

        return number;
    }

    private Bitmap textAsBitmap(String text, int textSize, int textColor) {
        Bitmap bitmap = null;
        try {
            // The default 3 by 3 cells give a 768 by 768 ARGB bitmap.
            bitmap = Bitmap.createBitmap(256 * this.columns, 256 * this.rows, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.create(this.typeface, Typeface.NORMAL));
            // Clears to fully transparent so only the glyphs carry alpha for the alpha-map
            // texture.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Text starts at the left edge with its baseline at half the height, 384 pixels for 3
            // rows.
            canvas.drawText(text, 0, 256 * this.rows / 2, paint);

            // Mirrored left to right before use; the HUD redraw path mirrors again in the same way
            // before it hands the bitmap to the texture.
            bitmap = this.mirrorBitmap(bitmap);

        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure a blank bitmap of the same size is returned, so callers never get null.
            bitmap = Bitmap.createBitmap(256 * this.columns, 256 * this.rows, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }

    protected Bitmap mirrorBitmap(Bitmap bitmap) {
        try {
            Matrix matrix = new Matrix();
            // A scale of -1 on x flips left to right; createBitmap returns a new bitmap and leaves
            // the input as it was.
            matrix.preScale(-1.0f, 1.0f);
            Bitmap mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            mirroredBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            bitmap = mirroredBitmap;
        } catch (Exception ex) {
            // On failure the input bitmap is returned unmirrored.
            ex.printStackTrace();
        }
        return bitmap;
    }

    protected void updateLookAt() {
        try {
            // Turns the plane toward the current camera position; if configure has not set the
            // renderer or the plane, the exception is printed and nothing changes.
            Vector3 lookAt = this.renderer.getCurrentCamera().getPosition();
            display.setLookAt(lookAt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void configure(ZeusConfig config, Context context, ZeusRenderer renderer, String text) {
        try {

            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/nasalization-rg.ttf");

            this.renderer = renderer;

            this.config = config;

            Material material = new Material();
            material.setDiffuseMethod(new DiffuseMethod.Lambert());

            // 50 is the text size in pixels.
            bitmap = this.textAsBitmap(text, 50, Color.argb(0, 0, 255, 0));

            // The bitmap's alpha becomes the plane's mask: transparent pixels show nothing, and
            // the glyphs show the plane colour.
            texture = new AlphaMapTexture("timeTexture", bitmap);

            try {
                material.addTexture(texture);
            } catch (ATexture.TextureException ex) {
                ex.printStackTrace();
            }

            // Colour influence 1 lets the plane colour set below fully tint the material.
            material.setColorInfluence(1);

            // The plane is 10 by 10 units with one segment each way; it is double-sided so the
            // text also shows from behind.
            display = new Plane(10, 10, 1, 1);
            display.setMaterial(material);
            display.setDoubleSided(true);

            display.setColor(0xFF00FF00);
            display.setPosition(0, 0, 0);

        } catch (Exception ex) {
            // An exception leaves every field after the failing step as it was, display included,
            // which may still be null.
            ex.printStackTrace();
        }
    }
}
