/*
 * Signal carrying two typed arguments: fire packs them, in order, into a two-element list that
 * PairSlot unpacks.
 */
package app.observe;

import java.util.ArrayList;

public class PairSignal<T1, T2> extends PausableSignal<PairSlot<T1, T2>>
{	
    public PairSignal()
    {
        super();
    }

    public void fire(T1 arg1, T2 arg2)
    {
        ArrayList<Object> args = new ArrayList<Object>(2);
        args.add(arg1);
        args.add(arg2);
        this.emit(args);
    }
}
