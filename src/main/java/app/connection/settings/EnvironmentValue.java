/*
 * Typed setting that is set either directly or by a string key looked up among registered states.
 * Each change fires the old and new values.
 */
package app.connection.settings;

import app.observe.PairSignal;
import app.util.Logger;

import java.util.LinkedHashMap;

public abstract class EnvironmentValue<T>
{
  private LinkedHashMap<String, T> states = new LinkedHashMap<>();

  private T value;

  public PairSignal<T, T> changeNotifier = new PairSignal<>();

  public EnvironmentValue()
  {
    this.value = defaultValue();

    // The empty key is mapped to the default before subclasses register theirs, so a subclass that
    // registers "" replaces it.
    addState("", this.value);
    registerStates();
  }

  protected abstract void registerStates();

  protected abstract T defaultValue();

  protected void addState(String key, T state)
  {
    this.states.put(key, state);
  }

  public T getValue()
  {
    return value;
  }

  public void setByKey(String key)
  {
    T previousValue = value;

    if (this.states.containsKey(key)) {
      value = this.states.get(key);
      // Fires even when the new value equals the old one, as setValue does.
      changeNotifier.fire(previousValue, value);
    } else {
      Logger.warning(this, "Unable to match environmentValue [" + key + "] to a state.");
    }
  }

  public void setValue(T value) {
    T previousValue = this.value;

    this.value = value;
    changeNotifier.fire(previousValue, this.value);
  }
}
