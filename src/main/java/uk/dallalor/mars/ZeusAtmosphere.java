/*
 * Builds the textured meshes that give a body its glow: a blurred, alpha-faded strip texture on a
 * sky sphere that can be seen from inside, and a blurred two-ring disc on a flat plane held in
 * this object's own astrolabe. Only the names earth, venus, mars, titan and pluto get either mesh;
 * any other name leaves sky and outerAtmosphere null. Each add method draws a bitmap on a canvas,
 * blurs it through ZeusBitmapHandler, wraps it in a Rajawali texture and material, and sets
 * premultiplied-alpha blending. modifyAtmosphere only swaps the sky's material, so addAtmosphere
 * must run before it.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;

public class ZeusAtmosphere {

	private Context context;
	/**
	 * Compared by exact, case-sensitive equals in every method; a null name makes each of them
	 * throw, and their catch blocks only print the exception.
	 */
	private String name;
	/**
	 * Null until addAtmosphere builds it for a listed name; modifyAtmosphere reuses this same
	 * sphere.
	 */
	public Sphere sky;
	public ZeusAstrolabe astrolabe;
	/**
	 * Not placed on its own: addOuterAtmosphere adds it to astrolabe, and moving that astrolabe
	 * moves the plane.
	 */
	public Plane outerAtmosphere;
	
	public ZeusAtmosphere(Context context, String name) {
		
		try {

			this.context = context;
			this.name = name;
			
			astrolabe = new ZeusAstrolabe();
			
		} catch (Exception ex) { 
			
			ex.printStackTrace(); 
			
		}
		
	}
	
	public void addAtmosphere(float r, float sr) {
		
		try {
		
			if (this.name.equals("earth") || this.name.equals("venus") || this.name.equals("mars") || this.name.equals("titan") || this.name.equals("pluto")) {
			
				// Built at full opacity here; modifyAtmosphere later rebuilds the same texture
				// with another alpha.
				Texture texture = new Texture("atmosphere", getAtmosphereBitmap(sr, 1.0f));
				Material atmosphereMaterial = new Material();
				try {
					atmosphereMaterial.addTexture(texture);
				} catch (ATexture.TextureException error) {
					error.printStackTrace();
				}
				// Colour influence 0 leaves the texture as the only source of colour.
				atmosphereMaterial.setColorInfluence(0);

				// Radius is twice the body radius, with 30 width and 30 height segments;
				// double-sided so the faces still draw when the camera is inside the sphere.
				this.sky = new Sphere(r * 2, 30, 30);
				this.sky.setMaterial(atmosphereMaterial);
				this.sky.setDoubleSided(true);
				this.sky.setBlendingEnabled(true);
				// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending: the texture
				// colour is added as is, and whatever lies behind is dimmed by the texture's
				// alpha.
				this.sky.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
	}
	
public void addOuterAtmosphere(float r, float sr) {
		
		try {
		
			if (this.name.equals("earth") || this.name.equals("venus") || this.name.equals("mars") || this.name.equals("titan") || this.name.equals("pluto")) {
			
				Texture texture = new Texture("scattering", getOuterAtmosphereBitmap());
				Material atmosphereMaterial = new Material();
				try {
					atmosphereMaterial.addTexture(texture);
				} catch (ATexture.TextureException error) {
					error.printStackTrace();
				}
				atmosphereMaterial.setColorInfluence(0);

				// The plane is 2.3r wide, and the disc from getOuterAtmosphereBitmap reaches 500
				// of its 512-pixel half-width, so for r = 1 the ring's outer edge lands at 1.15 ×
				// 500/512 ≈ 1.12, just beyond a sphere of radius 1.
				this.outerAtmosphere = new Plane(r * 2.3f, r * 2.3f, 1, 1);
				this.outerAtmosphere.setMaterial(atmosphereMaterial);
				this.outerAtmosphere.setBlendingEnabled(true);
				this.outerAtmosphere.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				// Turns the plane toward the origin of its parent's space.
				this.outerAtmosphere.setLookAt(0, 0, 0);
				astrolabe.addPlane(this.outerAtmosphere);

			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
	}
	
	public Bitmap getAtmosphereBitmap(float sr, float alpha) {
		
		try {
			
			// A new ARGB_8888 bitmap starts fully transparent, so rows left undrawn stay
			// see-through.
			Bitmap b = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(b);
		    // Everything drawn below is faded by alpha as a whole.
		    c.saveLayerAlpha(0, 0, 2048, 1024, (int) (255 * alpha));
		    
		    // Pluto has no sky image; the other four draw sky_<name>_opaque from drawables with
		    // its top edge at row 256.
		    if (this.name.equals("venus") || this.name.equals("earth") || this.name.equals("mars") || this.name.equals("titan")) {
		    	
		    	String textureResName = "sky_" + this.name + "_opaque";
		    	Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), this.context.getResources().getIdentifier(textureResName, "drawable", this.context.getPackageName()));
		    	c.drawBitmap(bitmap, 0, 256, null);
		    	
		    }
		    
		    Paint paint = new Paint();
		    paint.setStyle(Paint.Style.FILL);

		    if (this.name.equals("earth")) paint.setColor(Color.parseColor("#011993"));
		    if (this.name.equals("mars")) paint.setColor(Color.parseColor("#76d6ff"));
		    if (this.name.equals("venus")) paint.setColor(Color.parseColor("#ffd479"));
		    if (this.name.equals("pluto")) paint.setColor(Color.parseColor("#011993"));
		    if (this.name.equals("titan")) paint.setColor(Color.parseColor("#011993"));
		    // A 32-row band, rows 256 to 288, in the body's colour over the top of that image.
		    c.drawRect(0, 256, 2048, 288, paint);

		    if (this.name.equals("pluto")) {
		    	paint.setColor(Color.parseColor("#ffffff"));
		    	// Pluto alone gets a second 32-row band in white just below the first.
		    	c.drawRect(0, 288, 2048, 320, paint);
		    }
		    // Composites the layer at the saved alpha: alpha 1.0 gives 255, and 0.5 gives (int)
		    // 127.5 = 127.
		    c.restore();
		    
		    ZeusBitmapHandler handler = new ZeusBitmapHandler(b, true);
		    // Radius 25 is the largest ScriptIntrinsicBlur accepts; the handler was built with
		    // recycle true, so it recycles b and keeps the blurred copy.
		    handler.blur(25, this.context);
		    
			return (handler.bitmap);
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		} 
		
		// Any exception above is printed and null is returned, and the callers pass that result
		// straight to the Texture constructor.
		return(null);
	
	}
	
	public Bitmap getOuterAtmosphereBitmap() {
		
		try {
			
			Bitmap b = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(b);
		    
		    Paint paint = new Paint();
		    paint.setStyle(Paint.Style.FILL);

		    if (this.name.equals("earth")) paint.setColor(Color.parseColor("#011993"));
		    if (this.name.equals("mars")) paint.setColor(Color.parseColor("#76d6ff"));
		    if (this.name.equals("venus")) paint.setColor(Color.parseColor("#ffd479"));
		    if (this.name.equals("pluto")) paint.setColor(Color.parseColor("#011993"));
		    if (this.name.equals("titan")) paint.setColor(Color.parseColor("#011993"));
		    // The circle of radius 500 is drawn first and the circle of radius 480 over it, both
		    // centred. The first colour therefore survives only as a 20-pixel ring, the second
		    // fills the disc, and the corners stay transparent.
		    c.drawCircle(512, 512, 500, paint);

		    if (this.name.equals("earth")) paint.setColor(Color.parseColor("#76d6ff"));
		    if (this.name.equals("mars")) paint.setColor(Color.parseColor("#d5b698"));
		    if (this.name.equals("venus")) paint.setColor(Color.parseColor("#eec868"));
		    if (this.name.equals("pluto")) paint.setColor(Color.parseColor("#ffffff"));
		    if (this.name.equals("titan")) paint.setColor(Color.parseColor("#e0ac68"));
		    c.drawCircle(512, 512, 480, paint);
		    
		    ZeusBitmapHandler handler = new ZeusBitmapHandler(b, true);
		    handler.blur(25, this.context);

			return (handler.bitmap);
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		} 
		
		return(null);
	
	}
	
	public void modifyAtmosphere(float r, float sr, float alpha) { 
		
		try {
			
			if (this.name.equals("earth") || this.name.equals("venus") || this.name.equals("mars") || this.name.equals("titan") || this.name.equals("pluto")) {
				
				Texture texture = new Texture("atmosphere", getAtmosphereBitmap(sr, alpha));
				Material atmosphereMaterial = new Material();
				try {
					atmosphereMaterial.addTexture(texture);
				} catch (ATexture.TextureException error) {
					error.printStackTrace();
				}
				atmosphereMaterial.setColorInfluence(0);
				// Only the material changes; size and blending stay as addAtmosphere set them. If
				// addAtmosphere never built sky, this throws NullPointerException, which is caught
				// and printed.
				this.sky.setMaterial(atmosphereMaterial);
				
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
	}

}
