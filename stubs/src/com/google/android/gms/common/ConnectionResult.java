// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the stand-in
// GoogleApiClient never fails to connect, so none is ever made; callers only name the type.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
