/*
 * Holds the action strings for refresh broadcasts; instances carry no state, so the constants are
 * read statically.
 */
package nz.co.zaldelor.welcaliper.utility;

public class RefreshTask {
	
	public RefreshTask(){}
	
	public static final String REFRESH_NO_GPS_INTENT = "noGpsIntent";
	public static final String REFRESH_GPS_INTENT = "gpsRefreshIntent";
	public static final String REFRESH_DATA_INTENT = "databaseRefreshIntent";
	
}
