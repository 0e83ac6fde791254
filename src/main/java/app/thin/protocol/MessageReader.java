/*
 * Background thread that reads messages from a DataInputStream and publishes each complete Message
 * on queue. parse is called first with an empty payload. A positive result is the byte count to
 * read next and feed back in, and zero means the message is done. A negative result or any
 * IOException ends the loop, and errorSignal fires unless the reader was already stopped.
 */
package app.thin.protocol;

import app.util.Logger;
import app.observe.SingleSignal;
import app.observe.VoidSignal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class MessageReader extends Thread {
    private static final int READ_CHUNK = 64 * 1024;

    /**
     * volatile so that setStopped from another thread is seen, though it is checked only between
     * messages.
     */
    private volatile boolean stopped = false;
    public SingleSignal<Message> queue = new SingleSignal<>();
    public VoidSignal errorSignal = new VoidSignal();

    private DataInputStream input;

    public MessageReader(DataInputStream input) {
        super("MessageReader");
        this.input = input;
        stopped = false;
    }

    public void setStopped(boolean v) {
        stopped = v;
    }

    @Override
    public void run() {
        while (!stopped) {
            Message messageToQueue = new Message();
            int nextBytes = 0;
            byte[] payload = new byte[0];

            try {
                do {
                    nextBytes = messageToQueue.parse(payload);
                    if (nextBytes > 0) {
                        if (nextBytes > (100 * 1000)) {
                            Logger.warning(this, "Reading large message (" + nextBytes + " bytes)");
                        }
                        payload = readPayload(nextBytes);
                        if (nextBytes > (100 * 1000)) {
                            Logger.warning(this, "Finished reading large message (" + nextBytes + " bytes)");
                        }
                    }
                } while (nextBytes > 0);

                if (nextBytes < 0) {
                    throw new IOException("Invalid message header.");
                }

                queue.fire(messageToQueue);
            } catch (IOException e) {
                Logger.error(this, "MessageReader had an IOException: " + e.getMessage());
                if (!stopped) {
                    errorSignal.fire();
                }
                stopped = true;
            }
        }
    }

    private byte[] readPayload(int length) throws IOException {
        // Memory grows only as bytes arrive; 2L avoids int overflow. Example, length 200000: read
        // 65536, grow to 131072, then to 200000.
        byte[] buffer = new byte[Math.min(length, READ_CHUNK)];
        input.readFully(buffer);
        while (buffer.length < length) {
            int filled = buffer.length;
            buffer = Arrays.copyOf(buffer, (int) Math.min(length, 2L * filled));
            input.readFully(buffer, filled, buffer.length - filled);
        }
        return buffer;
    }
}
