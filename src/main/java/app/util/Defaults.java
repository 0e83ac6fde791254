/*
 * Shared zero-length constants; the ByteString wraps the same empty byte array.
 */
package app.util;

public class Defaults {
    
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final ByteString EMPTY_BYTE_STRING =
		(new ByteString(Defaults.EMPTY_BYTES));
}
