/*
 * Copies call-log entries between devices. On the sending side, start() reads every call-log row
 * newest first, wraps each one as a JSON-backed CallLogObject and passes it to
 * JioReplicationClient. On the receiving side, handleObjectReceived() writes each arriving object
 * into the local call log, updating a matching row or inserting a new one. Both sides report item
 * progress and completion through mDataManagerInterface. mTransferStatus is shared across calls:
 * start() sets it to 0, cancel() to 3 and error() to 4, and its value goes out with the completion
 * report. The receive counters are cleared only by reset().
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.CallLogObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import org.json.JSONObject;

/*******************************************************************************
 * JioCallLogManager will retrieve call logs from the source device and 
 * save them on the target device.
 ******************************************************************************/
public class JioCallLogManager extends JioDataManager {
  private static final String TAG = "JioCallLogManager";
  private static final Logging LOG  = Logging.getInstance();
  
  /**
   * Holds only this manager's own class type.
   */
  private static final int[] SUPPORTED_DATA_TYPES = {9};
  private static final int CLASS_VERSION = 1;
  private static final int CLASS_TYPE = 9;
  private static final String CLASS_LABEL = "Call Logs";
  
  /**
   * Counts received objects whether or not they were saved. handleObjectReceived() compares it
   * with mClassItemsTotal to decide when to report completion.
   */
  private int mClassItemsProcessed = 0;
  /**
   * Counts items sent or saved successfully. Every progress report carries this value.
   */
  private int     mClassItemsTransferred = 0;
  /**
   * Only logged and cleared here.
   */
  private long    mBytesTransferred = 0;
  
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
  public int[] getSupportedDataTypes() {
    return SUPPORTED_DATA_TYPES;
  }
  
  @Override
  public void initItemCountAsync(DataManagerListener listener) {
    Context context = JioSwitchApplication.getAppContext();
    try {
      // Queries full rows with no projection, because only the row count is used.
      Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
      // If the query returns null, mClassItemsTotal keeps its previous value and that value is
      // reported.
      if (cursor != null) {
        mClassItemsTotal = cursor.getCount();
        cursor.close();
      }
      
      // Runs on the calling thread. If the query throws, the listener is never called.
      listener.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);
    }
    catch(Exception e) {
      e.printStackTrace();
    }

  }
   
  @Override

  public void start() {
    JioReplicationClient repClient = JioReplicationClient.getInstance();
    Context context = JioSwitchApplication.getAppContext();
    Cursor rs =  null;  // resultset (call logs)

    String[] strFields = {
      android.provider.CallLog.Calls.NUMBER,
      android.provider.CallLog.Calls.CACHED_NAME,
      android.provider.CallLog.Calls.DATE,
      android.provider.CallLog.Calls.TYPE,
      android.provider.CallLog.Calls.NEW,          
      android.provider.CallLog.Calls.DURATION,
      android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
      android.provider.CallLog.Calls.CACHED_NUMBER_LABEL
    };
    String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

    // Clearing the status lets a new run proceed even after an earlier cancel() left it at 3.
    mTransferStatus = 0;
    try {
      // Get the call logs
      rs=context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
        
      // Also sets mClassItemsTotal to the row count. With zero rows the loop is skipped, but the
      // finally block still reports completion.
      if (rs != null && (mClassItemsTotal = rs.getCount()) > 0) {
        // variable to check item transfer success
        boolean bReplicated;
        // start the items transferred count at zero
        mClassItemsTransferred = 0;
        // walk the call logs until done or cancelled
        while (rs.moveToNext() && mTransferStatus != 3) {
          bReplicated = false;
          try {
            // Call Log attributes
            String cNumber = rs.getString(rs.getColumnIndex(android.provider.CallLog.Calls.NUMBER)); 
            String cName = rs.getString(rs.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
            Long date = rs.getLong(rs.getColumnIndex(android.provider.CallLog.Calls.DATE));
            String cType = rs.getString( rs.getColumnIndex(android.provider.CallLog.Calls.TYPE));
            int cNew = rs.getInt(rs.getColumnIndex(android.provider.CallLog.Calls.NEW));
            long cDuration = rs.getLong(rs.getColumnIndex(android.provider.CallLog.Calls.DURATION));
            String cNumberType = rs.getString(rs.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE));
            String cNumberLabel = rs.getString(rs.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL));

            // create a call log JSON object to send over JIO
            JSONObject jsonObject = new JSONObject();
            // add the call log attributes to the JSON object
            jsonObject.put("number", cNumber);
            jsonObject.put("cached_name", cName);
            jsonObject.put("date", date);
            jsonObject.put("type", cType);
            jsonObject.put("new", cNew);
            jsonObject.put("duration", cDuration);
            jsonObject.put("cached_number_type", cNumberType);
            jsonObject.put("cached_number_label", cNumberLabel);
            // create a JIO class wrapper for the JSON object
            CallLogObject jioCallLog = new CallLogObject(jsonObject);
            // replicate the calllog 
            bReplicated = repClient.replicate(jioCallLog);
          }
          catch(Exception e) {
            LOG.e(TAG, "problem transferring call log: " + e.toString());
          }
          // update the progress indicator
          mDataManagerInterface.transferClassProgress(CLASS_TYPE,  
                bReplicated ? ++mClassItemsTransferred : mClassItemsTransferred);
        }
      }
    }
    catch(Exception e){
      LOG.e(TAG, "problem replicating calendars: " + e.toString()); 
      // A failure of the query or the cursor walk marks the run as status 4.
      mTransferStatus = 4;
    }
    finally {
      // report that the transfer is complete
      mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
      if (rs != null) {
        rs.close();
      }
    }
  }

  public void cancel() {
    
    LOG.d(TAG, "CANCEL TRANSFER");

    // Read by the loop condition in start(), which stops before the next row.
    mTransferStatus = 3;

  }
  
  @Override
  public void error() {
    LOG.d(TAG, "ERROR IN TRANSFER");
    mTransferStatus = 4;
  }
   
  /**
   * Leaves mTransferStatus and mClassItemsTotal as they are.
   */
  public void reset() {
    LOG.d(TAG, "RESET TRANSFER"
      + " was mClassItemsTransferred=" + mClassItemsTransferred
      + ", mBytesTransferred=" + mBytesTransferred);

    mClassItemsTransferred = 0;
    mBytesTransferred = 0;
    mClassItemsProcessed = 0;
  }

  @Override
  public void handleObjectReceived(JioTransferObject transferObject) {
    // wrap the received JSON as a call log object
    CallLogObject jioCallLog = new CallLogObject(transferObject.getJson());
    // save the item and update the progress indicator
    boolean bSaved = saveCallLog(jioCallLog);     
    // saveCallLog() returns true on every path, so each received object advances the count.
    mDataManagerInterface.transferClassProgress(CLASS_TYPE, 
      bSaved ? ++mClassItemsTransferred : mClassItemsTransferred);
    
    LOG.i(TAG, "handleObjectReceived call log saved? " + bSaved
      + ", mClassItemsTransferred=" + mClassItemsTransferred
      + ", mDataManagerInterface=" + mDataManagerInterface);

    // increment the number of items processed
    mClassItemsProcessed++;
    // report that the transfer is complete
    if (mClassItemsProcessed == mClassItemsTotal) {
      mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
    }
    LOG.i(TAG, "handleObjectReceived() processed "+mClassItemsProcessed+" of "+ mClassItemsTotal);
  }
  
  private boolean saveCallLog(CallLogObject jioCallLog) {
    // values from this call log
    String number = jioCallLog.getNumber();
    String name = jioCallLog.getCachedName();
    String numberType = jioCallLog.getCachedNumberType();
    String numberLabel = jioCallLog.getCachedNumberLabel();
    Long date = jioCallLog.getDate();
    Long duration = jioCallLog.getDuration();
    Integer type = jioCallLog.getType();
    Integer isNew = jioCallLog.getNewFlag();
    
    // update the common column values for both insert and update
    ContentValues ccValues = new ContentValues();
    ccValues.put(CallLog.Calls.NUMBER, number);
    ccValues.put(CallLog.Calls.DATE, date);
    ccValues.put(CallLog.Calls.DURATION, duration);
    ccValues.put(CallLog.Calls.TYPE, type);
    ccValues.put(CallLog.Calls.NEW, isNew);
    ccValues.put(CallLog.Calls.CACHED_NAME, name);
    ccValues.put(CallLog.Calls.CACHED_NUMBER_TYPE, numberType);
    ccValues.put(CallLog.Calls.CACHED_NUMBER_LABEL, numberLabel);
        
    // add/update the call log item
    ContentResolver cr = JioSwitchApplication.getAppContext().getContentResolver();
    if (cr != null) {
      // match an existing entry by number, date and type
      String[] callsProjection = {CallLog.Calls.NUMBER,
        CallLog.Calls.DATE,
        CallLog.Calls.TYPE};
      // An existing entry is identified by number, date and type. For date 5000 and type 2, the
      // arguments are the number, "5000" and "2".
      String callsSelection = android.provider.CallLog.Calls.NUMBER + "=? AND " + 
                              android.provider.CallLog.Calls.DATE   + "=? AND " +
                              android.provider.CallLog.Calls.TYPE   + "=?";
      
      String strType = String.valueOf(type);
      String[] selectionArgs = {number, String.valueOf(date), strType};

      Cursor rsItem = cr.query(CallLog.Calls.CONTENT_URI, callsProjection, callsSelection, selectionArgs, null);
      boolean isUpdate = false;
      
      // determine whether to insert or update
      if (rsItem != null && rsItem.getCount() > 0) {
        isUpdate = true;    
      }

      // update the existing item
      if (isUpdate) {
        // Uses the same selection, so every matching row is overwritten with the received values.
        int numRowsUpdated = cr.update(CallLog.Calls.CONTENT_URI, ccValues, callsSelection, selectionArgs);
        LOG.d(TAG, "numRowsUpdated=" + numRowsUpdated);
      }
      // insert  a new item
      else {
        Uri newRowUri = cr.insert(CallLog.Calls.CONTENT_URI, ccValues);
        LOG.d(TAG, "newRowUri=" + newRowUri);
      }
      
      // The cursor was used only for its count and is closed after the write.
      if (rsItem != null) {
        rsItem.close();
      }
    }
    // The result is true on every path, including when no resolver is available or the insert
    // returns null.
    return true;
  }
  
}
