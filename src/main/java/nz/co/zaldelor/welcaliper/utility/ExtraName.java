/*
 * Gathers the keys for values passed between components, mostly as intent extras, so a sender and
 * its receiver match on one constant instead of repeating the literal text.
 */
package nz.co.zaldelor.welcaliper.utility;

public class ExtraName {
	//All of these names serve as the KEY in key/value parameter passing, usually intents.

	public static final String editSessionExtra = "editSessionExtra";
	public static final String editSessionColumnsExtra = "editSessionColumnsExtra";
	public static final String editSessionDateExtra = "editSessionDateExtra";
	public static final String editUserExtra = "EditUser";
	public static final String currentUserID = "CurrentUserID";
	public static final String updateMeasurementID = "updateMeasurementID";
	public static final String updateMeasurementValue = "updateMeasurementValue";
	public static final String updateMeasurementPosition = "updateMeasurementPosition";
	public static final String gpsBroadcastLat = "gpsBroadcastLat";
	public static final String gpsBroadcastLong = "gpsBroadcastLong";
	/**
	 * Readers must use this constant rather than typing the key, because the key's text is not
	 * spelled the same as the field name.
	 */
	public static final String gpsBroadcastAccuracy = "gpsBroadcaseAccuracy";
	public static final String measurementExtra = "measurement";



}
