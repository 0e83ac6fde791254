package app.thin.protocol;

import app.util.Defaults;

import java.util.Date;
import java.util.TimeZone;

/**
 * Control channel that supplies this client's environment variables.
 */
public class ClientEnvironment extends ThinControl {

  /**
   * Fills in the environment variables of this client
   *
   * @param environmentHandler Environment handler that will store the result
   */
  public void fillEnvironment(EnvironmentHandler environmentHandler) {
    // This client always reports version "2.2".
    environmentHandler.setVariable(ThinEnvironment.ENV_CLIENT_VERSION, "2.2", Defaults.EMPTY_BYTE_STRING, false);
    // Milliseconds are converted to seconds and include daylight saving at the current instant.
    // For example, UTC+2 gives 7200000 / 1000 = 7200.
    int timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    environmentHandler.setVariable(ThinEnvironment.ENV_TIME_OFFSET, Integer.toString(timeOffset),
        Defaults.EMPTY_BYTE_STRING, false);
    // Seconds since the epoch, taken at the time the environment is filled.
    environmentHandler.setVariable(ThinEnvironment.ENV_CLIENT_TIMESTART, String.valueOf(
        System.currentTimeMillis() / 1000), Defaults.EMPTY_BYTE_STRING, false);
    // The short zone name follows whether daylight saving is in effect right now.
    environmentHandler.setVariable(ThinEnvironment.ENV_TIME_TZNAME,
        TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()),
            TimeZone.SHORT),
            Defaults.EMPTY_BYTE_STRING, true);
  }
}
