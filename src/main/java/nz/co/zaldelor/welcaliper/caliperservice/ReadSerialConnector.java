/*
 * Runs as its own thread, polling the Bluetooth socket's input stream and handing each complete CR
 * LF terminated line to OutputManager.displayMeasurement, which therefore runs on this thread.
 * Bytes are added to stringBuffer until the buffer ends in CR LF, and only then is it split, so a
 * line that arrives across several reads is delivered once it is whole. The loop ends when kill
 * clears keepRunning or when a read throws an IOException.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ReadSerialConnector extends Thread{

    BluetoothSocket bluetoothSocket;
    OutputManager outputManager;
    /**
     * volatile so that a kill from another thread is seen at the loop's next check.
     */
    volatile boolean keepRunning = true;
    String stringBuffer = "";

    public ReadSerialConnector(BluetoothSocket bluetoothSocket, OutputManager outputManager) {
        this.bluetoothSocket = bluetoothSocket;
        this.outputManager = outputManager;
    }



    public void kill(){
        keepRunning = false;
    }

    @Override
    public void run() {
        InputStream inputStream;
        int bytes;

        while (keepRunning) {
            try {
                inputStream = bluetoothSocket.getInputStream();

                // Checking available() means the loop only reads when data has arrived; each pass
                // takes up to 1024 bytes.
                if (inputStream != null && inputStream.available() > 0) {
                    byte readBuffer[] = new byte[1024];
                    bytes = inputStream.read(readBuffer);

                    String readMessage = "";

                    // Each byte becomes one char, so the data is handled as single-byte text.
                    for (int i = 0; i < bytes; i++) {
                            readMessage = readMessage + (char) readBuffer[i];
                    }

                    if (readMessage.length() > 0)
                        stringBuffer = stringBuffer + readMessage;

                    // Splitting waits until the buffer ends in CR LF; for example, "12.70" CR LF
                    // "3." is kept and retried after more bytes arrive.
                    if (stringBuffer.length() > 2) {

                        // Need to check if last 2 characters are "\r\n"
                        if (stringBuffer.endsWith("\r\n")) {
                            // Need to loop through each character and check for \r\n

                            ArrayList<String> finalMessage = new ArrayList<String>();
                            int length = stringBuffer.length();
                            String currentString = "";
                            // A chunk is cut after every LF that follows a CR. For example, "1.0"
                            // CR LF "2.0" CR LF yields two messages, each keeping its terminator,
                            // which OutputManager strips.
                            for (int i = 0; i < length; i++) {
                                char currentCharacter = stringBuffer.charAt(i);
                                currentString = currentString + currentCharacter;

                                if (currentCharacter == '\n') {
                                    // Check one before is \r if there is 2 more
                                    if (currentString.length()-2 > -1) {
                                        if (currentString.charAt(currentString.length()-2) == '\r') {
                                            finalMessage.add(currentString);
                                            currentString = "";
                                        }
                                    }
                                }
                            }

                            // Need to check if end has been cut
                            int add = 1;
                            // If the last chunk lacks CR LF it stays in the buffer for the next
                            // read; otherwise the buffer is emptied.
                            String endCheck = finalMessage.get(finalMessage.size()-1);
                            char endCharCheck1 = endCheck.charAt(endCheck.length()-1);
                            char endCharCheck2 = endCheck.charAt(endCheck.length()-2);
                            if (endCharCheck1 != '\n' || endCharCheck2 != '\r'){
                                add = 0;
                            }

                            if (add == 0){
                                stringBuffer = finalMessage.get(finalMessage.size()-1);
                                finalMessage.remove(finalMessage.size()-1);
                            }
                            else {
                                stringBuffer = "";
                            }

                            Iterator<String> messageIter = finalMessage.iterator();

                            while (messageIter.hasNext()) {
                                String currentPacket = messageIter.next();

                                if (currentPacket != null)
                                {
                                    outputManager.displayMeasurement(currentPacket);
                                }
                            }
                        }
                    }

                }
            } catch (IOException e) {
                // A failed read ends the thread rather than retrying.
                e.printStackTrace();
                break;
            }
        }
    }
}
