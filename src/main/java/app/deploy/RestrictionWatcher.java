/*
 * Reads the app's managed restrictions from the system RestrictionsManager and hands them to one
 * listener, first from the constructor with initial set to true and then each time the
 * restrictions-changed broadcast arrives. stop() unregisters the receiver that the constructor
 * registered.
 */
package app.deploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class RestrictionWatcher 
{
	Context context;
	RestrictionListener listener;
	BroadcastReceiver receiver;
	
	public RestrictionWatcher(Context context, RestrictionListener listener)
	{
		this.context = context;
		this.listener = listener;
		
		// Runs before the receiver is registered, so the listener gets the startup restrictions
		// even if no broadcast ever arrives.
		dispatch(true);
		
        this.receiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent i) 
			{
				dispatch(false);
			}
		};

		IntentFilter filter = new IntentFilter
		(
			Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED
		);
		
		context.registerReceiver(this.receiver, filter);		
	}
	
	private void dispatch(boolean initial)
	{
		RestrictionsManager mgr = 
			(RestrictionsManager)
				context.getSystemService(Context.RESTRICTIONS_SERVICE);
		
		Bundle rs = mgr.getApplicationRestrictions();
		
		listener.onRestrictionsChanged(rs, initial);
		
	}
	
	public void stop()
	{
		this.context.unregisterReceiver(this.receiver);
	}
}
