/*
 * Holds the viewer's tuning values and derives rendering sizes from them. init(Context) picks a
 * detail level from available memory and core count. It then reads each setting from the default
 * shared preferences and writes it back, so stored values exist after the first run, and finally
 * computes horizon, divisions and the other derived values. init(ZeusBody) sets the start
 * position, the body name and the height factor.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ZeusConfig {
	public float scale=0.5f;
    public float scaleHeight=8;
    public float scaleWidth=1;
    public float intensity=0.75f;

    /**
     * ZeusCache divides leap by this to get its step; the value is replaced by the tiling
     * preference.
     */
    public float steps=16;
    public int tiles=4;

    public float longitude=0,latitude=0;
    public float scaledHorizon,zstep,horizon,limit,dive;
    public int horizonfactor=8,divisions;
    /**
     * Recomputed in init as 5*tiles, which is 20 with tiles at 4.
     */
    public float leap=5;
    public float xrot=0.025f;
    public float angle=25;
    public float divefactor=21;
    public float speed=0.1f;
    public boolean elevated=false;

    /**
     * Length of ZeusCache's files array.
     */
    public int cacheSize=18;

    public boolean cache=false;
    public boolean hud=false;
    public boolean hudbearing=true;
    public boolean hudaltvel=true;
    public boolean hudfeatures=true;
    public int hudresolution=8;

    public float idealHeightFactor=1.2f;

    public boolean narration=true;
    public boolean music=true;
    public String musicStyle="Classical";

    public boolean vibrate=false;

    public boolean debug=false;

    public String entity;

    public ZeusConfig(Context context)
    {
        init(context);
    }

    public void init(Context context)
    {
        try
        {
            // This is a JVM-wide property, so it makes Java networking prefer IPv4 for the whole
            // process.
            System.setProperty("java.net.preferIPv4Stack" , "true");
            // The memory tier gives a base level from 6 to 9, and each core threshold reached (4,
            // 8, 16) adds one: availableMemory 4000 with 8 cores gives 8+2=10.
            if (ZeusProperties.getInstance().availableMemory<2000)
            {
                horizonfactor=6;
                hudresolution=6;
            }
            else if (ZeusProperties.getInstance().availableMemory<3000)
            {
                horizonfactor=7;
                hudresolution=7;
            }
            else if (ZeusProperties.getInstance().availableMemory<5000)
            {
                horizonfactor=8;
                hudresolution=8;
            }
            else
            {
                horizonfactor=9;
                hudresolution=9;
            }

            int cores=Runtime.getRuntime().availableProcessors();
            if (cores>=4)
            {
                horizonfactor++;
                hudresolution++;
            }
            if (cores>=8)
            {
                horizonfactor++;
                hudresolution++;
            }
            if (cores>=16)
            {
                horizonfactor++;
                hudresolution++;
            }
            leap=5f*tiles;
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor spEditor;

            // Each setting is read with its current value as the default and written straight
            // back. Speed is stored as a percent: the default (int)(0.1*100)=10 gives
            // 0.5*10/100=0.05.
            String spString=prefs.getString("speed",String.valueOf((int)(speed*100)));
            spEditor=prefs.edit();
            spEditor.putString("speed", spString);
            spEditor.commit();
            // A stored value that is not a number throws here; the catch then leaves every later
            // setting and the derived values below unchanged.
            speed=scale*((float)Double.parseDouble(spString))/100f;

            String horizonLevel=prefs.getString("horizon",String.valueOf((int)scaleWidth));
            spEditor=prefs.edit();
            spEditor.putString("horizon", horizonLevel);
            spEditor.commit();
            scaleWidth=(float)Double.parseDouble(horizonLevel);

            String elevationLevel=prefs.getString("elevation",String.valueOf((int)scaleHeight));
            spEditor=prefs.edit();
            spEditor.putString("elevation", elevationLevel);
            spEditor.commit();
            scaleHeight=(float)Double.parseDouble(elevationLevel);

            // The default is the hardware-derived level, but once stored, this preference takes
            // precedence on later runs regardless of the device.
            String displayLevel=prefs.getString("display",String.valueOf(horizonfactor));
            spEditor=prefs.edit();
            spEditor.putString("display", displayLevel);
            spEditor.commit();
            horizonfactor=(int)Double.parseDouble(displayLevel);

            String tilingResolution=prefs.getString("tiling",String.valueOf((int)steps));
            spEditor=prefs.edit();
            spEditor.putString("tiling", tilingResolution);
            spEditor.commit();
            steps=(float)Double.parseDouble(tilingResolution);
            
            narration=prefs.getBoolean("narration",narration);
            spEditor=prefs.edit();
            spEditor.putBoolean("narration", narration);
            spEditor.commit();
            music=prefs.getBoolean("music",music);
            spEditor=prefs.edit();
            spEditor.putBoolean("music", music);
            spEditor.commit();

            vibrate=prefs.getBoolean("vibrate", vibrate);
            spEditor=prefs.edit();
            spEditor.putBoolean("vibrate", vibrate);
            spEditor.commit();

            cache=prefs.getBoolean("cache", cache);
            spEditor=prefs.edit();
            spEditor.putBoolean("cache", cache);
            spEditor.commit();

            hud=prefs.getBoolean("hud", hud);
            spEditor=prefs.edit();
            spEditor.putBoolean("hud", hud);
            spEditor.commit();

            hudbearing=prefs.getBoolean("bearing", hudbearing);
            spEditor=prefs.edit();
            spEditor.putBoolean("bearing", hudbearing);
            spEditor.commit();

            hudaltvel=prefs.getBoolean("altvel", hudaltvel);
            spEditor=prefs.edit();
            spEditor.putBoolean("altvel", hudaltvel);
            spEditor.commit();

            hudfeatures=prefs.getBoolean("features", hudfeatures);
            spEditor=prefs.edit();
            spEditor.putBoolean("features", hudfeatures);
            spEditor.commit();

            String hudres=prefs.getString("hudres",String.valueOf(hudresolution));
            hudresolution=(int)Double.parseDouble(hudres);
            spEditor=prefs.edit();
            spEditor.putString("hudres", hudres);
            spEditor.commit();

            musicStyle=prefs.getString("music_style", musicStyle);
            spEditor=prefs.edit();
            spEditor.putString("music_style", musicStyle);
            spEditor.commit();

            // With horizonfactor 10 and scaleWidth 1: horizon=1024, divisions=2*1024=2048,
            // scaledHorizon=512, limit=-50, dive=78 and zstep=0.25.
            horizon=(float)Math.pow(2,(float)horizonfactor)*scaleWidth;
            divisions=((int)Math.pow(2,horizonfactor))*2;
            scaledHorizon=scale*horizon;
            limit=-100*scale;
            dive=156*scale;
            zstep=(0.5F*scale);
            // Multiplies the current value, so every init call compounds it; starting from 21,
            // horizon 1024 and scaleHeight 8 give 21*4/1=84.
            divefactor=divefactor*(horizon/256f)/(scaleHeight/8f);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

	/**
	 * Names in the list set elevated to true, and nothing here sets it back to false, so a later
	 * call for another body keeps it. For non-elevated bodies idealHeightFactor becomes 1.5;
	 * otherwise it keeps its current value. A null name throws, and nothing here catches it.
	 */
	public void init(ZeusBody body)
	{
        longitude=body.originallongitude;
        latitude=body.originallatitude;
        entity=body.name;
        if (entity.equals("miranda")||entity.equals("titania")||entity.equals("ariel")||entity.equals("oberon")||entity.equals("umbriel")||
            entity.equals("europa")||entity.equals("callisto")||entity.equals("ganymede")||entity.equals("triton")||
            entity.equals("iapetus")||entity.equals("tethys")||entity.equals("dione")||entity.equals("mimas")||entity.equals("rhea")||
            entity.equals("enceladus")||entity.equals("charon")||entity.equals("mars")||entity.equals("mercury")||
            entity.equals("titan")||entity.equals("pluto")||entity.equals("venus")||entity.equals("moon")||entity.equals("earth"))
        {
            elevated=true;
        }
        if (elevated==false)
        {
            idealHeightFactor=1.5f;
        }
	}
}
