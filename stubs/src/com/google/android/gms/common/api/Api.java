// Stand-in for com.google.android.gms.common.api.Api (Google Play services): the token of an API handed
// to GoogleApiClient.Builder.addApi; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
