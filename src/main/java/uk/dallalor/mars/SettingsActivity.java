/*
 * Shows the preference screen built from the settings resource; values changed there are saved to
 * the default shared preferences, which a ZeusConfig created afterwards reads.
 */
package uk.dallalor.mars;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen for the keys that ZeusConfig reads. ZeusConfig writes its computed
 * defaults back, so the screen shows the values the viewer uses.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
