package com.zenlerio.jio.jioswitch.utils;

/**
 * Receives changes to an integer code and two separate boolean flags.
 */
public abstract interface StatusListener
{
  public abstract void onCodeChanged(int code);
  
  public abstract void onFlagF(boolean value);
  
  public abstract void onFlagH(boolean value);
}
