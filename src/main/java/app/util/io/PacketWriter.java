package app.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds a packet. A variable int is the unsigned LEB128 form of the int's 32 bits (7 bits a byte,
 * low bits first, high bit set while more follow); fixed-size numbers are big-endian; a byte block
 * is its variable-int length and then its bytes; a string is the byte block of its UTF-8 form.
 */
public class PacketWriter {
    private final ByteArrayOutputStream output;

    public PacketWriter() {
        this(32);
    }

    /**
     * @param capacity initial capacity in bytes; the packet grows past it as needed
     */
    public PacketWriter(int capacity) {
        this.output = new ByteArrayOutputStream(capacity);
    }

    /**
     * Appends the bytes as they are, with no length.
     */
    public void write(byte[] data) throws IOException {
        output.write(data);
    }

    public void writeByte(int value) throws IOException {
        output.write(value);
    }

    public void writeUnsignedByte(int value) throws IOException {
        writeByte(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        writeByte(value ? 1 : 0);
    }

    public void writeUnsignedShort(int value) throws IOException {
        writeByte(value >>> 8);
        writeByte(value);
    }

    public void writeInt(int value) throws IOException {
        writeUnsignedShort(value >>> 16);
        writeUnsignedShort(value);
    }

    public void writeLong(long value) throws IOException {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void writeVariableInt(int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public void writeBytes(byte[] data) throws IOException {
        writeVariableInt(data.length);
        write(data);
    }

    public void writeString(String value) throws IOException {
        writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public int size() {
        return output.size();
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }
}
