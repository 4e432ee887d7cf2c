/*
 * Callback contract for a replication engine, covering picture pairing, setup, received objects,
 * per-file confirmation, progress and results, and the end states of a transfer. It repeats all
 * seven callbacks of JioReplicationClientDelegate and adds the pairing, object and file callbacks.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

public interface JioReplicationEngineDelegate {
	public void showPicturePairing();
	public void receivedCompletePicturePairing();
	public void didReceiveExchangeClassDefinitions();
	public void didReceivePrepareToReceive(JioProgressSetupObject progressSetupObject);
	public void didReceiveShowScreen(int screen);
	public void didReceiveObject(final JioTransferObject object);
    public void handleFileConfirmed(final String path, final long offset);
    public void handleFileProgress(long offset);
    /**
     * Sent and received file results share one shape: name, identifier bytes, size and an integer
     * status.
     */
    public void handleFileSent(String filename, byte[] fileID, long fileSize, int status);
    public void handleFileReceived(String filename, byte[] fileID, long fileSize, int status);
	public void handleTransferError(final int status);
    void handleTransferRestart();
    public void didReceiveTransferCancel();
    public void didReceiveTransferComplete();
}
