package app.thin.bitmap;

import app.util.Defaults;

public class BitmapBuffer {
    public BitmapBuffer(int width, int height, int[] data) {
        // The arguments are not stored.
        int[] empty = Defaults.EMPTY_INTS;
    }
}
