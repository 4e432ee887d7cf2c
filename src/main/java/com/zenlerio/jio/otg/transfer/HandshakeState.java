package com.zenlerio.jio.otg.transfer;

import java.util.BitSet;

/**
 * Two flags (0 and 1) that together mark completion.
 * Not thread safe.
 */
public class HandshakeState
{
  private final BitSet flags = new BitSet(2);

  /**
   * @param flag flag to set
   * @return true if this call set a new flag and both flags are now set
   */
  public boolean setFlag(int flag)
  {
    // Comparing the count before and after means setting an already-set flag returns false, so
    // completion is reported only once.
    int before = flags.cardinality();
    // A negative flag makes BitSet throw IndexOutOfBoundsException.
    flags.set(flag);
    return before != flags.cardinality() && isComplete();
  }

  public void clearSecondFlag()
  {
    flags.clear(1);
  }

  public void clearFirstFlag()
  {
    flags.clear(0);
  }

  /**
   * @return true if the second flag has been set
   */
  public boolean isSecondFlagSet()
  {
    return flags.get(1);
  }

  /**
   * @return true when both flags have been set
   */
  public boolean isComplete()
  {
    return isFirstFlagSet() && isSecondFlagSet();
  }

  /**
   * @return true if the first flag has been set
   */
  public boolean isFirstFlagSet()
  {
    return flags.get(0);
  }

  /**
   * Prepare for new use
   */
  public void reset()
  {
    flags.clear();
  }
}
