/*
 * Checks the preference defaults present after launch, the preference types on the settings
 * screen, and that changes made while MainActivity is paused show on the main screen after it
 * resumes.
 */
package nz.co.zaldelor.welcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nz.co.zaldelor.welcaliper.caliperservice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void settingsHaveDefaultsAndChangesReachTheMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> main = AppHost.launch();
        // The test writes no preferences itself, so these values were put in place by the launch.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main.get());
        assertEquals("mm", preferences.getString("unit_type_list_preference", null));
        assertEquals("2", preferences.getString("column_list_preference", null));
        assertEquals("0", preferences.getString("focus_column_list_preference", null));
        assertEquals("0", preferences.getString("min_value_limit", null));
        assertEquals("1000", preferences.getString("max_value_limit", null));
        // The fallback passed is true, so reading false proves that false is stored.
        assertFalse(preferences.getBoolean("GPS_measurement_checkBox", true));
        assertFalse(preferences.getBoolean("speak_measurement", true));
        assertFalse(preferences.getBoolean("speak_ID", true));

        // The menu item starts SettingsActivity, which is built from the captured intent because
        // Robolectric does not run started activities itself.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListPreference unit = (ListPreference) settings.findPreference("unit_type_list_preference");
        assertTrue(settings.findPreference("column_list_preference") instanceof ListPreference);
        assertTrue(settings.findPreference("focus_column_list_preference") instanceof ListPreference);
        assertTrue(settings.findPreference("speak_measurement") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("speak_ID") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("min_value_limit") instanceof EditTextPreference);
        assertTrue(settings.findPreference("max_value_limit") instanceof EditTextPreference);
        assertTrue(settings.findPreference("email_address_editText") instanceof EditTextPreference);

        // The changes are made between pause and resume, so the main screen must pick them up when
        // it resumes.
        main.pause();
        unit.setValue("in");
        ((CheckBoxPreference) settings.findPreference("GPS_measurement_checkBox")).setChecked(true);
        main.resume();
        AppHost.idle();
        // With inches selected, the large reading is shown with four decimals.
        assertEquals("0.0000", ((TextView) main.get().findViewById(R.id.largeMeasurementTextView)).getText().toString());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ImageViewGPS).getVisibility());
    }
}
