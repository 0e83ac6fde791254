package app.thin.protocol;

import app.util.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class MessageWriter extends Thread {
    private final LinkedList<byte[]> queue = new LinkedList<>();
    private boolean stopped = false;
    private DataOutputStream output;

    public MessageWriter(DataOutputStream output) {
        this.output = output;
        setName("MessageWriter");
    }

    public void enqueue(byte[] packet) {
        synchronized (queue) {
            queue.addLast(packet);
            queue.notify();
        }
    }

    @Override
    public void run() {
        byte[] payload;

        while (!isStopped()) {
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // No action required
                    }
                }
                payload = queue.removeFirst();
            }
            try {
                output.write(payload);
                output.flush();
            } catch (IOException e) {
                Logger.error(this, "MessageWriter had an IOException: " + e.getMessage());
            }
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

}
