/*
 * Background thread that sends byte arrays over a DataOutputStream in enqueue order. enqueue
 * appends under the queue's lock and wakes the thread. run waits while the queue is empty, takes
 * the head under the lock, and writes and flushes it outside the lock. A failed write is logged
 * and the loop moves on. setStopped wakes the thread, which exits once the queue is empty.
 */
package app.thin.protocol;

import app.util.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class MessageWriter extends Thread {
    private final LinkedList<byte[]> queue = new LinkedList<>();
    private volatile boolean stopped = false;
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

        while (true) {
            synchronized (queue) {
                while (queue.isEmpty()) {
                    // Once stopped, the writer ends when it has sent what was queued.
                    if (isStopped()) {
                        return;
                    }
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
        synchronized (queue) {
            this.stopped = stopped;
            queue.notify();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

}
