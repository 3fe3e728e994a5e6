/*
 * Shows a drill-down menu of planets and moons read from ZeusData and hands the chosen entry to
 * ZeusActivity as the "ENTITY" extra. Each tap goes through processClick, which pushes the
 * previous key onto oldEntity and lets process decide from the key's suffix whether to build
 * another menu (moons, landing sites, features, bearings) or to launch the viewer. Every menu
 * replaces the contents of the list_container layout, and all of them share the fields entity,
 * selectedEntity, featureArray and listView. onResume builds the data and the root list, while
 * onStop and launch release it, so data exists from onResume until the next launch or onStop. A
 * license check started in onCreate redraws the root list when access is allowed.
 */
package uk.dallalor.mars;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the menu state; the toolbar's up arrow walks back through oldEntity, and the
 * settings item opens SettingsActivity.
 */
public class MainActivity extends AppCompatActivity
{
    private static final String TAG = "MainActivity";
    /**
     * Set to this in onCreate, so the anonymous listeners and the resource lookups can reach the
     * activity.
     */
    private MainActivity context;
	/**
	 * Lowercase name of the planet or moon whose menu is shown; it feeds the toolbar title, the
	 * drawable names in processBearings and the key built by the bearings launch button.
	 */
	public String entity = "";
    private EditText search;
    /**
     * Key of the entry now shown: a plain planet name, a name with a "_landing", "_features" or
     * "_bearings" suffix, or any other key that process hands to the viewer. Empty means the root
     * list.
     */
    private String selectedEntity = "";
    /**
     * Back stack of earlier keys; processClick pushes and the home item pops, so its order follows
     * the taps.
     */
    private ArrayList<String> oldEntity = new ArrayList<String>();
    /**
     * Built in onResume and set to null by launch and onStop; DisplayList and process read its
     * planets array, so they need it present.
     */
    public ZeusData data;
    /**
     * Features of the body whose features menu is open; processFeatures does nothing while this is
     * null, and launch clears it.
     */
    private JSONArray featureArray;
    /**
     * The toolbar's own title view, reached by reflection in onCreate, so setText here changes the
     * title the user sees.
     */
    private TextView tv;
    /**
     * Replaced by a new ZeusListView each time a menu is built; processClick reads the tapped row
     * from whichever list is current.
     */
    private ZeusListView listView;
    private PowerManager.WakeLock wakeLock;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Receives the asynchronous answer of the license check started in onCreate.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;

    /**
     * Builds the root list of planet names that contain filter, case-insensitively, with an empty
     * filter matching all. Matches are gathered in a planets-sized array and copied into one of
     * exact length; for names mars, earth and jupiter and filter "AR", both sides are lowercased,
     * so mars and earth match and items ends at 2.
     */
    private void DisplayList(String filter)
    {
        try
        {
            tv.setText("Mars VR");
            search.setText("");
            search.setVisibility(View.INVISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            String[] list;
            listView = new ZeusListView(this.context);
            LinearLayout ll = (LinearLayout) findViewById(R.id.list_container);
            ll.removeAllViews();
            ll.addView(listView);

            JSONArray planets;
            planets = data.planets;
            list = new String[planets.length()];
            int items = 0;
            for (int i=0; i<planets.length(); i++)
            {
                boolean match = filter.equals("") || planets.getJSONObject(i).getString("name").toLowerCase().contains(filter.toLowerCase());
                if(match)
                {
                    list[items] = planets.getJSONObject(i).getString("name");
                    items++;
                }
            }
            String[] stringArray = new String[items];
            for(int i=0; i<items; i++)
            {
                stringArray[i] = list[i];
            }
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Row height is the screen height divided by 10.4, cast down; a 1920-pixel-high screen
            // gives 1920 / 10.4 = 184.6, so 184-pixel rows.
            ZeusImageAdapter adapter = new ZeusImageAdapter(this.context, (int)(displaymetrics.heightPixels/10.4f), stringArray);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
                {
                    processClick(pos);
                }
            });
            // The first planet is opened at once through the same path as a tap, pushing the
            // current key onto oldEntity so the up arrow can come back here.
            processClick(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    private void launch(String entity)
    {
        // data is released before the viewer starts; onResume builds it again on return, from the
        // root list, so neither the features nor this entry are kept to be opened again.
        if(data != null)
        {
            data.destroy();
            data = null;
        }
        listView = null;
        featureArray = null;
        selectedEntity = "";
        Intent nextActivity = new Intent(getBaseContext(), ZeusActivity.class);
        // Keys arriving here include landing-site keys "<body>_landing_<site>", feature keys
        // "<body>_feature_<name>", a plain body name when its feature list is empty, and the
        // bearing keys built by the bearings launch button.
        nextActivity.putExtra("ENTITY", entity);
        startActivity(nextActivity);
    }

    /**
     * Routes selectedEntity: an empty key rebuilds the root list; any other is compared with each
     * planet's name and its "_landing", "_features" and "_bearings" forms, and then with the same
     * suffixes on that planet's moons. Row text is lowercased in processClick, so a key can only
     * match names stored in lowercase in the data. A key that matches nothing goes to launch.
     */
    private void process()
    {
        try
        {
            // Hides the current list while the next view is chosen and built.
            listView.setVisibility(View.INVISIBLE);
            boolean notfound = true;
            JSONArray planets;
            if(selectedEntity == null || selectedEntity.equals(""))
            {
                DisplayList("");
                tv.setText("Mars VR");
                notfound = false;
            }
            else
            {
                planets = data.planets;
                for(int i=0; i<planets.length(); i++)
                {
                    // A plain planet name opens its moon menu; the title is reset to the app name
                    // here, but processMoons then replaces it with the planet's name.
                    if (selectedEntity.equals(planets.getJSONObject(i).getString("name")))
                    {
                        tv.setText("Mars VR");
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        entity = planets.getJSONObject(i).getString("name");
                        processMoons(planets.getJSONObject(i));
                        notfound = false;
                        break;
                    }
                    else if (selectedEntity.equals(planets.getJSONObject(i).getString("name") + "_landing"))
                    {
                        entity = planets.getJSONObject(i).getString("name");
                        processLandingSites(planets.getJSONObject(i));
                        notfound = false;
                        break;
                    }
                    else if (selectedEntity.equals(planets.getJSONObject(i).getString("name") + "_features"))
                    {
                        // Stored before processFeatures runs, because it and the search box
                        // watcher read the list from this field.
                        featureArray = planets.getJSONObject(i).getJSONArray("features");
                        entity = planets.getJSONObject(i).getString("name");
                        processFeatures("");
                        notfound = false;
                        break;
                    }
                    else if (selectedEntity.equals(planets.getJSONObject(i).getString("name") + "_bearings"))
                    {
                        entity = planets.getJSONObject(i).getString("name");
                        processBearings();
                        notfound = false;
                        break;
                    }
                    else
                    {
                        // Moons are only compared in their suffixed forms. The break in this inner
                        // loop ends the moon scan alone, and the outer loop then goes on through
                        // the remaining planets with notfound already false.
                        JSONArray moons = planets.getJSONObject(i).getJSONArray("moons");
                        for(int j=0; j<moons.length(); j++)
                        {
                            if (selectedEntity.equals(moons.getJSONObject(j).getString("name") + "_landing"))
                            {
                                entity = moons.getJSONObject(j).getString("name");
                                processLandingSites(moons.getJSONObject(j));
                                notfound = false;
                                break;
                            }
                            else if (selectedEntity.equals(moons.getJSONObject(j).getString("name") + "_features"))
                            {
                                featureArray = moons.getJSONObject(j).getJSONArray("features");
                                entity = moons.getJSONObject(j).getString("name");
                                processFeatures("");
                                notfound = false;
                                break;
                            }
                            else if (selectedEntity.equals(moons.getJSONObject(j).getString("name") + "_bearings"))
                            {
                                entity = moons.getJSONObject(j).getString("name");
                                processBearings();
                                notfound = false;
                                break;
                            }
                        }
                    }
                }
            }
            // Entries that are not a menu of their own are opened in the viewer
            if(notfound)
            {
                listView.setVisibility(View.INVISIBLE);
                launch(selectedEntity);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with the bearing_activity layout: a map of the body, latitude and
     * longitude fields, and a launch button showing the body's image. Both fields get range
     * watchers, and the button turns their raw text into a bearing key for the viewer.
     */
    private void processBearings()
    {
        try
        {
            search.setText("");
            search.setVisibility(View.INVISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Capitalizes the first letter for the title, so "titan" becomes "Titan".
            tv.setText(entity.substring(0, 1).toUpperCase() + entity.substring(1, entity.length()));
            LinearLayout ll = (LinearLayout) findViewById(R.id.list_container);
            ll.removeAllViews();
            LayoutInflater factory = getLayoutInflater();
            factory.inflate(R.layout.bearing_activity, ll);
            ImageView ib = (ImageView)findViewById(R.id.map);
            String drawable;
            // These bodies use a drawable named "surface_<name>" and all others "texture_<name>";
            // the name is resolved at run time through getIdentifier.
            if(entity.equals("venus") || entity.equals("titan") || entity.equals("triton") || entity.equals("miranda") || entity.equals("titania") || entity.equals("oberon") || entity.equals("ariel") || entity.equals("umbriel"))
                drawable = "surface_" + entity;
            else
                drawable = "texture_" + entity;

            Resources r = context.getResources();
            int id = r.getIdentifier(drawable, "drawable", context.getPackageName());
            Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), id);
            // Maps wider than 1024 pixels are given to ZeusBitmapHandler with a 1024 by 512
            // target, and its bitmap field is read afterwards; narrower maps are shown as decoded.
            // FIT_XY then stretches the image to fill the view.
            if(originalBitmap.getWidth() > 1024)
            {
                ZeusBitmapHandler bih = new ZeusBitmapHandler(originalBitmap, true);
                bih.getResizedBitmap(1024, 512);
                originalBitmap = bih.bitmap;
            }
            ib.setImageBitmap(originalBitmap);
            ib.setScaleType(ImageView.ScaleType.FIT_XY);

            TextView latText;
            latText = (TextView) findViewById(R.id.text_view_boat1);
            // Same font as the toolbar title set in onCreate.
            Typeface face1 = Typeface.createFromAsset(context.getAssets(), "fonts/nasalization-rg.ttf");
            latText.setTypeface(Typeface.create(face1, Typeface.NORMAL));

            TextView lonText;
            lonText = (TextView) findViewById(R.id.text_view_boat2);
            lonText.setTypeface(Typeface.create(face1, Typeface.NORMAL));

            ImageButton launch = (ImageButton) findViewById(R.id.launch);
            r = context.getResources();
            // The button image is the drawable named after the body itself, passed through
            // getCroppedBitmap.
            id = r.getIdentifier(entity, "drawable", context.getPackageName());
            Bitmap ogbmp = BitmapFactory.decodeResource(context.getResources(), id);
            ZeusBitmapHandler bih = new ZeusBitmapHandler(ogbmp, true);
            bih.getCroppedBitmap();
            Bitmap bmp = bih.bitmap;
            launch.setImageBitmap(bmp);

            final EditText lon = (EditText) findViewById(R.id.longitude);
            Drawable dr = getResources().getDrawable(R.drawable.ic_error);
            dr.setBounds(new Rect(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight()));

            // Use a custom error icon
            lon.setError(null, dr);

            lon.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    // A lone "-", a lone "." or an empty field is skipped because parseDouble
                    // throws on them while a number is still being typed.
                    if((!s.toString().equals("-")) && (!s.toString().equals("")))
                    {
                        try
                        {
                            float value = (float) Double.parseDouble(s.toString());
                            // The range is inclusive: 180 passes and 180.5 gets the error. Text
                            // that does not parse, such as a lone ".", is dropped by the empty
                            // catch.
                            if(value < -180 || value > 180)
                                ((EditText)findViewById(R.id.longitude)).setError("Value must be between -180 and 180");
                        }
                        catch (NumberFormatException e) {}
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

            final EditText lat = (EditText) findViewById(R.id.latitude);
            Drawable dr1 = getResources().getDrawable(R.drawable.ic_error);
            dr1.setBounds(new Rect(0, 0, dr1.getIntrinsicWidth(), dr1.getIntrinsicHeight()));

            // Use a custom error icon
            lat.setError(null, dr1);

            lat.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    // Same checks as the longitude watcher, with limits of -90 and 90.
                    if((!s.toString().equals("-")) && (!s.toString().equals("")))
                    {
                        try
                        {
                            float value = (float) Double.parseDouble(s.toString());
                            if(value < -90 || value > 90)
                                ((EditText)findViewById(R.id.latitude)).setError("Value must be between -90 and 90");
                        }
                        catch (NumberFormatException e) {}
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

            launch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    Double latValue, lonValue;
                    String lonStr = ((EditText)findViewById(R.id.longitude)).getText().toString();
                    String latStr = ((EditText)findViewById(R.id.latitude)).getText().toString();
                    // The button does nothing unless both fields hold numbers within range. The
                    // limits are inclusive, as in the watchers.
                    if(!lonStr.equals("") && !latStr.equals(""))
                    {
                        try
                        {
                            lonValue = Double.parseDouble(lonStr);
                            if(!(lonValue < -180) && !(lonValue > 180))
                            {
                                latValue = Double.parseDouble(latStr);
                                if(!(latValue < -90) && !(latValue > 90))
                                {
                                    // The key keeps the text as typed, not the parsed number:
                                    // latitude "4.5" and longitude "137.4" on mars give
                                    // "mars_bearings_4.5_137.4".
                                    String bearing = entity + "_bearings_" + latStr + "_" + lonStr;
                                    launch(bearing);
                                }
                            }
                        }
                        catch (NumberFormatException e) {}
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the current key before replacing it, so the up arrow can restore it, then lowercases
     * the tapped row's text to form the new key; process decides what to show for it.
     */
    private void processClick(int pos)
    {
        try
        {
            oldEntity.add(selectedEntity);
            selectedEntity = listView.getItemAtPosition(pos).toString().toLowerCase();
            process();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists featureArray as rows "<entity>_feature_<name>", filtered by a case-insensitive
     * substring of the feature name, and shows the search box. A body with no features is launched
     * by its plain name instead. For entity mars, a feature named "Olympus Mons" and filter
     * "mons", the row is "mars_feature_Olympus Mons", which becomes the key "mars_feature_olympus
     * mons" when tapped.
     */
    private void processFeatures(String filter)
    {
        try
        {
            if(featureArray != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                tv.setText(entity.substring(0, 1).toUpperCase() + entity.substring(1, entity.length()));
                if(featureArray.length() > 0)
                {
                    search.setVisibility(View.VISIBLE);
                    listView = new ZeusListView(this.context);
                    LinearLayout ll = (LinearLayout) findViewById(R.id.list_container);
                    ll.removeAllViews();
                    ll.addView(listView);

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    String[] list = new String[featureArray.length()];

                    int items = 0;
                    for (int i=0; i<featureArray.length(); i++)
                    {
                        boolean match = filter.equals("") || featureArray.getJSONObject(i).getString("name").toLowerCase().contains(filter.toLowerCase());
                        if(match)
                        {
                            String feature = entity + "_feature_" + featureArray.getJSONObject(i).getString("name");
                            list[items] = feature;
                            items++;
                        }
                    }
                    String[] list2 = new String[items];
                    for(int i=0; i<items; i++)
                    {
                        list2[i] = list[i];
                    }
                    ZeusImageAdapter adapter = new ZeusImageAdapter(this.context, (int)(displaymetrics.heightPixels/10.4f), list2);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
                        {
                            processClick(pos);
                        }
                    });
                }
                else
                {
                    launch(entity);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the landing menu of a planet or moon: one row per site as "<name>_landing_<site>",
     * followed by "<name>_features" and "<name>_bearings". With three sites the array has five
     * slots, with features at index 3 and bearings at 4. A body with no landing sites opens its
     * features menu directly.
     */
    private void processLandingSites(JSONObject planet)
    {
        try
        {
            search.setText("");
            search.setVisibility(View.INVISIBLE);
            tv.setText("Mars VR");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            JSONArray landingsites = planet.getJSONArray("landingsites");
            if(landingsites.length() > 0)
            {
                listView = new ZeusListView(this.context);
                LinearLayout ll = (LinearLayout) findViewById(R.id.list_container);
                ll.removeAllViews();
                ll.addView(listView);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                String[] list = new String[landingsites.length()+2];

                for (int i=0; i<landingsites.length(); i++)
                {
                    list[i] = planet.getString("name") + "_landing_" + landingsites.getJSONObject(i).getString("name");
                }
                list[landingsites.length()] = planet.getString("name") + "_features";
                list[landingsites.length()+1] = planet.getString("name") + "_bearings";
                ZeusImageAdapter adapter = new ZeusImageAdapter(this.context, (int)(displaymetrics.heightPixels/10.4f), list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
                    {
                        processClick(pos);
                    }
                });
            }
            else
            {
                featureArray = planet.getJSONArray("features");
                entity = planet.getString("name");
                processFeatures("");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a planet's menu: the planet's own "<name>_landing" in row 0, then "<moon>_landing"
     * for each moon, so each row leads through process to processLandingSites. Mars with moons
     * phobos and deimos gives mars_landing, phobos_landing, deimos_landing. A planet without moons
     * goes straight to its own landing menu.
     */
    private void processMoons(JSONObject planet)
    {
        try
        {
            search.setText("");
            search.setVisibility(View.INVISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            tv.setText(entity.substring(0, 1).toUpperCase() + entity.substring(1, entity.length()));
            JSONArray moons = planet.getJSONArray("moons");
            if(moons.length() > 0)
            {
                listView = new ZeusListView(this.context);
                LinearLayout ll = (LinearLayout) findViewById(R.id.list_container);
                ll.removeAllViews();
                ll.addView(listView);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                String[] list = new String[moons.length()+1];

                for (int i=0; i<moons.length(); i++)
                {
                    list[i+1] = moons.getJSONObject(i).getString("name") + "_landing";
                }
                list[0] = planet.getString("name") + "_landing";
                ZeusImageAdapter adapter = new ZeusImageAdapter(this.context, (int)(displaymetrics.heightPixels/10.4f), list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
                    {
                        processClick(pos);
                    }
                });
            }
            else
            {
                processLandingSites(planet);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the toolbar font and the search box, records free memory, creates ZeusConfig and
     * starts the license check; the menu itself is first drawn in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            context = this;

            setContentView(R.layout.zeus_activity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_transaction);
            setSupportActionBar(toolbar);
            // Reach the toolbar's private title view to change its font
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            tv = (TextView) f.get(toolbar);
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/nasalization-rg.ttf");
            tv.setTypeface(Typeface.create(face, Typeface.NORMAL));

            LinearLayout linearLayout = (LinearLayout) toolbar.findViewById(R.id.toolbar_item_container);
            search = (EditText) linearLayout.findViewById(R.id.searchbox);
            search.setText("");
            search.setVisibility(View.INVISIBLE);
            // Each change to the search text reruns processFeatures with the new filter; the
            // setText calls elsewhere fire it too, and it has no effect while featureArray is
            // null.
            search.addTextChangedListener(new TextWatcher()
                {
                    public void afterTextChanged(Editable s)
                    {
                        try
                        {
                            processFeatures(s.toString());
                        }
                        catch(Exception e) { e.printStackTrace(); }
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                    public void onTextChanged(CharSequence s, int start, int before, int count){}
                });

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // availMem is in bytes, and dividing by 1048576 gives whole mebibytes: 3221225472
            // bytes becomes 3072.
            ZeusProperties.getInstance().availableMemory = mi.availMem / 1048576L;
            new ZeusConfig(context);
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            // Try to use more data here. ANDROID_ID is a single point of attack.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Construct the LicenseChecker with a policy.
            mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), // Your public licensing key.
                    BASE64_PUBLIC_KEY);
            // The answer comes back later through MyLicenseCheckerCallback.
            mChecker.checkAccess(mLicenseCheckerCallback);

            isFinishing();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The home item pops the last key pushed by processClick and routes it through process again;
     * popping back to an empty key rebuilds the root list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                selectedEntity = oldEntity.get(oldEntity.size()-1);
                oldEntity.remove(oldEntity.size()-1);
                process();
                return true;
            case R.id.settings:
                startActivity(new Intent(getBaseContext(), SettingsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // ZeusData is built again on each resume, because onStop and launch discard it, and the
        // menu restarts at the root list.
        super.onResume();
        try
        {
            data = new ZeusData(context);

            search.setText("");
            search.setVisibility(View.INVISIBLE);
            DisplayList("");
            tv.setText("Mars VR");
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current body name under "entity" beside the framework's own state.
        savedInstanceState.putString("entity", entity);
    }

    @Override
    public void onStop()
    {
        // Releases the data while the activity is hidden; onResume builds it again.
        if(data != null)
        {
            data.destroy();
            data = null;
        }
        super.onStop();
    }

    /**
     * Callback given to LicenseChecker.checkAccess; the checker calls one of its methods when the
     * check ends.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        @Override
        public void allow(int reason)
        {
            if (isFinishing())
            {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            try
            {
                new ZeusData(context);
                // Redraws the root list from the data field that onResume set.
                DisplayList("");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch(JSONException je)
            {
                je.printStackTrace();
            }
        }

        @Override
        public void dontAllow(int reason)
        {
            // A refusal leaves the menu as it stands.
            if (isFinishing())
            {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        @Override
        public void applicationError(int errorCode)
        {
        }
    }
}
