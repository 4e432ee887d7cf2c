/*
 * Builds a fixed table of six string values under keys 0 through 5. Each call returns a new
 * SparseArray, so callers may change their copy.
 */
package com.zenlerio.jio.otg.transfer;

import android.util.SparseArray;

public class AppInfo
{
  /** returns information about current app */
  public SparseArray<String> getAppDetails() {
    SparseArray<String> info = new SparseArray<>();
    info.put(0, "Examplecorp");
    info.put(1, "Transferly");
    info.put(2, "Hi-speed content transfer");
    info.put(3, "0.3");
    info.put(4, "http://www.vendor.example");
    info.put(5, "42");
    return info;
  }
}
