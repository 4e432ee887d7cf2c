package com.zenlerio.jio.jioswitch.utils;

/**
 * Receives the data type whose items are being added and three separate boolean flags:
 * selection screen active, whether the class's own selection screen is shown, and new transfer.
 */
public abstract interface StatusListener
{
  public abstract void onDataClassSelected(int dataType);
  
  public abstract void setSelectionEnabled(boolean value);
  
  public abstract void setNeedsIndividualScreen(boolean value);

  public abstract void setNewTransfer(boolean value);
}
