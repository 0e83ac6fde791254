/*
 * Boolean setting: key "0" gives false, key "1" gives true, and the empty key gives the default,
 * false.
 */
package app.connection.settings;

public class BooleanEnvironment extends EnvironmentValue<Boolean>
{
  @Override
  protected void registerStates() {
    addState("0", false);
    addState("1", true);
  }

  @Override
  protected Boolean defaultValue() {
    return false;
  }
}
