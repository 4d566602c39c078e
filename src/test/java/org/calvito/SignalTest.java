/*
 * Checks that an observer added to a Signal gets the argument of each notifyObservers call, in
 * call order, with no other step needed between calls.
 */
package org.calvito;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SignalTest {

    @Test
    public void everyNotifyReachesTheObservers() {
        List<Object> seen = new ArrayList<>();
        Signal signal = new Signal();
        signal.addObserver((o, arg) -> seen.add(arg));
        signal.notifyObservers("one");
        signal.notifyObservers("two");
        assertEquals(List.of("one", "two"), seen);
    }
}
