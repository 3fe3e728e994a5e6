/*
 * Draws a star-burst sun image into the inherited bitmap, sized and faded by occlusion and tinted
 * with the occlusion filter colour, and keeps the inherited display object in front of the
 * viewer's head. The size, occlusion and filter setters each start a background redraw. The worker
 * marks the bitmap as changed under the object lock, and update then hands it to the texture
 * manager on the calling thread before placing the display. The position field is only stored and
 * returned.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.opengl.GLES20;

import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.math.Matrix;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class ZeusSun extends ZeusDisplay {
	
	private float size;
	private float occlusion;
	private int occlusionFilter;
	private Vector3 position;

	private boolean mShouldUpdateTexture;
	private Bitmap sun;
	
	public ZeusSun(Context context, ZeusConfig config, ZeusRenderer renderer) {
		super();
		
		sun = BitmapFactory.decodeResource(context.getResources(), R.drawable.sun_star_burst);
		super.configure(config, context, renderer, "");
		// With lighting off and colour influence 0 the sun shows only its texture; the blend adds
		// the texture over the scene, with what lies behind scaled by one minus the texture's
		// alpha.
		display.getMaterial().setColorInfluence(0);
		display.getMaterial().enableLighting(false);
		display.getMaterial().setDiffuseMethod(new DiffuseMethod.Lambert());
		display.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	public float getOcclusion() {
		return occlusion;
	}
	
	public int getOcclusionFilter() {
		return occlusionFilter;
	}
	
	public Vector3 getPosition() {
		return position;
	}
	
	public float getSize() {
		return size;
	}
	
	public void setOcclusion(float occlusion) {
		this.occlusion = occlusion;
		updateBitmap();
	}
	
	public void setOcclusionFilter(int filter) {
		this.occlusionFilter = filter;
		updateBitmap();
	}
	
	public void setPosition(Vector3 position) {
		this.position = position;
	}
	
	public void setSize(float size) {
		this.size = size;
		updateBitmap();
	}

	public void update() {

		try {
			// The flag is set by the updateBitmap worker. The texture is replaced here, on the
			// thread that calls update, never while a worker draws.
			synchronized (this) {
				if (mShouldUpdateTexture) {
					texture.setBitmap(bitmap);
					texture.setInfluence(1);
					renderer.textureManager().replaceTexture(texture);
					mShouldUpdateTexture = false;
				}
			}

			// The fourth component is 0, so the inverted head matrix's translation is ignored and
			// only its rotation turns the vector: the display sits three units from the origin
			// along the direction the head faces.
			double[] vectorIn = { 0, 0, -3, 0 };
			double[] vectorOut = new double[4];
			double[] matrixOut = new double[16];

			Matrix4 matrix = new Matrix4();
			matrix.setAll(renderer.headViewMatrix());
			matrix.inverse().toArray(matrixOut);

			// Place the sun a fixed distance in front of the viewer's head
			Matrix.multiplyMV(vectorOut, 0, matrixOut, 0, vectorIn, 0);
			display.setPosition(vectorOut[0], vectorOut[1], vectorOut[2]);
			display.setLookAt(renderer.getCurrentCamera().getPosition());
			display.setOrientation(renderer.getCurrentCamera().getOrientation());
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call starts its own thread and redraws the whole bitmap, one thread at a time.
	 */
	public void updateBitmap() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (ZeusSun.this) {
					try {
						canvas = new Canvas(bitmap);
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					
						// Workers read size, occlusion and occlusionFilter when they take the
						// lock, not when they were started. Size 20 and occlusion 0.5 give a
						// 100-pixel square at alpha 127, from (206, 206) to (306, 306) on a
						// 512x512 bitmap; occlusion 1 draws nothing.
						float newSize = (size * 10);
					
						// SRC_IN keeps the image's alpha shape but fills it with the filter
						// colour.
						paint.setColorFilter(new PorterDuffColorFilter(occlusionFilter, PorterDuff.Mode.SRC_IN));
						paint.setAlpha((int) (255 * (1 - occlusion)));
					
						newSize = newSize * (1 - occlusion);
					
						Rect src = new Rect();
						src.top = 0;
						src.left = 0;
						src.right = sun.getWidth();
						src.bottom = sun.getHeight();
				
						Rect dst = new Rect();
						dst.left = (int) (canvas.getHeight() - newSize) / 2;
						dst.top = (int) (canvas.getWidth() - newSize) / 2;
						dst.right = (int) (canvas.getHeight() + newSize) / 2;
						dst.bottom = (int) (canvas.getWidth() + newSize) / 2;
					
						canvas.drawBitmap(sun, src, dst, paint);
					
						mShouldUpdateTexture = true;
	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
