package com.zenlerio.jio.jiocore.media;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.JsonItem;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/*******************************************************************************
 * AccountTransferTask will retrieve accounts from the source device and 
 * collect them on the target device.
 ******************************************************************************/

public class AccountTransferTask extends DataManager {
  
  public ArrayList<Account> mAccounts; // source accounts list
  public ArrayList<JsonItem> mJioAccounts; // target accounts list
  private static final String TAG = "JioAccountManager";
  private static final transient FileLogger LOG = FileLogger.getInstance();
  
  private static final int[] SUPPORTED_DATA_TYPES = {1};
  private static final int CLASS_TYPE = 1;
  private static final int CLASS_VERSION = 1;
  private static final String CLASS_LABEL = "Accounts";
  
  @Override
  public int[] getDataTypes() {
    return SUPPORTED_DATA_TYPES;
  }

  @Override
  public int getDataType() {
    return CLASS_TYPE;
  }

  @Override
  public int getOrder() {
    return CLASS_VERSION;
  }

  @Override
  public String getName2() {
    return CLASS_LABEL;
  }
  
  @Override
  public void countItems(ProgressListener listener) {    
    try {      
      itemsTotal = 0;
      AccountManager accountManager = AccountManager.get(JioSwitchApplication.getAppContext());
      Account[] accounts = accountManager.getAccounts();
      mAccounts = new ArrayList<Account>(accounts.length);
      for (int i = 0; i < accounts.length; i++) {
        Account account = accounts[i];
        mAccounts.add(account);
        itemsTotal++;
      }

      // report the total number of items in the class 
      listener.onProgress(CLASS_TYPE, itemsTotal, 0);
      countReady = true;
    }
    catch(Exception e) {
			e.printStackTrace();
    }
  }
  
  @Override
  public void transfer() {
    // get a reference to the Jio replication client that will send items 
    // to the target device
    JioReplicationClient repClient = JioReplicationClient.getInstance();
    
    transferStatus = 0;
    itemsTransferred = 0;
    boolean bReplicated;
    try {

    	for (Account account : mAccounts) {
				// stop when the transfer has been cancelled
				if (transferStatus == 3) {
					return;
				}
    	  bReplicated = false;
    	  try {

      	  JSONObject jsonObject = new JSONObject();
      	  jsonObject.put("key.account.name", account.name);
      	  jsonObject.put("key.account.type", account.type);
        		
      	  JsonItem jioAccount = new JsonItem(jsonObject);
    		// replicate the account 
        bReplicated = repClient.replicate(jioAccount);
    	  }
    	  catch(Exception e) {
          LOG.error(TAG, "problem transferring account: " + account);
    	  }
        // update the progress indicator
        listener.transferClassItemProgress(CLASS_TYPE, 
            bReplicated ? ++itemsTransferred : itemsTransferred);
			}
    }
    catch(Exception e) {
      LOG.error(TAG, "problem replicating accounts: " + e.toString());
      transferStatus = 4;
    }
    finally {
      // report that the transfer is complete
      listener.transferCompleteForDataClass(CLASS_TYPE, transferStatus );      
    }
  }

  @Override
  public void cancelTransfer() {
    LOG.info(TAG, "CANCEL TRANSFER");
    transferStatus = 3;
  }
  
  public void error() {
    LOG.debug(TAG, "ERROR IN TRANSFER");
    transferStatus = 4;
  }  
  
  @Override
  public void resetTransfer() {
    LOG.debug(TAG, "RESET TRANSFER");
    itemsTransferred = 0;
    itemsProcessed = 0;
  }
  
  @Override
  public synchronized void onObjectReceived(JioTransferObject transferObject) {
    // the account arrives as a plain JsonItem (type 1)
    JsonItem jioAccount = (JsonItem) transferObject;

    // save the item and update the progress indicator
    saveAccount(jioAccount);     
    if (listener != null) listener.transferClassItemProgress(CLASS_TYPE, ++itemsTransferred);
    // increment the number of items processed
    itemsProcessed++;
    
    // report that the transfer is complete
    if (itemsProcessed == itemsTotal && listener != null) {
      listener.transferCompleteForDataClass(CLASS_TYPE, transferStatus);
    }
    LOG.info(TAG, "handleObjectReceived() processed "+itemsProcessed+" of "+ itemsTotal);
  }
  
  @Override
  public void transferUris(ProgressListener progressListener, ArrayList<Uri> uris) {
    // no files in this class
  }

  @Override
  public String getSummary() {
    return "[Accounts: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + itemsTotal + "]";
  }

  @Override
  public String[] getPermissions() {
    return new String[] { android.Manifest.permission.GET_ACCOUNTS };
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  private void saveAccount(JsonItem jioAccount) {
    if (mJioAccounts == null) {
      mJioAccounts = new ArrayList<JsonItem>();
    }
    
    mJioAccounts.add(jioAccount);
  }
}
