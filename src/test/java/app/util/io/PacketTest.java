/*
 * Writes every PacketWriter type, reads each back through PacketReader, and checks the exceptions
 * thrown for truncated or overlong input.
 */
package app.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class PacketTest {

    @Test
    public void everyTypeReadsBackAsWritten() throws IOException {
        // A four-byte initial capacity is far below the packet's size, so the test also makes the
        // writer grow.
        PacketWriter writer = new PacketWriter(4);
        writer.writeVariableInt(300);
        // -1 takes the full five bytes: four ff bytes, then 0f.
        writer.writeVariableInt(-1);
        writer.writeInt(0x80000001);
        writer.writeLong(-2L);
        writer.writeUnsignedShort(0xfffe);
        writer.writeUnsignedByte(0xff);
        writer.writeBoolean(true);
        writer.writeBoolean(false);
        writer.writeString("grüß");
        writer.writeBytes(new byte[] {1, 2});
        byte[] packet = writer.toByteArray();
        assertEquals(packet.length, writer.size());
        // 300 encodes as ac 02: the low seven bits 0x2c with the continuation bit set, then 300
        // >>> 7 = 2.
        assertArrayEquals(new byte[] {(byte) 0xac, 0x02}, Arrays.copyOf(packet, 2));

        PacketReader reader = new PacketReader(packet);
        assertEquals(300, reader.readVariableInt());
        assertEquals(-1, reader.readVariableInt());
        assertEquals(0x80000001, reader.readInt());
        assertEquals(-2L, reader.readLong());
        assertEquals(0xfffe, reader.readUnsignedShort());
        assertEquals(0xff, reader.readUnsignedByte());
        assertTrue(reader.readBoolean());
        assertFalse(reader.readBoolean());
        assertEquals("grüß", reader.readString());
        assertArrayEquals(new byte[] {1, 2}, reader.readBytes());
    }

    private interface Read {
        void from(PacketReader reader) throws IOException;
    }

    /**
     * Passes only when the read throws exactly the expected class. A read that returns normally
     * reaches fail, whose AssertionError is not caught here.
     */
    private static void assertThrows(Class<? extends IOException> expected, byte[] input, Read read) {
        try {
            read.from(new PacketReader(input));
            fail("read past the end");
        } catch (IOException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void truncatedInputThrows() {
        // readInt needs four bytes but gets three; 0x80 promises another byte that is absent; the
        // string announces five bytes with only two left.
        assertThrows(EOFException.class, new byte[] {0, 0, 0}, PacketReader::readInt);
        assertThrows(EOFException.class, new byte[] {(byte) 0x80}, PacketReader::readVariableInt);
        assertThrows(EOFException.class, new byte[] {5, 'a', 'b'}, PacketReader::readString);
        // Five bytes with the continuation bit set reach the five-byte limit before the sixth is
        // read, so a plain IOException is expected, not EOFException.
        byte[] sixByteVarint = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1};
        assertThrows(IOException.class, sixByteVarint, PacketReader::readVariableInt);
    }
}
