/*
 * Checks two signal rules the client code relies on. A paused signal holds fired values until
 * resumed, then delivers them in order. Releasing the SignalHolder a slot was connected with stops
 * delivery to that slot.
 */
package app.observe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    /**
     * Filled by the slot that listened connects, so each test reads what was delivered from here.
     */
    private final List<String> heard = new ArrayList<>();
    private final SignalHolder holder = new SignalHolder();

    private SingleSignal<String> listened() {
        SingleSignal<String> signal = new SingleSignal<>();
        signal.connect(holder, new SingleSlot<String>() {
            @Override
            public void call(String value) {
                heard.add(value);
            }
        }, Signal.defaultDelegator());
        return signal;
    }

    @Test
    public void pausedSignalQueuesAndResumeDeliversInOrder() {
        SingleSignal<String> signal = listened();
        // Pausing twice still needs only one resume to deliver both values.
        signal.pause();
        signal.fire("first");
        signal.pause();
        signal.fire("second");

        assertTrue(signal.hasQueued());
        assertTrue(heard.isEmpty());
        signal.resume();
        assertFalse(signal.hasQueued());
        assertEquals(List.of("first", "second"), heard);
    }

    @Test
    public void releasedHolderHearsNothingMore() {
        SingleSignal<String> signal = listened();
        signal.fire("before");
        // Releasing the holder cuts off the slot; the signal still fires without error.
        holder.release();
        signal.fire("after");

        assertEquals(List.of("before"), heard);
    }
}
