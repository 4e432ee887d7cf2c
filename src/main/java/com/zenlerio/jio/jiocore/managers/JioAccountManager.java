package com.zenlerio.jio.jiocore.managers;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioAccountObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/*******************************************************************************
 * JioAccountManager will retrieve accounts from the source device and 
 * collect them on the target device.
 ******************************************************************************/

public class JioAccountManager extends JioDataManager {
  
  public ArrayList<Account> mAccounts; // source accounts list
  public ArrayList<JioAccountObject> mJioAccounts; // target accounts list
  private static final String TAG = "JioAccountManager";
  private static final Logging LOG = Logging.getInstance();
  
  private static final int[] SUPPORTED_DATA_TYPES = {1};
  private static final int CLASS_TYPE = 1;
  private static final int CLASS_VERSION = 1;
  private static final String CLASS_LABEL = "Accounts";
  private int mClassItemsProcessed = 0;
  private int mClassItemsTransferred = 0;
  
  @Override
  public int[] getSupportedDataTypes() {
    return SUPPORTED_DATA_TYPES;
  }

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
  
  @Override
  public void initItemCountAsync(DataManagerListener listener) {    
    try {      
      mClassItemsTotal = 0;
      AccountManager accountManager = AccountManager.get(sContext);
      Account[] accounts = accountManager.getAccounts();
      mAccounts = new ArrayList<Account>(accounts.length);
      for (int i = 0; i < accounts.length; i++) {
        Account account = accounts[i];
        mAccounts.add(account);
        mClassItemsTotal++;
      }

      // report the total number of items in the class 
      listener.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);
    }
    catch(Exception e) {
			e.printStackTrace();
    }
  }
  
  @Override
  public void start() {
    // get a reference to the Jio replication client that will send items 
    // to the target device
    JioReplicationClient repClient = JioReplicationClient.getInstance();
    
    mTransferStatus = 0;
    mClassItemsTransferred = 0;
    boolean bReplicated;
    try {

    	for (Account account : mAccounts) {
				// stop when the transfer has been cancelled
				if (mTransferStatus == 3) {
					return;
				}
    	  bReplicated = false;
    	  try {

      	  JSONObject jsonObject = new JSONObject();
      	  jsonObject.put("key.account.name", account.name);
      	  jsonObject.put("key.account.type", account.type);
        		
      	  JioAccountObject jioAccount = new JioAccountObject(jsonObject);
    		// replicate the account 
        bReplicated = replicate(jioAccount);
    	  }
    	  catch(Exception e) {
          LOG.e(TAG, "problem transferring account: " + account);
    	  }
        // update the progress indicator
        mDataManagerInterface.transferClassProgress(CLASS_TYPE, 
            bReplicated ? ++mClassItemsTransferred : mClassItemsTransferred);
			}
    }
    catch(Exception e) {
      LOG.e(TAG, "problem replicating accounts: " + e.toString());
      mTransferStatus = 4;
    }
    finally {
      // report that the transfer is complete
      mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus );      
    }
  }

  @Override
  public void cancel() {
    LOG.i(TAG, "CANCEL TRANSFER");
    mTransferStatus = 3;
  }
  
  @Override
  public void error() {
    LOG.d(TAG, "ERROR IN TRANSFER");
    mTransferStatus = 4;
  }  
  
  @Override
  public void reset() {
    LOG.d(TAG, "RESET TRANSFER");
    mClassItemsTransferred = 0;
    mClassItemsProcessed = 0;
  }
  
  @Override
  public void handleObjectReceived(JioTransferObject transferObject) {
    // cast the argument type to JioAccountObject
    JioAccountObject jioAccount = new JioAccountObject(transferObject.getJson());

    // save the item and update the progress indicator
    saveAccount(jioAccount);     
    mDataManagerInterface.transferClassProgress(CLASS_TYPE, ++mClassItemsTransferred);
    // increment the number of items processed
    mClassItemsProcessed++;
    
    // report that the transfer is complete
    if (mClassItemsProcessed == mClassItemsTotal) {
      mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
    }
    LOG.i(TAG, "handleObjectReceived() processed "+mClassItemsProcessed+" of "+ mClassItemsTotal);
  }
  
  private void saveAccount(JioAccountObject jioAccount) {
    if (mJioAccounts == null) {
      mJioAccounts = new ArrayList<JioAccountObject>();
    }
    
    mJioAccounts.add(jioAccount);
  }
}
