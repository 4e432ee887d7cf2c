package com.zenlerio.jio.jioswitch.utils;

/**
 * Receives changes to an integer code (the data type whose items are being added) and three
 * separate boolean flags: selection screen active, adding items, and new transfer.
 */
public abstract interface StatusListener
{
  public abstract void onCodeChanged(int code);
  
  public abstract void onActiveChanged(boolean value);
  
  public abstract void onOptionChanged(boolean value);

  public abstract void onStateChanged(boolean value);
}
