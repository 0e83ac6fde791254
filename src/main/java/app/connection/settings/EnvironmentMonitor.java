/*
 * Subscribes to an environment handler's change notifications and passes each changed variable to
 * one of two subclass hooks, depending on whether the notification carried error bytes. The
 * subscription is made in the constructor, so it exists for every instance from construction on.
 */
package app.connection.settings;

import app.observe.PairSlot;
import app.observe.SignalHolder;
import app.thin.protocol.EnvironmentHandler;
import app.thin.protocol.ThinEnvironment;
import app.util.ByteString;
import app.util.Logger;

import java.util.EnumSet;

/**
 * Object which receives and carries data from the application layer on a thin protocol client.
 */
public abstract class EnvironmentMonitor
{
  /**
   * Source of events.
   */
  private EnvironmentHandler source;

  public EnvironmentMonitor(EnvironmentHandler dispatcher, SignalHolder holder)
  {
    source = dispatcher;
    source.changeNotifier.connect(holder, new PairSlot<EnumSet<ThinEnvironment>, ByteString>() {
      @Override
      public void call(EnumSet<ThinEnvironment> enumSet, ByteString error) {
        for (ThinEnvironment environmentValue : enumSet) {
          // The empty string is the fallback value, and the notification's error bytes are passed
          // into the lookup too.
          String value = source.getVariable(environmentValue, "", error);
          // Any non-empty error sends this variable to the error hook; an empty one sends it to
          // the plain hook.
          if (error.size() != 0) {
            Logger.debug(this, "Environment value changed: " + environmentValue.name() + " = " + value + " [" + error + "]");
            onEnvironmentChangedWithError(environmentValue, value, error);
          } else {
            Logger.debug(this, "Environment value changed: " + environmentValue.name() + " = " + value);
            onEnvironmentChanged(environmentValue, value);
          }
        }
      }
    });
  }

  protected abstract void onEnvironmentChanged(ThinEnvironment environment, String value);

  protected abstract void onEnvironmentChangedWithError(ThinEnvironment environment, String value, ByteString error);
}
