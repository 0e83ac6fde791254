/*
 * Slot that forwards each byte array it is called with to a MessageWriter's send queue.
 */
package app.thin.protocol;

import app.observe.SingleSlot;

public class WriterSink extends SingleSlot<byte[]> {
    private MessageWriter writer;

    public WriterSink(MessageWriter writer) {
        this.writer = writer;
    }

    @Override
    public void call(byte[] data) {
        writer.enqueue(data);
    }

}
