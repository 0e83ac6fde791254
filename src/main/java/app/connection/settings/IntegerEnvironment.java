/*
 * Integer setting defaulting to 0 whose only registered key is the empty one.
 */
package app.connection.settings;

public class IntegerEnvironment extends EnvironmentValue<Integer>
{
  @Override
  protected void registerStates() {

  }

  @Override
  protected Integer defaultValue() {
    return 0;
  }
}
