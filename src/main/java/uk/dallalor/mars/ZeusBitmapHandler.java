/*
 * Holds one bitmap and replaces it step by step: each operation draws into a new bitmap, swaps it
 * into the public bitmap field, and recycles the old one when recycle is true. A caller that asked
 * for recycling must therefore stop using the bitmap it passed in and read the result from bitmap
 * afterwards. Operations can be chained in any order, since each reads the current field. All but
 * getResizedBitmap catch and print their exceptions, which leaves bitmap as it was.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ZeusBitmapHandler {
	
	public Bitmap bitmap;
	/**
	 * When true, each replaced bitmap is recycled; the constructor sets it from its argument.
	 */
	public Boolean recycle = false;
	
	public ZeusBitmapHandler(Bitmap bitmap, boolean recycle) {
		
		this.bitmap = bitmap;
		this.recycle = recycle;
		
	}

	public void blur(float radius, Context context) {
	
		try {
			
		    // A null bitmap makes blur do nothing.
		    if (this.bitmap != null) {
		        
		    	// The output target has the same size and config as the source; the source
		    	// allocation is read and this one is written.
		    	Bitmap outBitmap = Bitmap.createBitmap(this.bitmap);
	
		        RenderScript rs = RenderScript.create(context);
		        Allocation input = Allocation.createFromBitmap(rs, this.bitmap);
		        Allocation output = Allocation.createFromBitmap(rs, outBitmap);
		        // U8_4 means four unsigned bytes per pixel, matching ARGB_8888.
		        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; any other value throws
		        // here, the catch prints it, and bitmap stays unblurred.
		        script.setRadius(radius);
		        script.setInput(input);
		        script.forEach(output);
		        output.copyTo(outBitmap);
		        // RenderScript objects hold native resources, so each is destroyed once the result
		        // has been copied back.
		        input.destroy();
		        output.destroy();
		        script.destroy();
		        rs.destroy();
		        
		        if (this.recycle) this.bitmap.recycle();
		        this.bitmap = outBitmap;
		        
		    }
		    
		} catch (Exception ex) { 
			
			ex.printStackTrace();
			
		}
		
	}
	
	public void getCroppedBitmap() {
		    
			try {
				
			    Bitmap outBitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(outBitmap);
			    Paint paint = new Paint();
			    Rect rect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			    paint.setAntiAlias(true);
			    canvas.drawARGB(0, 0, 0, 0);
			    paint.setColor(0xFFFF00FF);
			    // The circle has radius width/2 about the centre, so a 200×100 bitmap gets a
			    // circle of radius 100 centred at (100, 50), cut off at top and bottom.
			    canvas.drawCircle(this.bitmap.getWidth() / 2, this.bitmap.getHeight() / 2, this.bitmap.getWidth() / 2, paint);
			    // SRC_IN keeps source pixels only where the circle was painted; everything else
			    // stays transparent from drawARGB.
			    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			    canvas.drawBitmap(this.bitmap, rect, rect, paint);
			        
			    if (this.recycle) this.bitmap.recycle();
			    this.bitmap = outBitmap;
			    
			} catch (Exception ex) { 
				
				ex.printStackTrace();
				
			}
		    
		}

	/**
	 * Has no try/catch, so exceptions reach the caller. For example, 4096×2048 resized to 1024×512
	 * scales both axes by 0.25, and filter false means no smoothing.
	 */
	public void getResizedBitmap(int newWidth, int newHeight) {
		
	    int width = this.bitmap.getWidth();
	    int height = this.bitmap.getHeight();

	    Matrix matrix = new Matrix();
	    matrix.postScale(((float)newWidth / width), ((float)newHeight / height));
	    Bitmap outBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, width, height, matrix, false);

	    if (this.recycle) this.bitmap.recycle();
	    this.bitmap = outBitmap;
	    
	}
	
	public void overlayBitmapToCenter(Bitmap overlayBitmap, float scalefactor, float offset) {
		
		try {
			
			// Scales both axes by the same factor and passes 0 for flag.
			overlayBitmapToCenter(overlayBitmap, scalefactor, scalefactor, offset, 0);

		} catch (Exception ex) { 
			
			ex.printStackTrace();
			
		}
		
		
	}
	
	public void overlayBitmapToCenter(Bitmap overlayBitmap, float scalefactorx, float scalefactory, float offset, int flag) {
		
		try {
		    
			// createScaledBitmap needs a result of at least 1 pixel each way; a scale that
			// truncates to 0 throws and is caught below.
			Bitmap scaledOverlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, (int)(overlayBitmap.getWidth() * scalefactorx), (int)(overlayBitmap.getHeight() * scalefactory), true);

			int bmp1Width = this.bitmap.getWidth();
		    int bmp1Height = this.bitmap.getHeight();
		    int bmp2Width = scaledOverlayBitmap.getWidth();
		    int bmp2Height = scaledOverlayBitmap.getHeight();

		    Bitmap bmOverlay = Bitmap.createBitmap(bmp1Width, bmp1Height, this.bitmap.getConfig());
		    Canvas canvas = new Canvas(bmOverlay);
		    canvas.drawBitmap(this.bitmap, new Matrix(), null);
		    // The overlay is centred horizontally, and vertically its centre sits at offset × half
		    // the base height. For a 1000×800 base and a 200×100 overlay, offset 1 gives top-left
		    // (400, 350) and offset 0.5 gives (400, 150).
		    canvas.drawBitmap(scaledOverlayBitmap, (float)((bmp1Width * 0.5) - (bmp2Width * 0.5)), (float)((bmp1Height * 0.5 * offset) - (bmp2Height * 0.5)), null);

		    if (this.recycle) this.bitmap.recycle();
		    this.bitmap = bmOverlay;

	    } catch (Exception ex) { 
				
			ex.printStackTrace();
			
		}
		
	}
	
	public void replaceTransparent(int newColor) {
		
		try {
			
			Bitmap outBitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), this.bitmap.getConfig());	
			// Fill first, then draw the original over it with default source-over blending: fully
			// transparent pixels become newColor, opaque ones are unchanged, and partly
			// transparent ones blend.
			outBitmap.eraseColor(newColor);

			Canvas canvas = new Canvas(outBitmap);
		  	canvas.drawBitmap(this.bitmap, 0, 0, null);

		  	if (this.recycle) this.bitmap.recycle();
		    this.bitmap = outBitmap;

	    } catch (Exception ex) { 
				
			ex.printStackTrace();
			
		}

		
	}
	
}
