/*
 * Checks that BooleanEnvironment.setByKey accepts only known keys and reports each real change
 * through changeNotifier as a before and after pair.
 */
package app.connection.settings;

import static org.junit.Assert.assertEquals;

import app.observe.PairSlot;
import app.observe.Signal;
import app.observe.SignalHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentValueTest {

    @Test
    public void unknownKeysLeaveTheValueAndKnownOnesNotify() {
        BooleanEnvironment restrict = new BooleanEnvironment();
        List<String> changes = new ArrayList<>();
        restrict.changeNotifier.connect(new SignalHolder(), new PairSlot<Boolean, Boolean>() {
            @Override
            public void call(Boolean before, Boolean after) {
                changes.add(before + "->" + after);
            }
        }, Signal.defaultDelegator());

        // An unknown key leaves the default false and fires nothing, so the notifier records only
        // the two later changes.
        restrict.setByKey("yes");
        assertEquals(Boolean.FALSE, restrict.getValue());
        restrict.setByKey("1");
        // An empty key sets false again, giving the changes false to true, then true to false.
        restrict.setByKey("");
        assertEquals(List.of("false->true", "true->false"), changes);
    }
}
