// Stand-in for Google Play services' ConnectionResult: why a location client could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
