/*
 * Takes the application context from whatever context it is given, then constructs a touch slop
 * configuration from it.
 */
package app.connection.service;

import android.content.Context;

import app.util.Marker;

/**
 * Holds the application context.
 */
public class AppContextHolder implements Marker
{
  private final Context appContext;

  public AppContextHolder(Context context)
  {
    this.appContext = context.getApplicationContext();

    new TouchSlopConfig(appContext);
  }
}
