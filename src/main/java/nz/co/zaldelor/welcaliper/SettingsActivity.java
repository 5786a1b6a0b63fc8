/*
 * Shows the app's preference screen, built from the pref_general XML resource each time the
 * activity is created.
 */
package nz.co.zaldelor.welcaliper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of pref_general; every class reads them through the framework's
 * default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
