// Plain stand-in for Google's com.google.android.gms.common.api.Api: names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
