package app.util.value;

/**
 * A mutable slot: a reader fills it in, or a listener answers through it.
 */
public class Holder<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
