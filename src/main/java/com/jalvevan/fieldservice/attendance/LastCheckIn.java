/*
 * Immutable snapshot of a user name and that user's last attendance status string, used to decide
 * whether a work order may start.
 */
package com.jalvevan.fieldservice.attendance;

public class LastCheckIn {
  private final String username;
  private final String lastCheckIn;

  public LastCheckIn(String username, String lastCheckIn) {
    this.username = username;
    this.lastCheckIn = lastCheckIn;
  }

  public String getUsername() {
    return username;
  }

  public String getLastCheckIn() {
    return lastCheckIn;
  }

  public boolean isLastCheckInSet () {
    return lastCheckIn != null && !lastCheckIn.isEmpty();
  }

  /**
   * True only when the status is CHECK_IN or IN_TRANSIT. Null, empty or any other status returns
   * false.
   */
  public boolean cantStartWorkOrder() {
    return isLastCheckInSet() && (
      Utils.ATTENDANCE_CHECK_IN.equals(lastCheckIn) ||
      Utils.ATTENDANCE_IN_TRANSIT.equals(lastCheckIn));
  }
}
