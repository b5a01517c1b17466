/*
 * Defines the attendance status strings and reads the current user's last status from the
 * "myPrefs" shared preferences, stored under a per-user key.
 */
package com.jalvevan.fieldservice.attendance;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
  public static final String PREF_PREFIX = "CHECK_IN_";

  public static final String ATTENDANCE_CHECK_IN = "CHECK_IN";
  public static final String ATTENDANCE_CHECK_OUT = "CHECK_OUT";
  public static final String ATTENDANCE_BREAK_STARTS = "BREAK_STARTS";
  public static final String ATTENDANCE_BREAK_ENDS = "BREAK_ENDS";
  public static final String ATTENDANCE_IN_JOB = "IN_JOB";
  public static final String ATTENDANCE_IN_TRANSIT = "IN_TRANSIT";

  public static LastCheckIn getLastCheckIn(Context context) {
    SharedPreferences preferences = context
      .getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    String username = preferences.getString("USERNAME", "");
    String key = PREF_PREFIX + username;
    // This stays null when no username is stored, so the returned LastCheckIn reports not set. A
    // stored user with no entry gets "" instead. For example, user "tech1" reads the key
    // "CHECK_IN_tech1".
    String lastCheckIn = null;

    if (!username.isEmpty()) {
      lastCheckIn = preferences.getString(key, "");
    }

    return new LastCheckIn(username, lastCheckIn);
  }
}
