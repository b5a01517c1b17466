/*
 * Captures the stored username and password at construction and derives a time-stamped signature
 * from them.
 */
package com.jalvevan.fieldservice.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvevan.fieldservice.Utilities;

import java.util.Date;

public class SignatureData {
  private final String username;
  private final String password;
  private final String signature;
  private final String timestamp;

  public SignatureData(Context context) {
    long ts = new Date().getTime();
    SharedPreferences preferences = context
      .getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    username = preferences.getString("USERNAME", null);
    password = preferences.getString("PASSWORD", null);
    // The signature is getMD5 of the username, getMD5 of the password and the millisecond ts,
    // joined by colons. It is null if either credential is missing.
    signature = username != null && password != null ? Utilities
      .getMD5(getUsername() + ":" + Utilities.getMD5(getPassword()) + ":" + ts) : null;
    // Holds the same ts value that went into the signature.
    timestamp = String.valueOf(ts);
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getSignature() {
    return signature;
  }

  public String getTimestamp() {
    return timestamp;
  }
}
