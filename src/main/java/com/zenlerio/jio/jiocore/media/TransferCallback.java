package com.zenlerio.jio.jiocore.media;

/**
 * Receives the progress of one data manager's transfer. BasePeerTransferActivity implements it
 * and hands itself to DataManager.setListener.
 */
public interface TransferCallback {

	public void transferClassItemProgress(int dataType, int itemsTransferred);

	public void transferCompleteForDataClass(int dataType, int transferStatus);

	/**
	 * Carries a status text such as "REPLICATING n/m", "TRANSFERRING" or "ERROR", or null once
	 * the data class is done.
	 */
	public void transferClassStatus(int dataType, String status);

	public void transferCompleteForFile(int dataType, String itemName, long itemSize);

	public void transferStartForFile(int dataType, String itemName, long startOffset, long itemSize);

	public void transferByteProgress(int dataType, long size);

	public void onActiveChanged(boolean active);

	public void onTransferStarted();

	public void onTransferStopped();

	public void onTransferFinished();
}
