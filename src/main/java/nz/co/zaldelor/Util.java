package nz.co.zaldelor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Random Non-class related individual functions go here.
 */
public class Util {

    /**
     * Returns six bytes: the int big-endian first, then two zero bytes.
     */
    public static byte[] IntToPasskey(int passkey) {
        return ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN).putInt(passkey).array();
    }
}
