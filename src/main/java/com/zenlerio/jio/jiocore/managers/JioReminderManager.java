/*
 * Reminder handler that reports zero items and completes immediately. initItemCountAsync reports a
 * count of 0, start signals class completion at once with the current status, and cancel and error
 * set mTransferStatus to 3 and 4. Received objects are wrapped in JioReminderObject and handed to
 * saveReminder, while the progress and processed counters advance toward mClassItemsTotal.
 */
package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.objects.JioReminderObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

public class JioReminderManager extends JioDataManager {
	
	private static final Logging LOG = Logging.getInstance();
    
    private static final String CLASS_LABEL = "Reminders";
    private static final int CLASS_TYPE = 5;
    private static final int CLASS_VERSION = 1;
    
    
    @Override
    public int classType() {
        return CLASS_TYPE;
    }

    @Override
    public int classVersion() {
        return CLASS_VERSION;
    }

    @Override
    public String classLabel() {
        return CLASS_LABEL;
    }    
    
    private static final int[] SUPPORTED_DATA_TYPES = { CLASS_TYPE };
    @Override
    public int[] getSupportedDataTypes() { return SUPPORTED_DATA_TYPES; }

	@Override
    public void initItemCountAsync(DataManagerListener listener)
    {
    	try {
    		// The total is fixed at 0; an exception from the listener is printed rather than
    		// propagated.
    		mClassItemsTotal = 0;
    		listener.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);       	
    	}
    	catch(Exception x) {
    		x.printStackTrace();
    	}
    }
	
    @Override
    public void start()
    {
        // Completion is reported without sending anything; the status passed on is whatever cancel
        // or error last set, or its initial value.
        mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
    }

	@Override
    public void cancel()
    {
LOG.i("JioDataManager", "CANCEL TRANSFER");
    	mTransferStatus = 3;
    }
    
    @Override
    public void error()
    {
LOG.d("JioDataManager", "ERROR IN TRANSFER");
    	mTransferStatus = 4;
    }
    
    @Override
    public void reset()
    {
LOG.d("JioDataManager", "RESET TRANSFER");
    	mClassItemsTransferred = 0;
    	// Both counters must be cleared before a new session because completion depends on the
    	// processed count matching the total.
    	mClassItemsProcessed = 0;
    }
    
    private int mClassItemsProcessed = 0;
  	private int mClassItemsTransferred = 0;
    
	@Override
	public void handleObjectReceived(JioTransferObject transferObject)
	{		
		JioReminderObject wallPost = new JioReminderObject(transferObject.getJson());
		saveReminder(wallPost);
		
		// Pre-increment, so the first object reports progress 1.
		mDataManagerInterface.transferClassProgress(CLASS_TYPE, ++mClassItemsTransferred);
		
		mClassItemsProcessed++;
		// After initItemCountAsync sets the total to 0, the processed count starts at 1 and does
		// not match it.
		if(mClassItemsProcessed == mClassItemsTotal) {
			mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
		}
 		LOG.i("JioDataManager", "handleObjectReceived() processed " + mClassItemsProcessed + " of " + mClassItemsTotal);
 	}
		
	private void saveReminder(JioReminderObject reminder)
	{	
	}	
	
}
