/*
 * Holds the app's custom permission name as a compile-time constant.
 */
package com.obdavik;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.obdavik.permission.MAPS_RECEIVE";
  }
}
