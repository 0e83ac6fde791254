/*
 * Decodes a packet in a single forward pass: big-endian fixed-size numbers, variable ints and
 * length-prefixed byte blocks. Every read goes through readUnsignedByte, which advances one cursor
 * over the wrapped array and throws EOFException at its end. Multi-byte values are built from
 * single bytes, and the reader has no way back.
 */
package app.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a packet written by PacketWriter, in the same encoding. Reading past the end throws
 * EOFException.
 */
public class PacketReader {
    private final byte[] data;
    private int position = 0;

    public PacketReader(byte[] data) {
        this.data = data;
    }

    public int readUnsignedByte() throws IOException {
        if (position >= data.length) {
            throw new EOFException();
        }
        return data[position++] & 0xff;
    }

    public boolean readBoolean() throws IOException {
        return readUnsignedByte() != 0;
    }

    public int readUnsignedShort() throws IOException {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readLong() throws IOException {
        // Masks the low half to drop its sign extension; otherwise a low int with its top bit set
        // would fill the high 32 bits with ones.
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public int readVariableInt() throws IOException {
        int value = 0;
        // Reads at most five bytes, at shifts 0 to 28. For example, ac 02 gives 0x2c + (2 << 7) =
        // 300, and ff ff ff ff 0f gives -1.
        for (int shift = 0; shift < 35; shift += 7) {
            int next = readUnsignedByte();
            value |= (next & 0x7f) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Variable int longer than five bytes.");
    }

    public byte[] readBytes() throws IOException {
        int length = readVariableInt();
        // The length is checked against the remaining bytes before the cursor moves, so a bad
        // length leaves the position unchanged.
        if (length < 0 || length > data.length - position) {
            throw new EOFException();
        }
        position += length;
        return Arrays.copyOfRange(data, position - length, position);
    }

    public String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }
}
