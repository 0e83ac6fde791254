/*
 * Base for two-argument slots: receive unpacks a two-element list payload into call. Any other
 * payload, including null or a list of another size, is dropped silently.
 */
package app.observe;

import java.util.ArrayList;

public abstract class PairSlot<T1, T2> 
extends SlotBase
{
    @Override
    @SuppressWarnings("unchecked")
    public void receive(Signal sig, Object payload) 
    {
        if (payload instanceof ArrayList<?>)
        {
            ArrayList<Object> args = (ArrayList<Object>)payload;
            if (args.size() == 2)
            {
                this.call((T1)args.get(0), (T2)args.get(1));
            }
        }
    }
    
    public abstract void call(T1 arg1, T2 arg2);
}
