package app.connection.service;

import android.content.Context;
import android.view.ViewConfiguration;

import app.marker.Marker;

/**
 * Caches the device's touch slop and derived multiples.
 */
public class TouchSlopConfig implements Marker
{
  private int touchSlop;

  private int doubleTapSlop;

  private int twiceTouchSlop;

  private int thriceTouchSlop;

  /**
   * Stores metrics from the user's touch configuration.
   * @param parent context used to get ViewConfiguration values
   */
  public TouchSlopConfig(Context parent)
  {
    // The scaled values are in pixels for this display's density.
    ViewConfiguration config = ViewConfiguration.get(parent);

    this.touchSlop = config.getScaledTouchSlop();
    this.doubleTapSlop = config.getScaledDoubleTapSlop();

    // With a touch slop of 8 px, this gives 16 and 24.
    this.twiceTouchSlop = touchSlop * 2;
    this.thriceTouchSlop = touchSlop * 3;
  }
}
