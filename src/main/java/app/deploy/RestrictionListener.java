package app.deploy;

import android.os.Bundle;

/**
 * Receives the app restrictions bundle, once at startup and again after each change.
 */
public interface RestrictionListener
{
	/**
	 * Called whenever restrictions change. 
	 * @param rs	the current restrictions
	 * @param initial true if dispatched by RestrictionWatcher at startup
	 */
	public void onRestrictionsChanged(Bundle rs, boolean initial);
}
