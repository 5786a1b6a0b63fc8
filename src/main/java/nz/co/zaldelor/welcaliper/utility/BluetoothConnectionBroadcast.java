package nz.co.zaldelor.welcaliper.utility;

//Holds the intent name used for bluetooth connection broadcasts
public class BluetoothConnectionBroadcast {
    
//Intent Name
    public final String BLUETOOTH_CONNECTION_BROADCAST_DATA_INTENT="bluetoothConnectionBroadcastIntent";

    /**
     * The intent name is an instance field, not static, so callers need an instance to read it.
     */
    public BluetoothConnectionBroadcast() {

    }

}
