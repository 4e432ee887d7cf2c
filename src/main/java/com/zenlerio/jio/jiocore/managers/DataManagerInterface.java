/*
 * Callbacks through which a data manager reports per-class status, item progress, byte progress
 * and completion to its caller.
 */
package com.zenlerio.jio.jiocore.managers;

public interface DataManagerInterface {
  public void transferClassStatus(int classType, String statusStr);
  public void transferClassProgress(int classType, int classRecordsTransferred);
  public void transferCompleteForDataClass(int classType, int status);
  public void transferByteProgress(int classType, long classBytesTransferred);
  public void transferCompleteforFile(int classType, long totalBytesReceived);
	}
