package app.thin.bitmap;

public class BitmapBuffer {
    public BitmapBuffer(int width, int height, int[] data) {
        // The arguments are not stored.
    }
}
