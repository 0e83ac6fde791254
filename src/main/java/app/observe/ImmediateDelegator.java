/*
 * Delivers each payload synchronously on the calling thread and always reports success; the
 * blocking flag changes nothing, because delivery has already finished when delegate returns.
 */
package app.observe;

public class ImmediateDelegator 
implements Delegator
{
	private boolean deferred = false;
	
	private java.util.LinkedList<QueuedCall> pending;
	
	public ImmediateDelegator()
	{
		this.pending = new java.util.LinkedList<QueuedCall>();
	}

	@Override
	public boolean delegate(Deliverable who, Object payload, boolean blocking) 
	{
		if (this.deferred)
		{
			this.pending.add(new QueuedCall(who, payload));
		}
		else
		{
			who.deliver(payload);
		}
		return true;
	}
	
	private static class QueuedCall
	{
		public QueuedCall(Deliverable to, Object payload) {}
	}
}
