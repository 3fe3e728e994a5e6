/*
 * Keeps a 3-by-3 grid of terrain tiles around the viewer's position, and from that grid builds the
 * single tile being shown. The constructor builds the grid and asks a background HandlerThread to
 * fill it. populateTiles runs on that thread and fetches unset cells while holding the cache's
 * lock. Each getTerrain call moves the position by one step, rebuilds currentTile from the grid,
 * and, once the position leaves the centre cell, cancels the running pass, shifts the grid with
 * moveTiles and queues a new pass. moveTiles takes the same lock, so a shift never happens in the
 * middle of a tile fetch.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

public class ZeusCache implements Handler.Callback {
	/**
	 * Indexed [column][row]. The first index grows eastward in longitude and the second grows
	 * northward in latitude, and [1][1] is the cell that holds the current position.
	 */
	private ZeusTile[][] tiles=new ZeusTile[3][3];
	public String[] files;
	public ZeusTile currentTile=null;
	public Context context;
	
	/**
	 * Lower-left corner of the centre cell, which spans one leap in each axis; getTerrain tests
	 * the position against [origin, origin+leap).
	 */
	private float originalLongitude=0;
	private float originalLatitude=0;
	private float currentLongitude=0;
	private float currentLatitude=0;
	/**
	 * Distance moved by each getTerrain call, leap/steps; with the config defaults this is 20/16 =
	 * 1.25.
	 */
	private float step=0;
	public static final int TILE_DIRECTION_NONE=0,TILE_DIRECTION_NORTH=1,TILE_DIRECTION_EAST=2,TILE_DIRECTION_SOUTH=3,TILE_DIRECTION_WEST=4;
	
	/**
	 * Written by the caller's thread and read by the worker, hence volatile; populateTiles clears
	 * it when each pass starts.
	 */
	private volatile boolean cancelPopulation=false;
	/**
	 * False only while a pass runs; populateTiles sets it back to true when its loop ends.
	 */
	private volatile boolean finishedPopulation=true;
	
	private int direction=0;
	private ZeusConfig config;
	private String bodyName;
	private int divisions;
	
	private static final String ThreadName="GetTiles";
    private GetTilesHandlerThread getTilesThread;
    
    private Handler tileHandler;

	public ZeusCache(String name, ZeusConfig params,Context context) {
		try
		{
		this.config=params;
		this.context=context;
		this.bodyName=name;
		files=new String[this.config.cacheSize];
		step=this.config.leap/this.config.steps;
		divisions=this.config.divisions;
		// new Handler(this) binds to the calling thread's Looper, so the cache must be built on a
		// thread that has one; otherwise it throws and the catch skips the rest of the
		// constructor.
		tileHandler = new Handler(this);
		getTilesThread = new GetTilesHandlerThread(ThreadName, Process.THREAD_PRIORITY_BACKGROUND);
		getTilesThread.setCallback(tileHandler);
        getTilesThread.start();
		// The grid is filled before getTiles below queues the first pass, because populateTiles
		// reads every cell.
		for (int i=0;i<3;i++)
		{
			for (int j=0;j<3;j++)
			{
				tiles[i][j]=new ZeusTile(this.bodyName,this.config,this);
			}
		}
		// Subtracting half a leap puts the configured position in the middle of the centre cell:
		// longitude 0 with leap 20 gives a cell from -10 to 10.
		originalLongitude=this.config.longitude-(this.config.leap/2f);
		originalLatitude=this.config.latitude-(this.config.leap/2f);
		currentLongitude=this.config.longitude;
		currentLatitude=this.config.latitude;
		currentTile=new ZeusTile(this.bodyName,this.config,this);
		getTilesThread.getTiles();
		} catch (Exception e) { e.printStackTrace(); }
	}
	// Composes the current tile from the cached tiles it overlaps
	private void getCurrentBitmaps()
	{
		try
		{
		float lon=currentTile.originLongitude;
		float lat=currentTile.originLatitude;
		
		// Row 0 holds the tiles at the northern corners (lat+leap) and row 1 the southern ones,
		// matching bitmap rows that grow downward.
		ZeusTile[][] fetchTiles=new ZeusTile[2][2];
		for (int i=0;i<3;i++)
		{
			for (int j=0;j<3;j++)
			{
				if (tiles[i][j].inTile(lon, lat+config.leap))
				{
					fetchTiles[0][0]=tiles[i][j];
				}
				if (tiles[i][j].inTile(lon+config.leap, lat+config.leap))
				{
					fetchTiles[0][1]=tiles[i][j];
				}
				if (tiles[i][j].inTile(lon, lat))
				{
					fetchTiles[1][0]=tiles[i][j];
				}
				if (tiles[i][j].inTile(lon+config.leap, lat))
				{
					fetchTiles[1][1]=tiles[i][j];
				}
			}
		}
		if (fetchTiles[0][0]!=null)
		{
		// x and y are fractions of the source tile, with y flipped so that 0 is its top. Example
		// with leap 20: source origin (0,0) and current origin (5,-15) give x=0.25 and
		// y=1-5/20=0.75, so the 0.75-by-0.25 strip starting at (0.25,0.75) is drawn at the
		// top-left of currentTile.
		float x=(lon-fetchTiles[0][0].originLongitude)/config.leap;
        float y=1-((lat+config.leap)-fetchTiles[0][0].originLatitude)/config.leap;
        addCroppedBitmap(fetchTiles[0][0],x,y,0,0,1-x,1-y);
		}
		if (fetchTiles[0][1]!=null)
		{
		// For the eastern corners, x is how far currentTile's right edge reaches into the source,
		// so the source's leftmost x is copied to the right end of the destination, starting at
		// 1-x.
		float x=((lon+config.leap)-fetchTiles[0][1].originLongitude)/config.leap;
        float y=1-((lat+config.leap)-fetchTiles[0][1].originLatitude)/config.leap;
        addCroppedBitmap(fetchTiles[0][1],0,y,1-x,0,x,1-y);
		}
		if (fetchTiles[1][0]!=null)
		{
		float x=(lon-fetchTiles[1][0].originLongitude)/config.leap;
        float y=1-(lat-fetchTiles[1][0].originLatitude)/config.leap;
        addCroppedBitmap(fetchTiles[1][0],x,0,0,1-y,1-x,y);
		}
		if (fetchTiles[1][1]!=null)
		{
		float x=((lon+config.leap)-fetchTiles[1][1].originLongitude)/config.leap;
        float y=1-(lat-fetchTiles[1][1].originLatitude)/config.leap;
        addCroppedBitmap(fetchTiles[1][1],0,0,1-x,1-y,x,y);
		}
		} catch (Exception e) { e.printStackTrace(); }
	}
	private boolean isSet()
	{
		// Starts true and is cleared by any unset cell; an exception makes the method return false
		// instead, so populateTiles keeps sweeping.
		boolean result=true;
		try
		{
		for (int i=0;i<3;i++)
		{
			for (int j=0;j<3;j++)
			{
				// The grid counts as complete only when every tile is set.
				if (tiles[i][j].state!=ZeusTile.TILE_SET)
				{
					result=false;
				}
			}
		}
		} catch (Exception e) { e.printStackTrace(); return false; }
		return result;
	}
	private void populateTiles()
	{
		try
		{
			// The offsets rotate the visiting order. A +1 offset visits indices 1,2,0 and a -1
			// offset visits 2,0,1, so EAST visits columns 2,0,1 and SOUTH visits rows 2,0,1. The
			// +3 keeps the sum non-negative before %3.
			int xoffset=0,yoffset=0;
			if (direction==TILE_DIRECTION_EAST)
			{
				xoffset=-1;
			}
			else
			{
				xoffset=1;
			}
			if (direction==TILE_DIRECTION_SOUTH)
			{
				yoffset=-1;
			}
			else
			{
				yoffset=1;
			}
			// If a pass is still marked as running, it is asked to stop, and this call polls every
			// 100 ms until finishedPopulation turns true.
			if (finishedPopulation==false) { cancelPopulation=true; }
			while (finishedPopulation==false) { Thread.sleep(100); }
			cancelPopulation=false;
			finishedPopulation=false;
			// Whole sweeps repeat until every cell is set, so a cell still unset after its fetch
			// is requested again on the next sweep. cancelPopulation ends the loop after the fetch
			// in progress.
			while ((isSet()==false)&&(cancelPopulation==false))
			{
			for (int i=0;i<3;i++)
			{
				for (int j=0;j<3;j++)
				{
					int a=(i+3+xoffset)%3;
					int b=(j+3+yoffset)%3;
					// Held while a tile is fetched, so moveTiles can't shift the grid under it.
					synchronized (this)
					{
						if (cancelPopulation==false)
						{
							// Cell centre: a=0,1,2 adds -1, 0 or +1 leap to origin+leap/2; for
							// example, origin -10 with leap 20 gives -20, 0 and 20.
							float lon=originalLongitude+(config.leap/2f)+
								(a-1)*config.leap;
							float lat=originalLatitude+(config.leap/2f)+
								(b-1)*config.leap;
							tiles[a][b].getTile(lon, lat);
						}
					}
				}
			}
			}
			finishedPopulation=true;
		} catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Every position and size argument is a fraction of a tile edge. Each is scaled by the layer's
	 * resolution to get pixels, so source and destination sizes can differ and drawBitmap rescales
	 * between them. Layers 0 and 1 are drawn in turn, and an exception sets i to 2, which skips
	 * any layer not yet drawn.
	 */
	public void addCroppedBitmap(ZeusTile tile, float x, float y, float x2, float y2, float factorx, float factory)
	{
		int i=0;
		while (i<=1)
		{
		try
		{
			Canvas canvas=new Canvas(currentTile.type[i]);
			float left=tile.resolution[i]*x;
			float top=(tile.resolution[i]*y);
			float right=left+tile.resolution[i]*factorx;
			float bottom=top+tile.resolution[i]*factory;
			
			// Each edge is rounded separately, so a rect's width can differ by a pixel from
			// resolution*factor.
			Rect srcRect=new Rect(Math.round(left),Math.round(top),Math.round(right),Math.round(bottom));
			float left2=currentTile.resolution[i]*x2;
			float top2=currentTile.resolution[i]*y2;
			float right2=left2+(currentTile.resolution[i]*factorx);
			float bottom2=top2+(currentTile.resolution[i]*factory);
			
			Rect dstRect=new Rect(Math.round(left2),Math.round(top2),Math.round(right2),Math.round(bottom2));
			canvas.drawBitmap(tile.type[i],srcRect,dstRect, null);
			i++;
		} catch (Exception e) { e.printStackTrace(); i=2; }
		}
	}
	public void destroy()
	{
		try
		{
		// A running pass is cancelled, as its failed fetches would otherwise be retried for good.
		// With the callback cleared, it throws when sending MSG_FINISHED; that exception is caught
		// in handleMessage.
		cancelPopulation=true;
		getTilesThread.setCallback(null);
		getTilesThread.quit();
		getTilesThread=null;
		for (int i=0;i<3;i++)
		{
			for (int j=0;j<3;j++)
			{
				tiles[i][j].destroy();
			}
		}
		} catch (Exception e) { e.printStackTrace(); }
	}
	public void getTerrain(float heading)
	{
		try
		{
		// The heading is truncated to a TILE_DIRECTION code. Any value other than 1 to 4 leaves
		// the position unchanged, but currentTile is still rebuilt.
		direction=(int)heading;
		float lon=currentLongitude+(direction==TILE_DIRECTION_EAST ? step : 0)+
				(direction==TILE_DIRECTION_WEST ? -step : 0);
		float lat=currentLatitude+(direction==TILE_DIRECTION_NORTH ? step : 0)+
				(direction==TILE_DIRECTION_SOUTH ? -step : 0);
		currentLongitude=lon;
		currentLatitude=lat;
		// The order matters: currentTile is positioned first, then composed from the grid, and
		// only then is getTerrainTile called on it.
		currentTile.setPosition(currentLongitude, currentLatitude);
		getCurrentBitmaps();
		currentTile.getTerrainTile();
		// For example, longitude 9 plus a 1.25 eastward step gives 10.25, which is at least
		// -10+20, so one cell shift follows.
		if ((currentLongitude>=(originalLongitude+config.leap))
				||(currentLongitude<originalLongitude)
				||(currentLatitude>=(originalLatitude+config.leap))
				||(currentLatitude<originalLatitude))
		{
			// Set before moveTiles, so a running pass stops requesting tiles at the old indices
			// once the tile it is fetching is done.
			cancelPopulation=true;
			moveTiles();
			repopulate();
		}
		} catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Shifts the grid one cell toward direction. For EAST, the tile objects in column 0 become the
	 * new column 2 and are marked TILE_UNSET, the other two columns slide west, and the origin
	 * moves up by one leap; the kept tiles have their state reduced modulo 2. The method is
	 * synchronized like the fetch block in populateTiles, so a fetch never sees the array
	 * mid-rotation.
	 */
	public synchronized void moveTiles()
	{
		try
		{
		if (direction==TILE_DIRECTION_EAST)
		{
			for (int i=0;i<3;i++)
			{
				ZeusTile temp=tiles[0][i];
				tiles[0][i]=tiles[1][i];
				tiles[1][i]=tiles[2][i];
				tiles[2][i]=temp;
				tiles[0][i].state=tiles[0][i].state%2;
				tiles[1][i].state=tiles[1][i].state%2;
				tiles[2][i].state=ZeusTile.TILE_UNSET;
			}
			originalLongitude=originalLongitude+config.leap;
		}
		if (direction==TILE_DIRECTION_WEST)
		{
			for (int i=0;i<3;i++)
			{
				ZeusTile temp=tiles[2][i];
				tiles[2][i]=tiles[1][i];
				tiles[1][i]=tiles[0][i];
				tiles[0][i]=temp;
				tiles[1][i].state=tiles[1][i].state%2;
				tiles[2][i].state=tiles[2][i].state%2;
				tiles[0][i].state=ZeusTile.TILE_UNSET;
			}
			originalLongitude=originalLongitude-config.leap;
		}
		if (direction==TILE_DIRECTION_NORTH)
		{
			for (int i=0;i<3;i++)
			{
				ZeusTile temp=tiles[i][0];
				tiles[i][0]=tiles[i][1];
				tiles[i][1]=tiles[i][2];
				tiles[i][2]=temp;
				tiles[i][0].state=tiles[i][0].state%2;
				tiles[i][1].state=tiles[i][1].state%2;
				tiles[i][2].state=ZeusTile.TILE_UNSET;
			}
			originalLatitude=originalLatitude+config.leap;
		}
		if (direction==TILE_DIRECTION_SOUTH)
		{
			for (int i=0;i<3;i++)
			{
				ZeusTile temp=tiles[i][2];
				tiles[i][2]=tiles[i][1];
				tiles[i][1]=tiles[i][0];
				tiles[i][0]=temp;
				tiles[i][1].state=tiles[i][1].state%2;
				tiles[i][2].state=tiles[i][2].state%2;
				tiles[i][0].state=ZeusTile.TILE_UNSET;
			}
			originalLatitude=originalLatitude-config.leap;
		}
		// The centre tile is requested at once, at its centre as in the population pass.
		if (tiles[1][1].state!=ZeusTile.TILE_SET)
		{
			tiles[1][1].getTile(originalLongitude+(config.leap/2f),originalLatitude+(config.leap/2f));
		}
		} catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Queues a pass on the worker thread; it runs after any pass already there, since the looper
	 * handles messages in order.
	 */
	public void repopulate() {
		getTilesThread.getTiles();
	}
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	/**
	 * Only step, divisions and currentTile take the new config; the grid tiles and the grid origin
	 * keep the values from construction.
	 */
	public void init(ZeusConfig params) {
		this.config=params;
		step=this.config.leap/this.config.steps;
		divisions=this.config.divisions;
		currentTile.init(this.config);
	}
	/**
	 * An inner class, so populateTiles runs against the enclosing cache, on this thread's looper.
	 */
	public class GetTilesHandlerThread extends HandlerThread implements Handler.Callback {

        public static final int MSG_FINISHED = 100;
        public static final int MSG_POPULATE = 101;

        /**
         * handler sends work to this thread; callback is the cache's handler that receives
         * MSG_FINISHED, and it is null after destroy.
         */
        private Handler handler;
        private Handler callback;

        public GetTilesHandlerThread(String name) {
            super(name);
        }

        public GetTilesHandlerThread(String name, int priority) {
            super(name, priority);
        }

        /**
         * Asks the worker thread to populate the tile grid.
         */
        public void getTiles() {
            try {
                Message msg = Message.obtain(null, GetTilesHandlerThread.MSG_POPULATE);
                // The first call can come before onLooperPrepared; getLooper waits for the looper.
                if (handler == null) handler = new Handler(getLooper(), this);
                handler.sendMessage(msg);
            } catch (Exception e) { e.printStackTrace(); }
        }

		@Override
		public boolean handleMessage(Message msg) {
			boolean result=true;
			try
            {
            	// populateTiles blocks this thread until the grid is full or the pass is
            	// cancelled; MSG_FINISHED is sent only after it returns. Messages with any other
            	// code are ignored but still reported as handled.
            	if (msg.what == GetTilesHandlerThread.MSG_POPULATE)
            	{
            		populateTiles();
            		this.callback.sendMessage(Message.obtain(null, GetTilesHandlerThread.MSG_FINISHED));
            	}
            } catch (Exception ex) { result=false; ex.printStackTrace(); }
            return result;
		}

		@Override
        protected void onLooperPrepared() {
            // Replaces any handler made earlier by getTiles; both use the same looper, so messages
            // sent through either one reach this thread.
            handler = new Handler(getLooper(), this);
        }

        public void setCallback(Handler callback) {
            this.callback = callback;
        }

    }

}
