package app.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.EOFException;
import java.io.IOException;

public class PacketTest {

    @Test
    public void everyTypeReadsBackAsWritten() throws IOException {
        PacketWriter writer = new PacketWriter(4);
        writer.writeVariableInt(300);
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
        assertArrayEquals(new byte[] {(byte) 0xac, 0x02}, java.util.Arrays.copyOf(packet, 2));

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

    @Test
    public void truncatedInputThrows() {
        byte[][] truncated = {{0, 0, 0}, {(byte) 0x80}, {5, 'a', 'b'}, {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1}};
        for (int i = 0; i < truncated.length; i++) {
            PacketReader reader = new PacketReader(truncated[i]);
            try {
                if (i == 0) {
                    reader.readInt();
                } else if (i == 1) {
                    reader.readVariableInt();
                } else {
                    reader.readString();
                }
                fail("read past the end of case " + i);
            } catch (IOException e) {
                assertEquals(i < 3, e instanceof EOFException);
            }
        }
    }
}
