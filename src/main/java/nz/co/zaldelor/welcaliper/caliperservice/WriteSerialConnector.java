/*
 * Sends one command to the calipers on its own thread. run writes the command with a CRLF ending
 * to the output stream and flushes it. A failed write is never thrown out of run; it is passed as
 * an error message to the OutputManager, naming the command that failed.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer thread. It sends one command to the calipers as a line ending in "\r\n", the same
 * terminator as the replies that ReadSerialConnector splits on.
 */
public class WriteSerialConnector extends Thread {

    OutputStream outputStream;
    OutputManager outputManager;
    String command;

    public WriteSerialConnector(OutputStream outputStream, OutputManager outputManager, String command) {
        this.outputStream = outputStream;
        this.outputManager = outputManager;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            outputStream.write((command + "\r\n").getBytes());
            // Flushing pushes the bytes out now rather than leaving them buffered in the stream.
            outputStream.flush();
        } catch (IOException e) {
            outputManager.printError("Write Failed: " + command);
        }
    }
}
