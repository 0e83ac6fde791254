/*
 * Signal carrying one typed argument, wrapped in a one-element list that SingleSlot unpacks.
 */
package app.observe;

import java.util.ArrayList;

public class SingleSignal<T1> extends PausableSignal<SingleSlot<T1>>
{	
    public SingleSignal()
    {
        super();
    }

    public void fire(T1 arg1)
    {
        ArrayList<Object> args = new ArrayList<Object>(1);
        args.add(arg1);
        this.emit(args);
    }
}
