/*
 * Immutable pairing of a Uri with a file string, both fixed at construction.
 */
package com.jalvevan.fieldservice.beans;

import android.net.Uri;

public class CaptureData {
  private final Uri uri;
  private final String file;

  public CaptureData(Uri uri, String file) {
    this.uri = uri;
    this.file = file;
  }

  public Uri getUri() {
    return uri;
  }

  public String getFile() {
    return file;
  }
}
