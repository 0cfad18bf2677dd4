/*
 * Checked exception that wraps lower-level failures, such as errors while parsing gauge XML
 * resources.
 */
package com.garmin.android.apps.mech.device.exception;

public class EcoRouteException extends Exception {

  private static final long serialVersionUID = 5033614441890131212L;

  public EcoRouteException(String message, Throwable cause) {
    super(message, cause);
  }

  public EcoRouteException(Throwable cause) {
    super(cause);
  }
}
