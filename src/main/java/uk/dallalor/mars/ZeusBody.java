/*
 * Models one celestial body and builds its Rajawali scene nodes inside a private ZeusAstrolabe: a
 * textured sphere, plus an outer-atmosphere plane or a surface sky for earth, venus, mars, titan
 * and pluto. Callers fill the public orbit and size fields, then pick a view. approach builds the
 * sphere at a given radius with its atmosphere, scaledown shrinks the body onto a ring tied to
 * config.scaledHorizon, and surface drops the sphere and, for those five names, builds a ZeusSky.
 * Calling relativePosition and then position moves the nodes. createSphere is shared by these
 * paths and always tears down the previous sphere first.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import org.json.JSONArray;
import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Sphere;

public class ZeusBody {
	
	private static final String mFShaderFragmentAtmosphere = "uniform vec3 star_pos;\t\t// point light source position (Sun) [GCS]\nuniform vec3 planet_pos;\t// planet center position [GCS]\nuniform vec3 planet_r;\t\t// planet radius\nuniform float overglow;\t\t// cos(angle) of terminator propagation\n\nuniform sampler2D txrmap;\nuniform sampler2D txratm;\nvarying vec3 lpos;\t\t\t// point light source position (Sun) [camera space]\nvarying vec3 ppos;\t\t\t// planet center position [camera space]\nvarying vec3 pixel_pos;\t\t// fragment position [camera space]\nvarying vec3 pixel_col;\t\t// fragment surface color\nvarying vec3 pixel_nor;\t\t// fragment surface normal\nvarying vec2 pixel_txy;\t\t// fragment surface texture coord\nvarying float atm1d_tx;\t\t// fragment surface texture coord\n\nvoid main()\n\t{\n\tfloat li;\n\tvec3 c,c0,c1,lt_dir;\n\tlt_dir=normalize(star_pos-planet_pos); // vector from fragment to point light source\n\tli=dot(pixel_nor,lt_dir)+overglow;\n\tif (li<0.0) li=0.0;\n\tif (li>1.0) li=1.0;\n\n\tc0=texture2D(txrmap,pixel_txy).rgb;\n\tc1=texture2D(txratm,vec2(atm1d_tx,0.5)).rgb;\n\n\tc=((pixel_col*c0)+c1)*li;\n\n\tgl_FragColor=vec4(c,1.0);\n//\tgl_FragDepth=0.0;\n\t}";
	private static final String mVShaderVertexAtmosphere = "uniform vec3 star_pos;\t\t// point light source position (Sun) [GCS]\nuniform vec3 planet_pos;\t// planet center position [GCS]\nuniform float planet_r;\t\t// planet radius\nuniform float overglow;\t\t// cos(angle) of terminator propagation\n\nvarying vec3 lpos;\t\t\t// point light source position (Sun) [camera space]\nvarying vec3 ppos;\t\t\t// planet center position [camera space]\nvarying vec3 pixel_pos;\t\t// fragment position [camera space]\nvarying vec3 pixel_col;\t\t// fragment surface color\nvarying vec3 pixel_nor;\t\t// fragment surface normal\nvarying vec2 pixel_txy;\t\t// fragment surface texture coord\nvarying float atm1d_tx;\t\t// fragment surface texture coord\n\nvoid main()\n\t{\n\tlpos=(gl_ModelViewMatrix*vec4(star_pos  ,1.0)).xyz;\n\tppos=(gl_ModelViewMatrix*vec4(planet_pos,1.0)).xyz;\n\n\tpixel_col=gl_Color.rgb;\n\tpixel_pos=(gl_ModelViewMatrix*gl_Vertex).xyz;\n\tpixel_nor=gl_NormalMatrix*gl_Normal;\n\tpixel_txy=gl_MultiTexCoord0.xy;\n\n\tatm1d_tx=length(pixel_pos.xy-ppos.xy)/planet_r;\n\n\tgl_Position = gl_ModelViewProjectionMatrix*gl_Vertex;\n\t}";
		
	private ZeusConfig config;
	/**
	 * Filled by relativePosition, then rewritten in place by scaledown, which turns them into
	 * scene coordinates.
	 */
	public  float relativeX,relativeY,relativeZ,relativeR;
	/**
	 * createSphere replaces r with the radius of the sphere it built.
	 */
	public float r,sr,absoluteR,intensity = .75f;  
	public float x,y,z,polarRadius,equatorialRadius,rotationPeriod,orbitSize,orbitEccentricity,orbitVelocity,absoluteX,absoluteY,absoluteZ,longitude,latitude,originallongitude,originallatitude,outerAtmosphere,innerAtmosphere;
	public String name,description = "";
	public ZeusAstrolabe astrolabe;
	public ZeusAtmosphere atmosphere;
	public Sphere sphere;
	public ZeusBody planet;
	public ZeusSky sky;
	public ZeusBody[] bodies = new ZeusBody[0];
	public JSONArray features= new JSONArray();
	/**
	 * Each createSphere call aims this light at the origin and adds it to the astrolabe.
	 */
	public DirectionalLight sun = new DirectionalLight(1, 1, 1);
	 /**
	  * Width and height segment count for every sphere createSphere builds.
	  */
	 private int resolution = 100;
	/**
	 * Set true only for earth in the constructor, which makes createSphere pick the cloud texture.
	 */
	public boolean centre = false;
	
	public ZeusBody(Context context, String name, ZeusConfig config) {
		
		try {		

			this.config = config;
			this.name = name;
			if (this.name.equals("earth")) this.centre = true;
			this.astrolabe = new ZeusAstrolabe();
			
			this.absoluteR = this.equatorialRadius;
			this.r = (float)Math.sqrt((this.equatorialRadius / (this.equatorialRadius + this.orbitSize)));
			// planet refers to this body itself, so the sr formula reads this body's own
			// orbitSize.
			this.planet=this;
			this.sr = 29919652f / this.planet.orbitSize;
			
			this.atmosphere=new ZeusAtmosphere(context, this.name);
			
			// With power 0 the light is present but adds nothing until a caller raises it.
			sun.setPower(0);
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	private void createSphere(Context context, float r) {
		
		try {
			
			// Removing and destroying the previous sphere first keeps repeated approach, scaledown
			// or surface calls from leaving old meshes in the astrolabe.
			if (this.sphere != null) {
				
				astrolabe.removeSphere(this.sphere); 
				this.sphere.destroy();
				this.sphere = null;
						
			}

			this.sphere = new Sphere(r, resolution, resolution);	
			this.sphere.setPosition(0,0,0);
			
			Material planetMaterial = new Material();
			planetMaterial.enableLighting(true);
			planetMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());
			planetMaterial.useVertexColors(true);
					
			String textureResName = "texture_" + this.name;
			// Earth with centre true loads texture_earth_clouds instead of texture_earth.
			if (this.name.equals("earth") && this.centre) textureResName += "_clouds";
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(textureResName, "drawable", context.getPackageName()));
			
			// Texture size is capped by config.horizonfactor: 6 caps to 1024×512, 7 to 2048×1024,
			// and any other value keeps full size. Only width is tested and the height is forced
			// to half, so a 4000×3000 image at factor 6 becomes 1024×512.
			if (this.config.horizonfactor == 6 && b.getWidth() > 1024) b = getResizedBitmap(b, 1024, 512);
			if (this.config.horizonfactor == 7 && b.getWidth() > 2048) b = getResizedBitmap(b, 2048, 1024);
			
			Texture texture = new Texture(this.name, b);
			planetMaterial.addTexture(texture);
			planetMaterial.setColorInfluence(0);
			this.sphere.setMaterial(planetMaterial);
			
			astrolabe.addSphere(this.sphere);
			astrolabe.focus = this.sphere;
			
			sun.setLookAt(0, 0, 0);
			astrolabe.addLight(sun);
			
			// Set only after every step succeeded: if anything above throws, r keeps its old
			// value, and sphere may be built but never attached.
			this.r=r;
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
						
	
	}
	
	private void createAtmosphere(Context context, float r) {

		
	}
	
	public void approach(Context context, float r) {
		
		try {
			
			// Must run first, because the atmosphere plane below is sized from this.r, which
			// createSphere has just set to r.
			createSphere(context, r);
			if (this.name.equals("venus") || this.name.equals("mars") || this.name.equals("earth") || this.name.equals("pluto") || this.name.equals("titan")) {
				
				this.sr = 29919652f / this.planet.orbitSize;
				this.atmosphere.addOuterAtmosphere(this.r, this.sr);
				// Nesting the atmosphere's astrolabe makes its plane move with this body's nodes.
				astrolabe.addAstrolabe(this.atmosphere.astrolabe);

			}
			
		} catch (Exception ex) { 
			
			ex.printStackTrace();
			
		}

	}
	
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	 
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    // Recycles the input, so callers must use only the returned bitmap; createSphere reassigns
	    // b for that reason.
	    bm.recycle();
	    		
	    return resizedBitmap;
	    
	}
	
	public void position() {
		
		try {
		
			// The null check lets position run before any view has built the sphere.
			if (this.sphere != null) this.sphere.setPosition(this.x, this.y, this.z);
			
			if (this.atmosphere != null) this.atmosphere.astrolabe.setPosition(this.x, this.y, this.z);
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}

	}
	
	public void relativePosition(float x, float z) {
		
		try {
		
			// The z argument is subtracted from absoluteY, and the results become x and y for
			// position to apply; z is left as it was.
			this.relativeX = this.absoluteX - x;
			this.relativeY = this.absoluteY - z;
			this.x = this.relativeX;
			this.y = this.relativeY;
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
	}
	
	public void scaledown(Context context) {

	try {
			
			// Example with scaledHorizon 100, relativeX 3000, relativeY 4000 and equatorialRadius
			// 6000: distance 5000, factor 5000/200 = 25, radius 240, then X 120 and Z 160.
			float absoluteRadius = (float)Math.sqrt((this.relativeX * this.relativeX) + (this.relativeY * this.relativeY));
			// Scales the body's distance down to exactly twice scaledHorizon. A distance of 0
			// makes the factor 0, and float division then gives infinities or NaN rather than an
			// exception.
			float scaledownfactor = absoluteRadius / (this.config.scaledHorizon * 2f);        

			this.relativeR = (this.equatorialRadius / scaledownfactor);

			this.relativeX /= scaledownfactor;
			this.relativeZ = this.relativeY / scaledownfactor;
			
			// Shifting X by scaledHorizon moves the ring's centre. In the example X becomes 220,
			// and the new distance is √(220² + 160²) ≈ 272.0.
			this.relativeX += this.config.scaledHorizon;
			absoluteRadius = (float)Math.sqrt((this.relativeX * this.relativeX) + (this.relativeZ * this.relativeZ));
			// The radius grows by (distance + scaledHorizon)/distance: 240 × 372.0/272.0 ≈ 328.2
			// in the example.
			this.relativeR *= ((Math.abs(absoluteRadius) + this.config.scaledHorizon) / Math.abs(absoluteRadius));
			
			// Lifts the body so it sits above scaledHorizon/2 by its own diameter: 50 + 656.5 ≈
			// 706.5 in the example.
			this.relativeY = (this.config.scaledHorizon / 2f) + (this.relativeR * 2f);
			
			createSphere(context, this.relativeR);
			this.sphere.setPosition(this.relativeX, this.relativeY, this.relativeZ);
			astrolabe.addSphere(this.sphere);
			astrolabe.scaled=true;
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
	}
	
	public void surface(Context context, float r) {
		
		try {
			
			// This view shows no body sphere, so the sphere is removed for every name.
			if (this.sphere != null) {
				
				astrolabe.removeSphere(this.sphere); 
				this.sphere.destroy();
				this.sphere = null;
				
			}
			
			if (this.name.equals("venus") || this.name.equals("mars") || this.name.equals("earth") ||  this.name.equals("pluto") ||  this.name.equals("titan")) {
				
				// Only the stars sphere of a previous sky is torn down before sky is replaced.
				if (this.sky != null && this.sky.stars != null) {
					
					this.sky.astrolabe.removeSphere(this.sky.stars); 
					this.sky.stars.destroy();
					this.sky.stars = null;
					
				}
				
				this.sr = 29919652f / this.planet.orbitSize;
				// The new sky gets the body's own opaque sky image, the earth flag and the sr
				// ratio.
				this.sky =new ZeusSky(context, this.config, "sky_" + this.name + "_opaque", this.name.equals("earth"), false, this.sr);
				if (this.sky!=null) {
					
					this.sky.astrolabe.setAxis(Vector3.Axis.X,Vector3.Axis.Z);

					this.sky.astrolabe.rotate(0, 90);
					this.sky.astrolabe.rotate(0, 0);
					
					// Nested so the sky moves with this body's astrolabe.
					astrolabe.addAstrolabe(this.sky.astrolabe);
					
				}

				// Every colour here has an alpha component of 0; only the RGB parts differ by
				// body.
				if (this.name.equals("earth")) this.sky.colour = Color.argb(0, 118, 214, 255);
				if (this.name.equals("mars")) this.sky.colour = Color.argb(0, 255, 126, 121);
				if (this.name.equals("venus")) this.sky.colour = Color.argb(0, 255, 212, 121);
				if (this.name.equals("pluto")) this.sky.colour = Color.argb(0, 0, 0, 0);
				if (this.name.equals("titan")) this.sky.colour = Color.argb(0, 0, 0, 0);				
				
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
	}
		
}
