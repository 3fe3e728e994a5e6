/*
 * Opens settings from MainActivity's options menu, checks that the screen has every expected
 * preference key and no music key, changes two values through the preference objects, and confirms
 * that a new ZeusConfig picks them up.
 */
package uk.dallalor.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void optionsMenuOpensSettingsWhoseSavedValuesTheNextConfigReads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : new String[] {"speed", "horizon", "elevation", "display", "tiling", "hudres",
                "narration", "vibrate", "cache", "hud", "bearing", "altvel", "features"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertNull(settings.findPreference("music"));
        ListPreference speed = (ListPreference) settings.findPreference("speed");
        // 10 is the saved speed when the screen first opens.
        assertEquals("10", speed.getValue());
        // Setting values on the preference objects persists them to the default shared
        // preferences, which is where the new ZeusConfig reads them.
        speed.setValue("40");
        ((CheckBoxPreference) settings.findPreference("hud")).setChecked(true);

        ZeusConfig config = new ZeusConfig(main);
        assertTrue(config.hud);
        // A saved speed of 40 becomes 0.5 * 40 / 100 = 0.2 in config.speed.
        assertEquals(0.5f * 40 / 100, config.speed, 1e-6);
    }
}
