/*
 * Callback contract for replication transfer events: setup, screen changes, errors, restart,
 * cancellation and completion. Each method matches a signature in JioReplicationEngineDelegate.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;

public interface JioReplicationClientDelegate {
	public void didReceiveExchangeClassDefinitions();
	public void didReceivePrepareToReceive(JioProgressSetupObject progressSetupObject);
	public void didReceiveShowScreen(int screen);
	public void handleTransferError(int code);
    void handleTransferRestart();
    public void didReceiveTransferCancel();
    public void didReceiveTransferComplete();
}
