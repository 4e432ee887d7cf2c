/*
 * Checked exception that carries only a message string.
 */
package com.zenlerio.jio.jioswitch.utils;

public class AppException
  extends Exception
{
  public AppException(String message)
  {
    super(message);
  }
}
