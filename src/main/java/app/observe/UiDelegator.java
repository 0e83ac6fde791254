/*
 * Runs deliveries on the main thread. A call made on the main thread delivers directly; a call
 * from any other thread wraps the target and payload in an Envelope and posts it to a handler
 * bound to the main looper. When blocking is requested, the posting thread waits on the envelope's
 * monitor until the handler marks it delivered and notifies.
 */
package app.observe;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.Logger;

import java.util.LinkedList;

/**
 * Delivers signals on the UI thread; calls already made
 * on the UI thread are delivered directly.
 */
public class UiDelegator 
implements Delegator
{	
	final private static class UiHandler extends Handler
	{
        private static volatile boolean deferring;

		private static LinkedList<Envelope> deferred;

		static
		{
			deferred = new LinkedList<Envelope>();
		}
		
		public UiHandler(Looper looper)
		{
			super(looper);
		}
		
		public void deliver(Envelope packet)
		{
			UiDelegator.deliverNow(packet.deliverable, packet.payload);
			if (packet.blocking)
			{
				// Setting delivered under the envelope's monitor pairs with the wait loop in
				// delegate, so a notify sent before the waiter starts waiting is not lost.
				synchronized(packet)
				{
					packet.delivered = true;
					packet.notify();
				}
			}			
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			Envelope packet = (Envelope)msg.obj;
			
			if (UiHandler.deferring && packet.payload instanceof Signal.Payload)
			{
				Signal.Payload p = (Signal.Payload)packet.payload;
				if (p.receiver instanceof SlotBase && ((SlotBase)p.receiver).isBusy())
				{
					deferred.add(packet);
                    return;
				}
			}
			
			this.deliver(packet);
			
		}

	}
	private UiHandler handler;
		
	private static void deliverNow(Deliverable who, Object payload)
	{
		who.deliver(payload);
	}
		
	public UiDelegator()
	{
		this.handler = new UiHandler(Looper.getMainLooper());
	}

	@Override
	public boolean delegate(Deliverable who, Object payload, boolean blocking) 
	{
		// Delivering inline here is required: a blocking wait on the main thread after posting
		// would never end, since the handler could not run while that thread waits.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			deliverNow(who, payload);
			return true;
		}
		Envelope packet = this.new Envelope();
		packet.deliverable = who;
		packet.payload = payload;
		packet.blocking = blocking;
		Message msg = Message.obtain();	
		msg.obj = packet;
		this.handler.sendMessage(msg);
		
		if (blocking)
		{
			Logger.debug(this, "UiHandler: Blocking until delegated.");
			synchronized(packet)
			{
				try 
				{
					// the UI thread may already have delivered it
					while (!packet.delivered)
					{
						packet.wait();
					}
				} 
				catch (InterruptedException e) 
				{
					Logger.warning(this, "Exception while blocking on delegation: " + e.getMessage());
					// Restores the interrupt status that wait cleared; delegate still returns true
					// although the delivery may not have run yet.
					Thread.currentThread().interrupt();
				}
			}		
			Logger.debug(this, "UiHandler: Blocking ended.");
		}
		return true;
	}
	
	// bundles one delivery into a handler message
	private class Envelope
	{
		Deliverable deliverable;
		Object payload;
		boolean blocking = false;
		boolean delivered = false;
	}
}
