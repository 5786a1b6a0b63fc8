/*
 * Holds a serial status action string as an instance field, read through an object.
 */
package nz.co.zaldelor.welcaliper.utility;

public class SerialStatusTask {
	
	public final String SERIAL_STATUS_INTENT = "serialStatusIntent";
	
	public SerialStatusTask(){
		
	}

}
