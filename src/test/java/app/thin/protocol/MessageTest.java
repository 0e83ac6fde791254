/*
 * Drives Message.parse the way a reader would, feeding each chunk with exactly the size the
 * previous call returned, and checks the rejection paths.
 */
package app.thin.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void serializedMessageParsesBack() throws Exception {
        byte[] payload = "stats".getBytes();
        byte[] frame = new Message(MessageType.thinPinnedClientStatsUpdate, payload).serialize();

        Message parsed = new Message();
        // The first call only starts the frame and asks for the single size byte.
        assertEquals(1, parsed.parse(new byte[0]));
        int headerSize = parsed.parse(new byte[] {frame[0]});
        // This message's header is under 128 bytes, so the size byte equals the header length the
        // parser returns.
        assertEquals(frame[0], headerSize);
        assertEquals(payload.length, parsed.parse(Arrays.copyOfRange(frame, 1, 1 + headerSize)));
        assertEquals(0, parsed.parse(Arrays.copyOfRange(frame, 1 + headerSize, frame.length)));
        assertEquals(MessageType.thinPinnedClientStatsUpdate, parsed.getType());
        assertArrayEquals(payload, parsed.getPayload());
    }

    @Test
    public void badHeaderSizesAndNegativeLengthsAreRejected() throws Exception {
        Message shortHeader = new Message();
        shortHeader.parse(new byte[0]);
        assertEquals(-1, shortHeader.parse(new byte[] {1}));

        Message negativeLength = new Message();
        negativeLength.parse(new byte[0]);
        assertEquals(6, negativeLength.parse(new byte[] {6}));
        // A type byte 0x0b, then a five-byte length with all 32 bits set, which decodes to -1 and
        // is rejected.
        byte[] header = {0x0b, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x0f};
        assertEquals(-1, negativeLength.parse(header));
    }
}
