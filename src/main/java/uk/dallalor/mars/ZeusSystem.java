/*
 * Builds the scene model for one destination: a planet, its moons, and the sky and lights around
 * them, read from the JSON planet and sun lists held by ZeusData. The constructor matches the
 * destination string against several naming patterns to pick the parent planet and a position on
 * it. It then calls addSatellites to lay the moons out on a circle, chooses the body the view is
 * centred on (the planet or one moon), and releases the data. Finally it builds the sky and suns
 * and calls initialise to chain astrolabes under the root astrolabe. addToScene and
 * positionSatellites are not called here and are left for callers. Every method catches and prints
 * its own exceptions, so a failure leaves fields partly filled instead of propagating.
 */
package uk.dallalor.mars;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.scene.RajawaliScene;

public class ZeusSystem {
    /**
     * JSON source for the planet and sun lists; the constructor sets it to null before it returns
     * normally.
     */
    public ZeusData data;
	/**
	 * Starts empty, so the loops over it in initialise and relativeTo do nothing if the moon list
	 * was never built.
	 */
	public ZeusSatellite[] satellites = new ZeusSatellite[0];
    /**
     * Body of the parent planet. Each match in the constructor builds a fresh body, so a later
     * match overrides an earlier one.
     */
    public ZeusBody planet;
    /**
     * Body the view is centred on: the planet itself, or one moon entity chosen by relativeTo. Its
     * bodies array lists the bodies shown around it.
     */
    public ZeusBody entity;
    public ZeusAstrolabe astrolabe;
    public ZeusSky sky;
    private ZeusConfig config;
    /**
     * Holds only the words after the first two tokens of the destination; the constructor's
     * matching uses the raw parameter, not this field.
     */
    public String destination = "";
    /**
     * Two lights per entry in the sun list, each also registered with the sky and its astrolabe.
     */
    public ArrayList<DirectionalLight> suns = new ArrayList<>();

    /**
     * Recognised destination forms, all matched against the raw parameter: a bare planet or moon
     * name, and name_landing_site, name_bearings_lat_lng and name_feature_feature for either a
     * planet or a moon. Exceptions are printed and swallowed despite the throws clause, so a bad
     * destination leaves a partly built object rather than reaching the caller.
     */
    public ZeusSystem(Context context, ZeusConfig cfg, String destination) throws IOException, JSONException {
        try {
            config = cfg;

            data = new ZeusData(context);
            astrolabe = new ZeusAstrolabe();
            JSONArray ja = data.planets;
            JSONArray jas = data.suns;

            // Example: "mars_landing_gale_crater" becomes "mars landing gale crater", and the loop
            // below keeps tokens from index 2, giving "gale crater". A bare "mars" gives an empty
            // string.
            this.destination = destination.replace("_"," ");
            String[] bits = this.destination.split(" ");
            this.destination = "";
            for(int bi=0;bi<bits.length;bi++) {
                if(bi>1) this.destination += bits[bi]+" ";
            }
            this.destination = this.destination.trim();

            // Set to 1 when a planet landing site, bearing or feature matched, so the planet
            // becomes the view centre later even though its name differs from the destination.
            int found = 0;
            for (int i=0;i<ja.length();i++) {
                // An exact, case-sensitive match on a planet name fills in the planet's shape,
                // atmosphere and feature list. A missing polarRadius falls back to the equatorial
                // radius, giving a sphere.
                if(ja.getJSONObject(i).getString("name").equals(destination)) {
                    planet = new ZeusBody(context, destination, config);
                    planet.description = ja.getJSONObject(i).getString("description");
                    planet.equatorialRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                    if(ja.getJSONObject(i).has("polarRadius")) {
                        planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                    } else {
                        planet.polarRadius = planet.equatorialRadius;
                    }
                    if(ja.getJSONObject(i).has("outerAtmosphere")) {
                        planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                    }
                    if(ja.getJSONObject(i).has("innerAtmosphere")) {
                        planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                    }
                    planet.features = ja.getJSONObject(i).getJSONArray("features");
                }
                // A bare moon name only selects its parent planet here, with no radii set; the
                // moon becomes the view centre later through relativeTo.
                JSONArray moons = ja.getJSONObject(i).getJSONArray("moons");
                for(int mi=0;mi<moons.length();mi++) {
                    if(moons.getJSONObject(mi).getString("name").equals(destination)) {
                        planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                        break;
                    }
                }
            }

            // The lowercased destination is compared with the planet name as stored plus the
            // lowercased site name. The break leaves only the site loop, so later planets are
            // still scanned.
            for(int i=0;i<ja.length();i++) {
                JSONArray feats = ja.getJSONObject(i).getJSONArray("landingsites");
                for(int fi=0;fi<feats.length();fi++) {
                    if(destination.toLowerCase().equals(ja.getJSONObject(i).getString("name")+"_landing_"+feats.getJSONObject(fi).getString("name").toLowerCase())) {
                        planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                        planet.originallongitude = (float)Double.parseDouble(feats.getJSONObject(fi).getString("longitude"));
                        planet.originallatitude = (float)Double.parseDouble(feats.getJSONObject(fi).getString("latitude"));
                        planet.description = ja.getJSONObject(i).getString("description")+" "+feats.getJSONObject(fi).getString("description");
                        planet.equatorialRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                        if(ja.getJSONObject(i).has("polarRadius")) {
                            planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                        } else {
                            planet.polarRadius = planet.equatorialRadius;
                        }
                        if(ja.getJSONObject(i).has("outerAtmosphere")) {
                            planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                        }
                        if(ja.getJSONObject(i).has("innerAtmosphere")) {
                            planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                        }
                        planet.features = ja.getJSONObject(i).getJSONArray("features");
                        found = 1;
                        break;
                    }
                }
            }

            // Bearings and features on a planet. Unlike the landing pass, a bearings match breaks
            // out of the planet loop itself.
            for(int i=0;i<ja.length();i++) {
                JSONArray feats = ja.getJSONObject(i).getJSONArray("features");
                if(destination.toLowerCase().startsWith(ja.getJSONObject(i).getString("name")+"_bearings_")) {
                    planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                    // Example: for "mars_bearings_-4.5_137.4" the remainder is "-4.5_137.4", split
                    // at its first underscore into latitude -4.5 and longitude 137.4. The
                    // substring works on the original-case string, whose prefix has the same
                    // length as the lowercased one.
                    String ltlng = destination.substring((ja.getJSONObject(i).getString("name") + "_bearings_").length(), destination.length());
                    final String latitude = ltlng.substring(0, ltlng.indexOf("_"));
                    final String longitude = ltlng.substring(ltlng.indexOf("_") + 1, ltlng.length());
                    planet.originallongitude = (float)Double.parseDouble(longitude);
                    // Folds longitude into -180..180 by one turn, so -190 becomes 170 and 200
                    // becomes -160. A value more than one extra turn out is folded only once.
                    if(planet.originallongitude<-180) planet.originallongitude = 180+(180+planet.originallongitude);
                    if(planet.originallongitude>180) planet.originallongitude = -180+(planet.originallongitude-180);
                    planet.originallatitude = (float)Double.parseDouble(latitude);
                    planet.description = ja.getJSONObject(i).getString("description");
                    planet.equatorialRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                    if(ja.getJSONObject(i).has("polarRadius")) {
                        planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                    } else {
                        planet.polarRadius = planet.equatorialRadius;
                    }
                    if(ja.getJSONObject(i).has("outerAtmosphere")) {
                        planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                    }
                    if(ja.getJSONObject(i).has("innerAtmosphere")) {
                        planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                    }
                    planet.features = ja.getJSONObject(i).getJSONArray("features");
                    found = 1;
                    break;
                }
                for (int fi = 0; fi < feats.length(); fi++) {
                    if (destination.toLowerCase().equals(ja.getJSONObject(i).getString("name") + "_feature_" + feats.getJSONObject(fi).getString("name").toLowerCase())) {
                        planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                        planet.originallongitude = (float)Double.parseDouble(feats.getJSONObject(fi).getString("longitude"));
                        // Features stored in a west-positive 0 to 360 system are negated before
                        // folding. For example, 350 becomes -350 and then folds to 10.
                        if(feats.getJSONObject(fi).getString("system").equals("PG +W 0=360") || feats.getJSONObject(fi).getString("system").equals("PC +W 0=360")) {
                            planet.originallongitude = -planet.originallongitude;
                        }
                        if(planet.originallongitude<-180) planet.originallongitude = 180+(planet.originallongitude+180);
                        if(planet.originallongitude>180) planet.originallongitude = -180+(planet.originallongitude-180);
                        planet.originallatitude = (float)Double.parseDouble(feats.getJSONObject(fi).getString("latitude"));
                        planet.description = ja.getJSONObject(i).getString("description");
                        planet.equatorialRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                        if(ja.getJSONObject(i).has("polarRadius")) {
                            planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                        } else {
                            planet.polarRadius = planet.equatorialRadius;
                        }
                        if(ja.getJSONObject(i).has("outerAtmosphere")) {
                            planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                        }
                        if(ja.getJSONObject(i).has("innerAtmosphere")) {
                            planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                        }
                        planet.features = ja.getJSONObject(i).getJSONArray("features");
                        found = 1;
                        break;
                    }
                }
            }
            // Position and text for a moon destination are kept in locals because planet holds the
            // parent body. They are copied to the moon entity after relativeTo.
            float longitude = 0;
            float latitude = 0;
            String description = "";
            // Moon patterns are tried only if no earlier pass set planet, so a bare moon name,
            // already handled by the first loop, skips this block.
            if(planet==null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONArray satellites = ja.getJSONObject(i).getJSONArray("moons");
                    for (int si = 0; si < satellites.length(); si++) {
                        JSONArray feats = satellites.getJSONObject(si).getJSONArray("landingsites");
                        for (int fi = 0; fi < feats.length(); fi++) {
                            if (destination.toLowerCase().equals(satellites.getJSONObject(si).getString("name")+"_landing_"+feats.getJSONObject(fi).getString("name").toLowerCase())) {
                                planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                                // Reassigning the parameter to the moon's name makes the later
                                // planet-name test fail, which steers control to relativeTo with
                                // that name.
                                destination = satellites.getJSONObject(si).getString("name");
                                longitude = (float) Double.parseDouble(feats.getJSONObject(fi).getString("longitude"));
                                latitude = (float) Double.parseDouble(feats.getJSONObject(fi).getString("latitude"));
                                description = satellites.getJSONObject(si).getString("description")+" "+feats.getJSONObject(fi).getString("description");
                                planet.equatorialRadius = (float) Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                                if(ja.getJSONObject(i).has("polarRadius")) {
                                    planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                                } else {
                                    planet.polarRadius = planet.equatorialRadius;
                                }
                                if(ja.getJSONObject(i).has("outerAtmosphere")) {
                                    planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                                }
                                if(ja.getJSONObject(i).has("innerAtmosphere")) {
                                    planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                                }
                                break;
                            }
                        }
                        JSONArray feats2 = satellites.getJSONObject(si).getJSONArray("features");
                        // As in the planet bearings pass, longitude is folded into -180..180. The
                        // break here leaves only the moon loop of the current planet.
                        if(destination.toLowerCase().startsWith(satellites.getJSONObject(si).getString("name")+"_bearings_")) {
                            planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                            String ltlng = destination.substring((satellites.getJSONObject(si).getString("name") + "_bearings_").length(), destination.length());
                            final String lat = ltlng.substring(0, ltlng.indexOf("_"));
                            final String lng = ltlng.substring(ltlng.indexOf("_") + 1, ltlng.length());
                            destination = satellites.getJSONObject(si).getString("name");
                            longitude = (float)Double.parseDouble(lng);
                            if(longitude<-180) longitude = 180+(180+longitude);
                            if(longitude>180) longitude = -180+(longitude-180);
                            latitude = (float)Double.parseDouble(lat);
                            description = satellites.getJSONObject(si).getString("description");
                            planet.equatorialRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                            if(ja.getJSONObject(i).has("polarRadius")) {
                                planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                            } else {
                                planet.polarRadius = planet.equatorialRadius;
                            }
                            if(ja.getJSONObject(i).has("outerAtmosphere")) {
                                planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                            }
                            if(ja.getJSONObject(i).has("innerAtmosphere")) {
                                planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                            }
                            planet.features = feats2;
                            break;
                        }
                        // Moon features use the same west-positive negation and longitude folding
                        // as planet features, and store the moon's own feature list in
                        // planet.features.
                        for (int fi = 0; fi < feats2.length(); fi++) {
                            if (destination.toLowerCase().equals(satellites.getJSONObject(si).getString("name") + "_feature_" + feats2.getJSONObject(fi).getString("name").toLowerCase())) {
                                planet = new ZeusBody(context, ja.getJSONObject(i).getString("name"), config);
                                destination = satellites.getJSONObject(si).getString("name");
                                longitude = (float) Double.parseDouble(feats2.getJSONObject(fi).getString("longitude"));
                                if(feats2.getJSONObject(fi).getString("system").equals("PG +W 0=360") || feats2.getJSONObject(fi).getString("system").equals("PC +W 0=360")) {
                                    longitude = -longitude;
                                }
                                if(longitude<-180) longitude = 180+(180+longitude);
                                if(longitude>180) longitude = -180+(longitude-180);
                                latitude = (float) Double.parseDouble(feats2.getJSONObject(fi).getString("latitude"));
                                description = satellites.getJSONObject(si).getString("description");
                                planet.equatorialRadius = (float) Double.parseDouble(ja.getJSONObject(i).getString("equatorialRadius"));
                                if(ja.getJSONObject(i).has("polarRadius")) {
                                    planet.polarRadius = (float)Double.parseDouble(ja.getJSONObject(i).getString("polarRadius"));
                                } else {
                                    planet.polarRadius = planet.equatorialRadius;
                                }
                                if(ja.getJSONObject(i).has("outerAtmosphere")) {
                                    planet.outerAtmosphere = (float) Double.parseDouble(ja.getJSONObject(i).getString("outerAtmosphere"));
                                }
                                if(ja.getJSONObject(i).has("innerAtmosphere")) {
                                    planet.innerAtmosphere = (float)Double.parseDouble(ja.getJSONObject(i).getString("innerAtmosphere"));
                                }
                                planet.features = feats2;
                                break;
                            }
                        }
                    }
                }
            }
            // Orbit size comes from the planet entry whose name equals planet.name. If none
            // matches it stays 0, and the float division for the sky scale below then gives
            // infinity.
            float orbitSize = 0;
            for(int p=0;p<ja.length();p++) {
                if(ja.getJSONObject(p).getString("name").equals(planet.name)) {
                    orbitSize = (float)Double.parseDouble(ja.getJSONObject(p).getString("orbitSize"));
                }
            }
            planet.orbitSize = orbitSize;

            // Must come after the orbit lookup and before the centre choice, because satellites
            // and their bodies arrays are read just below.
            addSatellites(context);

            // Planet view: the centre is the planet, and its bodies are the moon entities, each
            // placed relative to the planet's absolute position.
            if(planet.name.equals(destination) || found==1) {
                entity = planet;
                entity.bodies = new ZeusBody[satellites.length];
                for(int m=0;m<satellites.length;m++) {
                    entity.bodies[m] = satellites[m].entity;
                }
                for(int m=0;m<entity.bodies.length;m++) {
                    entity.bodies[m].relativePosition(entity.absoluteX, entity.absoluteY);
                }
            } else {
                // Moon view: relativeTo picks the moon entity named by destination, whose bodies
                // were filled by addSatellites with the planet in the moon's own slot. For a bare
                // moon name the locals still hold 0, 0 and an empty description.
                relativeTo(destination);
                entity.originallongitude = longitude;
                entity.originallatitude = latitude;
                entity.description = description;
                entity.planet = planet;
            }

            // The JSON data is released here, so a later call to addSatellite or addSatellites
            // fails on data.planets inside its catch block, and addSatellite then returns null.
            if(data!=null) {
                data.destroy();
                data = null;
            }

            // The scale passed to the sky shrinks as the planet's orbit size grows.
            float sz = 2.9919652E7f/planet.orbitSize;

            sky = new ZeusSky(context, config, "", true, false, sz);

            // Each sun entry gets a light at power 0 at (-4h, 0, 0) and a light at power 1 at
            // (-2h, 0, 2h/1.25), both aimed at the origin, where h is config.scaledHorizon. With h
            // = 100 these are (-400, 0, 0) and (-200, 0, 160).
            for(int i=0;i<jas.length();i++) {
                DirectionalLight l = new DirectionalLight(1,1,1);
                l.setPower(0f);
                l.setPosition(-(config.scaledHorizon*2)*2, 0, 0);
                l.setLookAt(0, 0, 0);
                suns.add(l);
                sky.lights.add(l);
                sky.astrolabe.addLight(l);
                l = new DirectionalLight(1,1,1);
                l.setPower(1f);
                l.setPosition(-(config.scaledHorizon*2), 0, ((config.scaledHorizon*2)/1.25f));
                l.setLookAt(0, 0, 0);
                suns.add(l);
                sky.lights.add(l);
                sky.astrolabe.addLight(l);
            }
            // The sky's astrolabe joins the root before initialise adds the centre body's
            // astrolabe.
            astrolabe.addAstrolabe(sky.astrolabe);

            initialise(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one moon of the current planet from the moons list of the planet entry matching
     * planet.name, copying orbit, radius, eccentricity, velocity, rotation and atmosphere values
     * onto its entity. Needs planet and data set. If no entry matches the name, the satellite
     * keeps whatever its constructor gave it; any exception makes the method return null.
     */
    public ZeusSatellite addSatellite(String _satelliteName, Context context) {
        ZeusSatellite satellite = null;
        try {
            satellite = new ZeusSatellite(context, _satelliteName, config);
            JSONArray ja = data.planets;
            for(int p=0;p<ja.length();p++) {
                if(ja.getJSONObject(p).getString("name").equals(planet.name)) {
                    JSONArray moons = ja.getJSONObject(p).getJSONArray("moons");
                    for(int m=0;m<moons.length();m++) {
                        if(moons.getJSONObject(m).getString("name").equals(_satelliteName)) {
                            satellite.entity.orbitSize = (float)Double.parseDouble(moons.getJSONObject(m).getString("orbitSize"));
                            satellite.entity.equatorialRadius = (float)Double.parseDouble(moons.getJSONObject(m).getString("equatorialRadius"));
                            satellite.entity.orbitEccentricity = (float)Double.parseDouble(moons.getJSONObject(m).getString("orbitEccentricity"));
                            satellite.entity.orbitVelocity = (float)Double.parseDouble(moons.getJSONObject(m).getString("orbitVelocity"));
                            // An empty rotationPeriod string means 0 rather than a parse failure.
                            // Any other non-numeric value throws, and the method returns null.
                            if(moons.getJSONObject(m).getString("rotationPeriod").equals("")) {
                                satellite.entity.rotationPeriod = 0;
                            } else {
                                satellite.entity.rotationPeriod = (float)Double.parseDouble(moons.getJSONObject(m).getString("rotationPeriod"));
                            }
                            if(moons.getJSONObject(m).has("polarRadius")) {
                                satellite.entity.polarRadius = (float)Double.parseDouble(moons.getJSONObject(m).getString("polarRadius"));
                            } else {
                                satellite.entity.polarRadius = satellite.entity.equatorialRadius;
                            }
                            if(moons.getJSONObject(m).has("outerAtmosphere")) {
                                satellite.entity.outerAtmosphere = (float) Double.parseDouble(moons.getJSONObject(m).getString("outerAtmosphere"));
                            }
                            if(moons.getJSONObject(m).has("innerAtmosphere")) {
                                satellite.entity.innerAtmosphere = (float)Double.parseDouble(moons.getJSONObject(m).getString("innerAtmosphere"));
                            }
                            satellite.entity.features = moons.getJSONObject(m).getJSONArray("features");
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            satellite = null;
        }
        return satellite;
    }

    /**
     * Replaces satellites with one entry per moon of the current planet and places each on a
     * circle about the origin. Moons are spaced evenly by angle whatever their orbit sizes, and
     * each moon's own orbitSize is its radius.
     */
    public void addSatellites(Context context) {
        try {
            float a = 0;

            JSONArray ja = data.planets;
            for(int p=0;p<ja.length();p++) {
                if(ja.getJSONObject(p).getString("name").equals(planet.name)) {
                    JSONArray moons = ja.getJSONObject(p).getJSONArray("moons");
                    // construct list of satellites
                    if(moons.length()>0) a = (2*(float)Math.PI)/moons.length();
                    // The step angle a is 2π divided by the moon count; with no moons it stays 0,
                    // which avoids dividing by zero.
                    satellites = new ZeusSatellite[moons.length()];
                    for(int m=0;m<moons.length();m++) {
                        // Example with two moons: a is π, so moon 0 sits at (r0, 0) and moon 1 at
                        // (-r1, 0), where each r is that moon's orbitSize.
                        float rv = m*a;
                        // A null from addSatellite throws on the next line, and the catch abandons
                        // the remaining moons and the bodies wiring below.
                        satellites[m] = addSatellite(moons.getJSONObject(m).getString("name"), context);
                        satellites[m].entity.absoluteX = satellites[m].entity.orbitSize*(float)Math.cos(rv);
                        satellites[m].entity.absoluteY = (float)Math.sin(rv)*satellites[m].entity.orbitSize;
                        satellites[m].entity.description = moons.getJSONObject(m).getString("description");
                    }
                }
            }
            // give each satellite its counterparts, with the planet in its own slot.
            for(int m=0;m<satellites.length;m++) {
                satellites[m].entity.bodies = new ZeusBody[satellites.length];
                for(int mi=0;mi<satellites.length;mi++) {
                    // Slot order follows satellites, which initialise also relies on when it puts
                    // the planet's astrolabe in place of the centre moon.
                    if(m==mi) {
                        satellites[m].entity.bodies[mi] = planet;
                    } else {
                        satellites[m].entity.bodies[mi] = satellites[mi].entity;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the root astrolabe is added here; the constructor and initialise chained the sky and
     * body astrolabes under it.
     */
    public void addToScene(RajawaliScene scene, ZeusRenderer renderer) {
        try {
            astrolabe.addToScene(scene);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Links astrolabes: the centre body's astrolabe is marked fixed and collects one child per
     * moon, then the centre's astrolabe is added to the root. Needs entity set, so it runs after
     * the centre choice in the constructor.
     */
    public void initialise(Context context) {
        try {
            entity.astrolabe.fixed = true;
            for(int m=0;m<satellites.length;m++) {
                // When the centre is one of the moons, that slot takes the planet's astrolabe
                // instead of adding the centre's astrolabe to itself.
                if(satellites[m].entity.equals(entity)) {
                    entity.astrolabe.addAstrolabe(planet.astrolabe);
                } else {
                    entity.astrolabe.addAstrolabe(satellites[m].entity.astrolabe);
                }
            }
            astrolabe.addAstrolabe(entity.astrolabe);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Arranges the bodies around the centre. Every body is scaled down and lit by its own sun,
     * with power shared evenly. The body carrying the planet's name is turned by its angle from
     * the centre, and the other bodies are moved onto that line and stacked in z. Needs entity and
     * its bodies set by the constructor.
     */
    public void positionSatellites(Context context, RajawaliScene scene) {
        try {
            float averageRotation = 0;
			for(int i=0;i<entity.bodies.length;i++) {
                entity.bodies[i].scaledown(context);
                // A total power of 0.5 is split across the bodies, so with four bodies each sun
                // gets 0.125.
                entity.bodies[i].sun.setPower(0.5f/entity.bodies.length);
                // Each sun sits at (0, 0, -4h) on the z axis, where h is config.scaledHorizon, and
                // is aimed at its body's sphere.
                entity.bodies[i].sun.setPosition(0, 0, -(config.scaledHorizon*2)*2);
                entity.bodies[i].sun.setLookAt(entity.bodies[i].sphere.getX(),entity.bodies[i].sphere.getY(),entity.bodies[i].sphere.getZ());
                if(entity.bodies[i].name.equals(planet.name)) {
                    // Angle in radians of the planet's relative position. Because atan of y/x
                    // folds opposite directions together, (1, 1) and (-1, -1) both give π/4.
                    averageRotation = (float)Math.atan(entity.bodies[i].relativeY / entity.bodies[i].relativeX);
                    // Converts the angle to degrees, negates it and adds one, so π/4 gives 1 - 45
                    // = -44 degrees about Z.
                    entity.bodies[i].sphere.rotate(Vector3.Axis.Z, 1 + (-360 * averageRotation / (2 * Math.PI)));
					// Extra tilts for specific planet names are applied after the Z turn.
					if(entity.bodies[i].name.equals("uranus")) {
						entity.bodies[i].sphere.rotate(Vector3.Axis.X, 90);
					}
					if(entity.bodies[i].name.equals("earth")) {
						entity.bodies[i].sphere.rotate(Vector3.Axis.Y, 120);
						entity.bodies[i].sphere.rotate(Vector3.Axis.Z, 45);
						entity.bodies[i].sphere.rotate(Vector3.Axis.X, 45);
					}
					if(entity.bodies[i].name.equals("saturn") || entity.bodies[i].name.equals("neptune")) {
						entity.bodies[i].sphere.rotate(Vector3.Axis.Z, -3);
					}
					if(entity.bodies[i].name.equals("pluto")) {
						entity.bodies[i].sphere.rotate(Vector3.Axis.Z, 75);
						entity.bodies[i].sphere.rotate(Vector3.Axis.X, 15);
					}
                }
            }
            // Moves bodies only when averageRotation is nonzero. If no body carries the planet's
            // name, averageRotation stays 0 and nothing moves.
            for(int i=0;i<entity.bodies.length;i++) {
                if(!entity.bodies[i].name.equals(planet.name)&&averageRotation!=0) {
                    // Puts the body on the line through the origin at the planet's angle while
                    // keeping its x.
                    entity.bodies[i].relativeY = (float)Math.tan(averageRotation)*entity.bodies[i].relativeX;
                    // Stacks bodies in z by index: with relativeR 10 and four bodies, index i gets
                    // 5i, giving 0, 5, 10 and 15.
                    entity.bodies[i].relativeZ = (2*planet.relativeR/entity.bodies.length)*i;
                    entity.bodies[i].sphere.setPosition(entity.bodies[i].relativeX, entity.bodies[i].relativeY, entity.bodies[i].relativeZ);
                    // The sun is re-aimed because the sphere has moved since the first loop aimed
                    // it.
                    entity.bodies[i].sun.setLookAt(entity.bodies[i].sphere.getX(),entity.bodies[i].sphere.getY(),entity.bodies[i].sphere.getZ());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the moon entity whose name equals _name the centre, with the last match winning if
     * names repeat, then places its bodies relative to its absolute position. With no match,
     * entity keeps its previous value. In the constructor that value is null, so the bodies loop
     * throws and is caught here, and the constructor's next use of entity ends construction
     * through its own catch.
     */
    public void relativeTo(String _name) {
        try {
            for(int i=0;i<satellites.length;i++) {
                if(_name.equals(satellites[i].entity.name)) {
                    entity = satellites[i].entity;
                }
            }
            for(int i=0;i<entity.bodies.length;i++) {
                entity.bodies[i].relativePosition(entity.absoluteX, entity.absoluteY);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
