/*
 * Adds pausing to Signal: while paused, emit stores payloads in arrival order instead of
 * delivering them, and resume replays them through the base emit and then drops the queue. The
 * connect overloads take the hook registry from a SignalHolder and type the slot by the signal's
 * slot type.
 */
package app.observe;

import app.util.Logger;

/**
 * Can be paused, which will cause emissions
 * to be queued, and flushed on the next resume.
 */
public class PausableSignal<SlotType extends SlotBase> 
extends Signal
{
	private boolean paused = false;
	private java.util.LinkedList<Object> queued;
	
	public void connect(SignalHolder sigs, SlotType slot)
	{
		connect(sigs.hooks(), slot);
	}
	
	@Override
	public void emit(Object payload)
	{
		if (!this.paused)
		{
			super.emit(payload);
		}
		else
		{
			Logger.info(this, "Queueing signal event.");
			this.queued.add(payload);
		}
	}
	
	public void connect(SignalHolder sigs, SlotType slot, Delegator delegator)
	{
		this.connect(sigs.hooks(), slot, delegator);
	}

	public boolean hasQueued()
	{
		return this.paused && !this.queued.isEmpty();
	}
	
	public void pause()
	{
		// A second pause returns early, so payloads already queued are kept rather than replaced
		// by a new empty list.
		if (paused) return;
		Logger.info(this, "Pausing signal.");
		this.paused = true;
		this.queued = new java.util.LinkedList<Object>();
	}
	
	public void resume()
	{
		if (!paused) return;
		Logger.info(this, "Resuming signal.");
		this.paused = false;
		for (Object a : this.queued)
		{
			// bypass pause check
			super.emit(a);
		}
		this.queued = null;
	}
}
