/*
 * Holds the preference keys for the chosen device and the chosen operator.
 */
package nz.co.zaldelor.welcaliper.utility;

public class PreferenceNameHolder {

	public static final String selectedDevicePreferenceAddress = "selectedDevicePreferenceSpinnerString";
	public static final String selectedOperatorPreference = "selectedOperatorPreference";

}
