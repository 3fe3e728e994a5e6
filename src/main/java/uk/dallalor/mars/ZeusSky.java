/*
 * Builds the sky as up to two textured spheres centred at the origin, a cloud sphere and a larger
 * star sphere, and adds each to a ZeusAstrolabe set to reverse. The constructor adds the cloud
 * sphere only for a non-empty texture name, and the star sphere only when withStars is set. Each
 * texture is a background drawable with a sun image scaled and drawn at its centre by
 * overlayBitmapToCenter. Every method prints and swallows its exceptions, so a failed step leaves
 * its sphere or bitmap unset instead of stopping construction.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.primitives.Sphere;

public class ZeusSky {
	
	public ZeusAstrolabe astrolabe;
	
	public int colour;
	public Sphere stars;
	public Sphere clouds;
	public ArrayList<DirectionalLight> lights = new ArrayList<DirectionalLight>();
	
	private int resolution = 30;
	private float sr;
	private ZeusConfig config;
	
	public ZeusSky(Context context, ZeusConfig config, String texture, boolean withStars, boolean dbltwo, float sr) {
		 try {
			 this.config = config;
			 
			 astrolabe = new ZeusAstrolabe();
			 astrolabe.reverse = true;
			
			 if (!texture.equals("")) {
				 // The cloud sphere gets twice the scaled horizon as radius and sr * 2, which
				 // addClouds halves again, so its sun is scaled by sr like the star sphere's: sr
				 // 0.4 gives srx 0.8 and a sun scale of 0.4.
				 addClouds(context, texture, dbltwo, config.scaledHorizon * 2, sr * 2);
				 astrolabe.addSphere(clouds);
			 }
			 
			 if (withStars) {
				 // Eight times the scaled horizon is four times the cloud radius, so the cloud
				 // sphere lies inside the star sphere.
				 addStars(context, config.scaledHorizon * 8, sr);
				 astrolabe.addSphere(stars);
			 }
		 } catch (Exception e) {
	         e.printStackTrace(); 
	     }
	}
	
	public void addClouds(Context context, String texture, boolean dbltwo, float rad, float srx) {
		try {
			clouds = new Sphere(rad, resolution, resolution);
			// Double-sided so the texture is also drawn on the inner faces, which face the centre;
			// colour influence 0 below leaves only the texture's colours.
			clouds.setDoubleSided(true);
			clouds.setPosition(0, 0, 0);
			
			Texture skyTexture;
			// The texture name picks which sun image is drawn over it; any other name falls back
			// to the white sun.
			if (texture.equals("sky_earth_opaque")) {
				skyTexture = new Texture("sky", overlayBitmapToCenter(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(texture, "drawable", context.getPackageName())), BitmapFactory.decodeResource(context.getResources(), R.drawable.sun_unstirated), srx * 0.5f));
			}
			else if (texture.equals("sky_venus_opaque")) {
				skyTexture = new Texture("sky", overlayBitmapToCenter(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(texture, "drawable", context.getPackageName())), BitmapFactory.decodeResource(context.getResources(), R.drawable.sun_stirated), srx * 0.5f));
			}
			else {
				skyTexture = new Texture("sky", overlayBitmapToCenter(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(texture, "drawable", context.getPackageName())), BitmapFactory.decodeResource(context.getResources(), R.drawable.sun_unstirated_white), srx * 0.5f));
			}
			
			Material skyMaterial = new Material();
			skyMaterial.addTexture(skyTexture);
			skyMaterial.setColorInfluence(0f);
			clouds.setMaterial(skyMaterial);
		} catch (Exception e) {
	         e.printStackTrace(); 
	     }
	}
	
	public void addStars(Context context, float rad, float sr) {
		try {
			this.sr = sr;
			stars = new Sphere(rad, resolution, resolution);
			stars.setPosition(0, 0, 0);
			stars.setDoubleSided(true);
			
			Texture tex = new Texture("stars", overlayBitmapToCenter(BitmapFactory.decodeResource(context.getResources(), R.drawable.stars_milkyway), BitmapFactory.decodeResource(context.getResources(), R.drawable.sun_unstirated_white), this.sr));
			Material starMaterial = new Material();
			starMaterial.addTexture(tex);
			starMaterial.setColorInfluence(0f);
			stars.setMaterial(starMaterial);
		} catch (Exception e) {
	         e.printStackTrace(); 
	     }
	}
	
	public Bitmap overlayBitmapToCenter(Bitmap bitmap1, Bitmap bitmap2, float sr) {
		Bitmap bitmap = null;
		try {
			bitmap = overlayBitmapToCenter(bitmap1, bitmap2, sr, sr, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public Bitmap overlayBitmapToCenter(Bitmap bitmap1, Bitmap bitmap2, float wr, float hr, int flip) {
		Bitmap combinedBitmap = null;
		try{
			// The overlay is scaled first, width by wr and height by hr, truncated to whole
			// pixels; the result keeps bitmap1's size and config.
			bitmap2 = Bitmap.createScaledBitmap(bitmap2, (int) (bitmap2.getWidth() * wr), (int) (bitmap2.getHeight() * hr), true);
			int bitmap1Width = bitmap1.getWidth();
			int bitmap1Height = bitmap1.getHeight();
			int bitmap2Width = bitmap2.getWidth();
			int bitmap2Height = bitmap2.getHeight();
			combinedBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig());
			Canvas canvas = new Canvas(combinedBitmap);
			canvas.drawBitmap(bitmap1, new Matrix(), null);
			// Offsetting the overlay by half the size difference makes the centres meet: a
			// 1024x512 base and a 200x200 sun at 0.5 give a 100x100 sun drawn at (462, 206). A
			// larger overlay gets negative offsets and is clipped.
			canvas.drawBitmap(bitmap2, (float) ((bitmap1Width * 0.5) - (bitmap2Width * 0.5)), (float) ((bitmap1Height * 0.5) - (bitmap2Height * 0.5)), null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return combinedBitmap;
	}
}
