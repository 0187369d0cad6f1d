/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (a device service, plain
 * stand-in): the type of LocationServices.API, passed to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {
}
