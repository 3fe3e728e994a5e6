/*
 * Holds one square map tile, config.leap degrees on a side around a centre point, and builds
 * terrain and place labels for it. getTile sets the position and fetches the surface image (layer
 * 0) and, when elevated, the height image (layer 1) into the type bitmaps, from a cached file if
 * listed or over HTTP otherwise. state moves from UNSET through SETTING to SET, and streamTile
 * keeps a download only while state is still SETTING. getTerrainTile then builds a SquareTerrain
 * from both bitmaps and swaps it into terrain.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.textures.NormalMapTexture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.terrain.SquareTerrain;
import org.rajawali3d.terrain.TerrainGenerator;

public class ZeusTile {
	
	/**
	 * TILE_TYPE values match the layer indices of type: 0 for surface, 1 for elevation.
	 */
	public static final int TILE_UNSET = 0;
	public static final int TILE_SET = 1;
	public static final int TILE_SETTING = 2;
	public static final int TILE_TYPE_ELEVATION = 1;
	public static final int TILE_TYPE_SURFACE = 0;
	
	/**
	 * Pixel size per layer: divisions 64 means a 128-pixel surface and a 64-pixel height map.
	 */
	public int[] resolution = new int[2];
	
	public boolean elevated = false;
	public Bitmap[] type = new Bitmap[2];
	public float originLongitude = 0;
	public float originLatitude = 0;
	public float centreLongitude = 0;
	public float centreLatitude = 0;	
	public ArrayList<ZeusFeatureLabel> features = new ArrayList<ZeusFeatureLabel>();
	public int state;

	ZeusConfig config;
	ZeusCache cache;
	private String bodyName;
	private int divisions;
	public SquareTerrain terrain;
	public SquareTerrain oldterrain;

	public ZeusTile(String body, ZeusConfig config, ZeusCache cache) {
		try {
			this.config = config;
			this.cache = cache;
			divisions = this.config.divisions;
			resolution[0] = divisions * 2;
			resolution[1] = divisions;
			bodyName = body;
			elevated = this.config.elevated;
			type[0] = Bitmap.createBitmap(resolution[0], resolution[0], Bitmap.Config.ARGB_8888);
			type[1] = Bitmap.createBitmap(resolution[1], resolution[1], Bitmap.Config.ARGB_8888);
			// When elevated is false the height bitmap is never fetched, so the terrain is built
			// from this uniform grey map.
			type[1].eraseColor(Color.GRAY);
			terrain = null;
			state = ZeusTile.TILE_UNSET;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void streamTile(final int layer) throws IOException {
		HttpURLConnection connection = null;
		try {
			// Cache key built from the origin floats as Java prints them: body mars, origin
			// (-10.5, 20.0), layer 0 gives mars_-10.5_20.0_0.jpg.
			String tile = bodyName + "_" + originLongitude + "_" + originLatitude + "_" + layer + ".jpg";
			
			boolean cached = false;
			if (config.cache) {
				for (int i = 0; i < config.cacheSize; i++) {
					if (tile.equals(cache.files[i])) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inBitmap = type[layer];
						type[layer] = loadImage(tile, opts);
						// A file that can't be read leaves the tile to be fetched.
						cached = type[layer] != null;
					}
				}
			}
			
			if (!cached) {
				// The request spans origin to origin plus leap on each axis, top-left being the
				// higher latitude, and asks for the layer's pixel size.
				URL url = new URL("http://tiles.example/v2/tile.php?entity=" + bodyName + "&top_left_longitude=" + originLongitude + "&top_left_latitude=" + (originLatitude + config.leap) + "&bottom_right_longitude=" + (originLongitude + config.leap) + "&bottom_right_latitude=" + originLatitude + "&height=" + ((layer == 0) ? resolution[0] : resolution[1]) + "&type=" + ((layer == 0) ? "surface" : "terrain"));
				Log.d("GetTile", "Long:" + originLongitude + " Lat:" + originLatitude);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				// A response is kept only while state is still SETTING, so a tile reset during the
				// download drops the result.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && state == ZeusTile.TILE_SETTING) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inBitmap = type[layer];
					type[layer] = BitmapFactory.decodeStream(connection.getInputStream(), null, opts);
					if (config.cache) {
						for (int i = 0; i < config.cacheSize; i++) {
							// The image goes to the first empty cache slot; with every slot full
							// it is decoded but not saved.
							if (cache.files[i] == null) {
								cache.files[i] = tile;
								saveImage(type[layer], tile);
								break;
							}
						}
					}
				}
				else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && state == ZeusTile.TILE_SETTING) {
					// Leaving SETTING stops getTile from fetching layer 1 and from marking the
					// tile SET.
					state = ZeusTile.TILE_UNSET;
				}
			}
		} catch (Exception e) {
			// A failed fetch or decode also returns the tile to UNSET, to be asked again.
			state = ZeusTile.TILE_UNSET;
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public void destroy() {
		try {
			type[0].recycle();
			type[1].recycle();
			type[0] = null;
			type[1] = null;
			if (terrain != null) {
				terrain.destroy();
				terrain = null;
			}
			state = ZeusTile.TILE_UNSET;
		} catch (Exception e) {
	         e.printStackTrace(); 
	     }
	}
	
	public void getTerrainTile() {
		try {
			// Empty areas of the surface map get a colour per body; an unlisted body name keeps
			// black.
			int emptyVal = Color.BLACK;
		
			int earth = Color.parseColor("#76d6ff");
			if (bodyName.equals("earth")) { emptyVal = earth; }
			int mars = Color.parseColor("#d6b799");
			if (bodyName.equals("mars")) { emptyVal = mars; }
			int venus = Color.parseColor("#f6d57d");
			if (bodyName.equals("venus")) { emptyVal = venus; }
			int titan = Color.parseColor("#e1ae69");
			if (bodyName.equals("titan")) { emptyVal = titan; }
			
			ZeusBitmapHandler terrainMap = new ZeusBitmapHandler(type[1], false);
			terrainMap.getCroppedBitmap();
			terrainMap.recycle = true;
			// The height map's transparent areas become black, while the surface map's get the
			// body colour below.
			terrainMap.replaceTransparent(Color.BLACK);
			
			SquareTerrain.Parameters params = SquareTerrain.createParameters(terrainMap.bitmap);
			// x and z extent is scaleWidth * scale and height scaleHeight * scale; localMax uses
			// the same horizontal factor to map offsets to grid cells.
			params.setScale(config.scaleWidth * config.scale, config.scaleHeight * config.scale, config.scaleWidth * config.scale);
			params.setDivisions(divisions);
			params.setTextureMult(1);
			params.setBasecolor(0);

			ZeusBitmapHandler mapHandler = new ZeusBitmapHandler(type[0], false);
			mapHandler.getCroppedBitmap();
			mapHandler.recycle = true;
			mapHandler.replaceTransparent(emptyVal);
	
			params.setColorMapBitmap(mapHandler.bitmap);
			oldterrain = TerrainGenerator.createSquareTerrainFromBitmap(params, true);
			
			Material mMaterial = new Material();
			
			NormalMapTexture tex = new NormalMapTexture("ground", mapHandler.bitmap);
			tex.setInfluence(1.f);
			mMaterial.addTexture(tex);
			mMaterial.useVertexColors(true);
			mMaterial.setColor(0);
			mMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());
			mMaterial.setColorInfluence(1);
			oldterrain.setMaterial(mMaterial);
			// The texture is uploaded later, on the render thread, and frees the bitmap then.
			tex.shouldRecycle(true);
			
			oldterrain.rotate(Vector3.Axis.Y, -90);
			
			// The new mesh is built in oldterrain, then swapped, so terrain holds the new mesh and
			// oldterrain the one it replaced.
			SquareTerrain temp = oldterrain;
			oldterrain = terrain;
			terrain = temp;
			
			// The height bitmap is freed once the mesh is generated; the surface bitmap stays for
			// the texture.
			terrainMap.bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getTile(float longitude, float latitude) {
		try {
			// A SET tile is not fetched again; SETTING is set before streaming because streamTile
			// keeps data only in that state.
			if (state !=  ZeusTile.TILE_SET) {
				setPosition(longitude, latitude);
				state = ZeusTile.TILE_SETTING;
				
				try {
					streamTile(0);
					// The height layer is fetched only when the surface fetch left the tile in
					// SETTING.
					if (state == ZeusTile.TILE_SETTING && elevated) {
						streamTile(1);
					}
					if (state == ZeusTile.TILE_SETTING) {
						state = ZeusTile.TILE_SET;
					}
				} catch (MalformedURLException e) {
					state = ZeusTile.TILE_UNSET;
					e.printStackTrace();
				} catch (ProtocolException e) {
					state = ZeusTile.TILE_UNSET;
					e.printStackTrace();
				} catch (IOException e) {
					state = ZeusTile.TILE_UNSET;
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
	         e.printStackTrace(); 
	     }
	}
	
	public boolean inTile(float longitude, float latitude) {
		boolean result = false;
		
		try {
			// Half-open test on both axes: with leap 10 and centre (5, 5) the origin is (0, 0), so
			// (9.9, 3) is inside and (10, 3) is not.
			if (longitude >= originLongitude && longitude < originLongitude + config.leap && latitude >= originLatitude && latitude < originLatitude + config.leap) {
				result = true;
			}
		} catch (Exception e) {
         e.printStackTrace(); 
		}
		
		return result;
	}

	public boolean inView(float longitude, float latitude) {
		boolean result = false;
		
		try {
			// Inner half of the tile: with leap 10 and origin (0, 0), 2.5 up to but not including
			// 7.5 on each axis.
			if (longitude >= originLongitude + config.leap * 0.25f && longitude < originLongitude + config.leap * 0.75f && latitude >= originLatitude + config.leap * 0.25f && latitude < originLatitude + config.leap * 0.75f) {
				result = true;
			}
		} catch (Exception e) {
         e.printStackTrace(); 
		}
		
		return result;
	}
	
	public void init(ZeusConfig config) {
		this.config = config;
	}
	
	public Bitmap loadImage(String name, BitmapFactory.Options options) throws IOException {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		
	    try {
	    	fis = cache.context.openFileInput(name);
	    	// Returns null when the file can't be opened or decoded, which streamTile treats as
	    	// not cached.
	    	bitmap = BitmapFactory.decodeStream(fis, null, options);
		}
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	if (fis != null) fis.close();
	    }
	    return bitmap;
	}

	public float localMax(float offsetX, float offsetY) {
		float max = 0;
		try {
			if (terrain.getMaxAltitude() != terrain.getMinAltitude()) {
				float height = (float) terrain.getMaxAltitude();
				// Offset to grid cell: with scale * scaleWidth 2 and 64 divisions, offset 10 maps
				// to cell 5 + 32 = 37.
				int x = (int) ((offsetX / (config.scale * config.scaleWidth)) + (divisions / 2.0f));
				int y = (int) ((offsetY / (config.scale * config.scaleWidth)) + (divisions / 2.0f));
				// Scans a 4x4 window, x-2 to x+1 and y-2 to y+1, skipping cells off the grid; if
				// every cell is off the grid the result stays 0.
				for (int i = x - 2; i < x + 2; i++) {
					for (int j = y - 2; j < y + 2; j++) {
						if (i >= 0 && i < divisions && j >= 0 && j < divisions) {
							if ((float) (terrain.getPercAltitude(i, j)) * height > max) {
								max = (float) (terrain.getPercAltitude(i, j)) * height;
							}
						}
					}
				}
			} else {
				// A flat terrain returns its single altitude without sampling; a null terrain
				// throws and the catch returns 0.
				max = (float) terrain.getMaxAltitude();
			}
		} catch (Exception e) {
			e.printStackTrace();
			max = 0;
		}
		
		return max;
	}
	
	public float maxHeight() {
		float max = 0;
		try {
			max = (float) terrain.getMaxAltitude();
		} catch (Exception e) {
	         e.printStackTrace(); 
	     }
		return max;
	}	
	
	public void saveImage(Bitmap b, String name) throws IOException {
		FileOutputStream fos = null;
		
	    try {
	    	fos = cache.context.openFileOutput(name, Context.MODE_PRIVATE);
	     	// Stored as a full-quality JPEG in the app's private files under the cache key name.
	     	b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	fos.flush();
	      fos.close();
	    }
	}
	
	public void setFeatures(JSONArray array, Context context, ZeusRenderer renderer) {
		try {
			// Every label is hidden first; only those whose name appears again in view are shown,
			// the rest stay in the list hidden.
			if (features != null) {
				for (int i = 0; i < features.size(); i++) {
					features.get(i).visible = false;
					features.get(i).added = false;
					features.get(i).display.setVisible(false);
				}
			}
			for(int j = 0; j < array.length(); j++) {
				float longitude = (float) Double.parseDouble(array.getJSONObject(j).getString("longitude"));
				float latitude = (float) Double.parseDouble(array.getJSONObject(j).getString("latitude"));
				
				// These systems count longitude positive westward, so the sign flips; the next
				// steps wrap values into -180..180, turning 350 into -10 and -200 into 160.
				if (array.getJSONObject(j).getString("system").equals("PG +W 0=360") || array.getJSONObject(j).getString("system").equals("PC +W 0=360")) {
					longitude = -longitude;
				}
				if (longitude < -180) {
					longitude = longitude + 180 + 180;
				}
				if (longitude > 180) {
					longitude = (longitude - 180) + (-180);
				}
	
				if (inView(longitude, latitude)) {
					float diameter = (float) Double.parseDouble(array.getJSONObject(j).getString("diameter"));
					if (diameter > 100) {
						String name = array.getJSONObject(j).getString("name");
						boolean got = false;
						if (features != null) {
							for (int i = 0; i < features.size(); i++) {
								if (features.get(i).name.equals(name)) {
									got = true;
									features.get(i).visible = true;
									// Latitude offset maps to x and longitude offset to z, one
									// leap spanning twice the scaled horizon: horizon 50, leap 10
									// and 2 degrees north of centre give x = -20.
									features.get(i).transposedX = -(config.scaledHorizon * 2) * (latitude - centreLatitude) / config.leap;
									features.get(i).transposedZ = -(config.scaledHorizon * 2) * (longitude - centreLongitude) / config.leap;
									features.get(i).display.setVisible(true);
									features.get(i).updateLookAt();
								}
							}
						}
						if (!got) {
							// Repeated names in the array update the label already added instead
							// of adding another.
							ZeusFeatureLabel feature = new ZeusFeatureLabel();
							feature.configure(config, context, renderer, name);
							feature.name = name;
							feature.transposedX = -(config.scaledHorizon * 2) * (latitude - centreLatitude) / config.leap;
							feature.transposedZ = -(config.scaledHorizon * 2) * (longitude - centreLongitude) / config.leap;
							feature.diameter = diameter;
							features.add(feature);
						}
					}
				}
			}
		} catch (Exception e) {
         e.printStackTrace(); 
		}
	}
	
	public void setPosition(float longitude, float latitude) {
		try {
			centreLongitude = longitude;
			centreLatitude = latitude; 
			// The origin is the corner with the lowest longitude and latitude, half a leap from
			// the centre on each axis.
			originLongitude = longitude - config.leap / 2;
			originLatitude = latitude - config.leap / 2;
		} catch (Exception e) {
	         e.printStackTrace(); 
	     }
	}
}
