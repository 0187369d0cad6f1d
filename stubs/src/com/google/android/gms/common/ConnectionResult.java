/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (a device
 * service, plain stand-in): only the type of onConnectionFailed's parameter; the stand-in
 * connection never fails.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
