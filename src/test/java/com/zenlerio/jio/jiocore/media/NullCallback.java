package com.zenlerio.jio.jiocore.media;

/** Test helper: a TransferCallback that ignores every call. */
class NullCallback implements TransferCallback {
    public void transferClassItemProgress(int dataType, int itemsTransferred) { }
    public void transferCompleteForDataClass(int dataType, int transferStatus) { }
    public void transferClassStatus(int dataType, String status) { }
    public void transferCompleteForFile(int dataType, String itemName, long itemSize) { }
    public void transferStartForFile(int dataType, String itemName, long startOffset, long itemSize) { }
    public void transferByteProgress(int dataType, long size) { }
    public void onActiveChanged(boolean active) { }
    public void onTransferStarted() { }
    public void onTransferStopped() { }
    public void onTransferFinished() { }
}
