package app.observe;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import app.observe.HookRegistry.HookState;
import app.tuple.Pair;
import app.tuple.Triple;
import app.util.Logger;

/**
 * Holds slots grouped by hook state. Each emission wraps the payload per slot and hands it to that
 * slot's delegator, with this signal as the deliverable.
 */
public class Signal 
implements Deliverable
{
	/**
	 * Weak references to hook states are enqueued here after collection; signalsByRef lists the
	 * signals that used each state, and is synchronized because every signal and the cleanup thread
	 * change it.
	 */
	private final static ReferenceQueue<HookState> collected;
	private final static Map<WeakReference<HookState>, HashSet<Signal>> signalsByRef;
	
	/**
	 * When hook states are collected, the connections
	 * made with them are released
	 */
	private static final Thread cleanupThread;
	
	private static final Delegator immediate;
	private static final Delegator ui;
	
	static 
    {
		 collected = new ReferenceQueue<HookState>();
		 signalsByRef = Collections.synchronizedMap(new HashMap<WeakReference<HookState>, HashSet<Signal>>());
		 cleanupThread = new Thread("HookCleanupThread")
		 {
			 @SuppressWarnings("unchecked")
			 @Override public void run()
			 {
				 while (true)
				 {
					 try
					 {
						 // Blocks until a hook state is collected, then lets each signal expunge
						 // its stale entries.
						 WeakReference<HookState> toClean = (WeakReference<HookState>) collected.remove();
						 HashSet<Signal> r = signalsByRef.get(toClean);
						 for (Signal s : r)
						 {
							 s.cleanup();
							 // make sure all slots have been deregistered before trying
							 // to release reference
							 if (s.connectionCount() == 0)
							 {
								 signalsByRef.remove(toClean);
							 }
						 }
					 }
					 catch (InterruptedException e) 
					 {
						 Logger.error(this.getName(), e);
					 }					
				 }
			 }
		 };
		 cleanupThread.start();
		 
		 immediate = new ImmediateDelegator();
		 ui = new UiDelegator();
	}

	/**
	 * Synchronized so expunging does not race emit() or connect() on the same map.
	 */
	private synchronized void cleanup()
	{
		// touching the weak map expunges entries whose hook state was collected
		this.connections.get(null);
	}

	/**
	 * <p>Get default immediate delegation object</p>
	 */
	public static Delegator defaultDelegator()
	{
		return immediate;
	}

	/**
	 * Weak keys let a hook state be collected while still connected; its slots go with it.
	 */
	private WeakHashMap<HookState, HashSet<Connection>> connections;
	private boolean cancelled;
	private boolean blocking;
	private ArrayList<Triple<HookRegistry, Receiver, Delegator>> queuedConnects;
	/**
	 * True during the delivery loop; connects and disconnects are queued meanwhile so the map is
	 * not changed mid-iteration.
	 */
	private boolean emitting;
	private ArrayList<Pair<HookRegistry, Receiver>> queuedDisconnects;
	/**
	 * When false, an emit made during another emit on this signal is dropped.
	 */
	private boolean allowReentry;
	private HookRegistry hooks = new HookRegistry();

	public Signal()
	{
		this.connections = new WeakHashMap<HookState, HashSet<Connection>>();

		this.cancelled = false;
		this.blocking = false;
		this.emitting = false;
		this.allowReentry = true;
	}

	/**
	 * Count connections.
	 * @return number of slots connected
	 */
	public synchronized int connectionCount()
	{
		// Counts slots under every hook state, including inactive ones not yet collected.
		int count = 0;
		for (HashSet<Connection> s : this.connections.values())
		{
			if (s != null)
			{
				count += s.size();
			}
		}
		return count;
	}

	/**
	 * <p>Passes the blocking flag to the delegators, so that
		emit() waits until each delivery has finished.</p>
	 * @param blocking true to block on emit()
	 */
	public void setBlocking(boolean blocking)
	{
		// Only delegators that hand off to another thread, such as UiDelegator, act on this flag.
		this.blocking = blocking;
	}

	/**
	* <p>Connects a slot to a signal, delivered on the UI thread.</p>
	* @param hooks the group of hooks to use
	* @param slot slot to receive events
	*/	
	public void connect(HookRegistry hooks, Receiver slot)
	{
		// Uses the shared UiDelegator; called from the UI thread itself, delivery runs inline.
		this.connect(hooks, slot, ui);
	}

	/**
	 * <p>Connect with a custom Delegator. The following 
	 * delivery types are useful:</p>
	 * 
	 * <p><b>Immediate Delivery</b></p>
	 * <p>Call Signal.defaultDelegator().
		This causes the signal to be
		emitted immediately in whatever
		thread that called emit. This works
		best for linking objects which do not
		have any thread affinity.</p>
	
	   <p><b>UI Delivery</b></p>
      <p>Connect without a delegator. Slot 
      will be delivered to the UI thread. This 
      is most useful when the slot represents
      a UI function which cannot be
      safely called outside of the UI thread.</p>
   
      <p><b>Synchronous Delivery</b></p>
      <p>Call Signal.setBlocking(true) on the
      signal. Signal will not be delivered until all
      previous slots return. This can be used to
      ensure that events happen in a specific
      order.</p>
   
      <p><b>Advanced Options</b></p>
      <p>SlotBase.isBusy() can be used to build
      additional behavior on top of delegation.</p>
	 * @param hooks
	 * @param slot
	 * @param delegator
	 */
	public void connect(HookRegistry hooks, Receiver slot, Delegator delegator)	
	{
		synchronized(this)
		{
			// A null hooks or slot fails here rather than at emit time.
			if (hooks == null) throw new NullPointerException();
			if (slot == null) throw new NullPointerException();

			// During an emit the connect is queued and made after the loop, so it misses the
			// current emission.
			if (!this.emitting)
			{
				// When this hook state is collected, the reference is enqueued on collected,
				// waking the cleanup thread.
				WeakReference<HookState> hookRef = new WeakReference<HookState>(hooks.current(), collected);
				HashSet<Connection> slots = this.connections.get(hooks.current());
				if (slots == null)
				{
					slots = new HashSet<Connection>();
					// The first connection under a hook state also registers this signal for
					// cleanup.
					this.connections.put(hooks.current(), slots);
					// register for cleanup
				    HashSet<Signal> r = Signal.signalsByRef.get(hookRef);
					synchronized(this)
					{
						if (r == null)
						{
							r = new HashSet<Signal>();
							Signal.signalsByRef.put(hookRef, r);
						}
						r.add(this);						
					}
				}
				Connection c = this.new Connection();
				c.receiver = slot;
				c.delegator = delegator;
				// Connection uses identity equality, so connecting the same slot twice adds two
				// entries and it receives twice.
				slots.add(c);
			}
			else
			{
				this.queueConnect(new Triple<HookRegistry, Receiver, Delegator>(hooks, slot, delegator));
			}
		}
	}
	
   /**
	* <p>Disconnects the given slot. Note that
		if the slot is still in the process of delivery,
		it can still be executed despite this call succeeding.</p>
	* @param hooks
	* @param slot
	*/
	public synchronized void disconnect(HookRegistry hooks, Receiver slot)
	{
		if (hooks == null) throw new NullPointerException();
		if (slot == null) throw new NullPointerException();
		
		if (this.emitting)
		{
			this.queueDisconnect(new Pair<HookRegistry, Receiver>(hooks, slot));
			// disconnective modification must be queued to prevent
			// ConcurrentModificationExceptions
			return;
		}		
		// Only the current hook state is searched; connections made before a renew are not found
		// here.
		HashSet<Connection> slots = this.connections.get(hooks.current());
		if (slots != null)
		{
			Iterator<Connection> it = slots.iterator();
			while(it.hasNext())
			{
				Connection c = it.next();
				if (c.receiver == slot)
				{
					it.remove();
					// Removes one connection per call; a slot connected twice needs two
					// disconnects.
					break;
				}
			}
			// Empty sets are dropped so the map keeps no key without slots.
			if (slots.size() == 0)
			{
				this.connections.remove(hooks.current());
			}
		}
	}
	
	/**
	* <p>Delivers a signal, passing an [optional] parameter to all slots
	 * that have a connection with this signal. 
		Note that blocking applies only to delivery.</p>
	* @param payload
	*/
	public synchronized void emit(Object payload)
	{
		// With reentry allowed, a nested emit from an inline slot runs in full before this loop
		// resumes.
		if (!this.allowReentry)
		{
			if (this.emitting)
			{
				return;
			}
		}
		this.emitting = true;
		for (Map.Entry<HookState, HashSet<Connection>> connection : this.connections.entrySet())
		{
			if (this.cancelled) 
				break;
			// Inactive hook states are skipped but stay in the map until collected.
			if (!connection.getKey().active)
				continue;
			
			Iterator<Connection> slots = connection.getValue().iterator();
			while (slots.hasNext())
			{
				// Rechecked per slot because a slot run inline may renew the hooks or cancel the
				// signal mid-loop.
				if (connection.getKey().active &&
					!this.cancelled)
				{
					Connection c = slots.next();
					Receiver slot = c.receiver;
					Delegator delegator = c.delegator;
					// A fresh Payload per slot, since a delegator may hold it for later delivery
					// on another thread.
					Payload message = new Payload();
					message.payload = payload;
					message.receiver = slot;
					delegator.delegate(this, message, this.blocking);
				}
				else
				{
					break;
				}
			}
		}

		// Cleared before the queues are drained so the queued calls apply directly instead of
		// queueing again.
		this.emitting = false;
		// drop connections made with the signal's own hooks
		this.disconnectAll(this.hooks);
		if (this.cancelled)
		{
			// Cancelling drops every connection and pending disconnect; queued connects still
			// apply below.
			this.connections.clear();
			if (this.queuedDisconnects != null)
			{
				this.queuedDisconnects.clear();
			}
		}
		else
		{
			// process queued disconnects
			while (this.queuedDisconnects != null && !this.queuedDisconnects.isEmpty())
			{
				// Taking from the front keeps the order in which the disconnects were requested.
				Pair<HookRegistry, Receiver> disconnect = this.queuedDisconnects.remove(0);
				this.disconnect(disconnect.first(), disconnect.second());
			}
		}
		// process queued connects
		while (this.queuedConnects != null && !this.queuedConnects.isEmpty())
		{
			Triple<HookRegistry, Receiver, Delegator> connect = this.queuedConnects.remove(0);
			this.connect(connect.first(), connect.second(), connect.third());
		}
	}
	
	/**
	* <p>Performs disconnect on all slot/receiver pairs of this
	 * signal associated with this HookRegistry</p>
	* @param hooks
	*/
	public synchronized void disconnectAll(HookRegistry hooks)
	{		
		if (hooks == null) throw new NullPointerException();
		if (this.emitting)
		{
			// While emitting, each slot is queued for its own disconnect instead of the whole set
			// being removed.
			HashSet<Connection> connections = this.connections.get(hooks.current());
			if (connections != null)
			{
				for (Connection c : connections)			
				{
					this.queueDisconnect(new Pair<HookRegistry, Receiver>(hooks, c.receiver));
				}
			}
			return;
		}
		// Removing the key drops every slot under the current hook state at once.
		this.connections.remove(hooks.current());
	}	
	
	private void queueDisconnect(Pair<HookRegistry, Receiver> disconnect) 
	{
		if (this.queuedDisconnects == null)
		{
			// Created on the first queued change.
			this.queuedDisconnects = new ArrayList<Pair<HookRegistry, Receiver>>(3);
		}
		this.queuedDisconnects.add(disconnect);
	}	
	
	private void queueConnect(Triple<HookRegistry, Receiver, Delegator> connect) 
	{
		if (this.queuedConnects == null)
		{
			this.queuedConnects = new ArrayList<Triple<HookRegistry, Receiver, Delegator>>(3);
		}
		this.queuedConnects.add(connect);
	}

	@Override
	public void deliver(Object payload)
	{
		// Expects a Payload built by emit(); any other object throws ClassCastException.
		Payload p = (Payload)payload;		
		Receiver slot = p.receiver;
		slot.receive(this, p.payload);
	}

	private class Connection
	{
		Receiver receiver;
		Delegator delegator;
	}
	
	/**
	 * Package-visible so UiDelegator can read the target receiver to check isBusy().
	 */
	static class Payload
	{
		Receiver receiver;
		Object payload;
	}
}
