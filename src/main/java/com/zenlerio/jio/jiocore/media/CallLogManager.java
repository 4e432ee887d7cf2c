/*
 * Copies the device call log between the two sides of a replication session. On the sending side,
 * transfer reads every call log row through the content resolver, packs each into a JSON-backed
 * CallLogObject, hands it to JioReplicationClient, and reports per-row progress and a final status
 * to the listener. On the receiving side, onObjectReceived checks the call log permissions and
 * writes each arriving row with insertCallLog. That method updates a row with the same number,
 * date and type, or inserts a new one. Both paths share the inherited counters itemsTotal,
 * itemsProcessed and itemsTransferred, which getSummary reports and resetTransfer partly clears.
 */
package com.zenlerio.jio.jiocore.media;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.CallLogObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallLogManager extends DataManager {

    private static final transient FileLogger logger = FileLogger.getInstance();

	// data type 9: call logs
	private static final int[] dataTypes = { 9 };

	public CallLogManager(){
		super();
	}

	/** {@inheritDoc} */
	@Override
	public int[] getDataTypes(){
		return dataTypes;
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void cancelTransfer() {
		// 3: cancelled
		transferStatus = 3;
		// Only sets the status. transfer sees it at the top of its next row, so the row being sent
		// finishes first, and status 3 is still reported from transfer's finally block.
		logger.debug("JioCallLogManager", "CANCEL TRANSFER now mTransferStatus=" + transferStatus);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetTransfer(){
		logger.debug("JioCallLogManager", "RESET TRANSFER was mClassItemsTransferred=" + itemsTransferred + ", mBytesTransferred=" + bytesTransferred);
		// itemsTotal and transferStatus are left as they are and only the progress counters
		// restart, so getSummary after a reset shows 0/total.
		itemsTransferred = 0;
		bytesTransferred = 0;
		itemsProcessed = 0;
	}

	/** {@inheritDoc} */
	@Override
	public void transferUris(ProgressListener progressListener, ArrayList<Uri> uris){
		//do nothing.  No files in this class
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void transfer() {

		long startTime = System.currentTimeMillis();

		Cursor cursor = null;

		JioReplicationClient replClient = JioReplicationClient.getInstance();
		Context context = JioSwitchApplication.getAppContext();
		// Order matters, because the loop reads strFields[0] to strFields[4] by index. NUMBER,
		// CACHED_NAME, DATE, TYPE and NEW must stay in these positions, while the last three
		// columns are looked up by their constants.
		String[] strFields = { //
		        CallLog.Calls.NUMBER, //
		        CallLog.Calls.CACHED_NAME, //
		        CallLog.Calls.DATE, //
		        CallLog.Calls.TYPE, //
		        CallLog.Calls.NEW, //
		        CallLog.Calls.DURATION, //
				CallLog.Calls.CACHED_NUMBER_TYPE, //
				CallLog.Calls.CACHED_NUMBER_LABEL //
		};
		

		// 0 marks a running transfer. A failure below overwrites it with 4 and cancelTransfer
		// overwrites it with 3, and whatever value is left is what the listener receives.
		transferStatus = 0;
		try {
			
			// If call log permission is missing, a SecurityException here jumps to the handler
			// that sets status 4, and no rows are counted.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
			
			logger.debug("JioCallLogManager", "cursor: " + cursor);

			if (cursor != null) {
				
				// itemsTotal is refreshed from this cursor, so progress is measured against the
				// rows actually read, which may differ from an earlier countItems result.
				itemsTotal = cursor.getCount();
				logger.debug("JioCallLogManager", "mClassItemsTotal: " + itemsTotal);
				
				if( itemsTotal > 0) {
					itemsTransferred = 0;
					itemsProcessed = 0;
	
					while (cursor.moveToNext()) {
	
						// Checked once per row, before the row is read, so rows already replicated
						// stay counted.
						if (transferStatus == 3) {
							logger.error("JioCallLogManager", "start: CANCELLED");
							break;
						}
						
						// Each row is isolated. Any exception while reading or replicating it is
						// logged, and the row counts as processed but not transferred before the
						// loop moves on. For example, 10 rows with one failure end with
						// itemsProcessed 10 and itemsTransferred 9.
						boolean success = false;
						try {
					        String strNumber = cursor.getString(cursor.getColumnIndex(strFields[0]));
					        String strCachedName = cursor.getString(cursor.getColumnIndex(strFields[1]));
					        Long dateCreated = cursor.getLong(cursor.getColumnIndex(strFields[2]));
					        String strType = cursor.getString(cursor.getColumnIndex(strFields[3]));
			
							int columnIdx = cursor.getColumnIndex(strFields[4]);
					        int intIsNew = cursor.getInt(columnIdx);
					        long durationSeconds = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
					        String numberType = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
							String numberLabel = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
		
							JSONObject obj = new JSONObject();
							obj.put("number", strNumber);
							obj.put("cached_name", strCachedName);
							obj.put("date", dateCreated);
							obj.put("type", strType);
							obj.put("new", intIsNew);
							obj.put("duration", durationSeconds);
							obj.put("cached_number_type", numberType);
							obj.put("cached_number_label", numberLabel);
							CallLogObject callLogObject = new CallLogObject(obj);
							// The boolean returned by replicate is the only thing that decides
							// whether this row counts as transferred.
							success = replClient.replicate(callLogObject);
	
						} catch (Exception e) {
							logger.error("JioCallLogManager", "problem transferring call log: " + e.toString());
						}
	
						itemsProcessed++;
						if (success) {
							itemsTransferred++;
						}

						//update ui
						listener.transferClassItemProgress(9, itemsTransferred);
						
					}
				}
			}
		} catch (SecurityException e) {
			logger.error("JioCallLogManager", "permission not granted " + e.toString());
			transferStatus = 4;

		} catch (Exception e) {
			logger.error("JioCallLogManager", "problem replicating calendars: " + e.toString());
			transferStatus = 4;

		} finally {
	        // Runs on success, cancel and failure alike. So the cursor is closed and
	        // transferCompleteForDataClass is sent once per call, carrying the final status.
	        if( cursor != null) {
	        	cursor.close();
	        }

			//let the UI know we are done
			listener.transferCompleteForDataClass(9, transferStatus);
		}

		logger.error("JioCallLogManager", "start: DONE mTransferStatus=" + transferStatus + " for " + itemsTotal + " items after " + (System.currentTimeMillis() - startTime) + "mSeconds");
	}

	/** {@inheritDoc} */
	@Override
	public String getSummary(){
		return "[Call Logs: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + itemsTotal + "]";
	}

	/** {@inheritDoc} */
	@Override
	public void countItems(ProgressListener progressListener){
		Context context = JioSwitchApplication.getAppContext();
        String[] strFields = {
    		CallLog.Calls._ID
        };

		Cursor cursor = null;

		try {
			// Only _ID is requested because just the row count is needed.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, null);
			if (cursor != null) {
				itemsTotal = cursor.getCount();
				logger.debug("JioCallLogManager", "mClassItemsTotal = " + itemsTotal);
				cursor.close();
			}
			// Sent even when the query returned null, in which case the previous itemsTotal is
			// reported.
			progressListener.onProgress(9, itemsTotal, 0);

			// countReady stays false if the query or the listener throws, including when
			// permission is denied.
			countReady = true;

		} catch (SecurityException e) {
			logger.error("JioCallLogManager", "permission not granted " + e.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void onObjectReceived(JioTransferObject object){
		logger.debug("JioCallLogManager", "didReceiveSendObject .. handleObjectReceived");
		boolean status = false;
		// Without both call log permissions the object is dropped before any counter changes, so
		// it is neither processed nor transferred.
		if (!arePermissionsGranted()){
			logger.error("JioCallLogManager", "Permissions are required");
			return;
		}
		CallLogObject callLog = (CallLogObject) object;
		logger.debug("JioCallLogManager", "handleObjectReceived: " + callLog);
		// Counters move after the write: processed every time, transferred only when insertCallLog
		// reports success.
		status = insertCallLog(callLog);
		if (status) {
			itemsTransferred++;
		}
		itemsProcessed++;
		updateUi();
		logger.debug("JioCallLogManager", "handleObjectReceived: processed " + itemsProcessed + ", transferred " + itemsTransferred + " of " + itemsTotal + ", mDataManagerInterface=" + listener);
	}

	/**
	 * Writes one received call as an upsert keyed on number, date and type, so receiving the same
	 * call twice updates the existing row instead of adding another. Returns false only when the
	 * query, update or insert throws SecurityException; every other outcome returns true,
	 * including a null resolver.
	 */
	private boolean insertCallLog(CallLogObject calllogObject){
		long start = System.nanoTime();
		String number = calllogObject.getNumber();
		String name = calllogObject.getCachedName();
		String cached_number_type = calllogObject.getCachedNumberType();
		String cached_number_label = calllogObject.getCachedNumberLabel();
		Long date = calllogObject.getDate();
		Long duration = calllogObject.getDuration();
		Integer type = calllogObject.getType();
		Integer isNew = calllogObject.getNewFlag();

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.NEW, isNew);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, cached_number_type);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, cached_number_label);
		boolean entryInserted = true;
		Cursor c = null;
		ContentResolver contentResolver = JioSwitchApplication.getAppContext().getContentResolver();

		if (contentResolver != null) {

			String[] projection = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE };
			// Example: number 555, date 1000 and type 1 give selectionArgs {"555", "1000", "1"},
			// and the update rewrites every row matching all three.
			String selection = CallLog.Calls.NUMBER + "=? AND " + CallLog.Calls.DATE + "=? AND " + CallLog.Calls.TYPE + "=?";
			String[] selectionArgs = new String[] { number, String.valueOf(date), String.valueOf(type) };

			try {
				c = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, null);

				if (c != null && c.getCount() > 0) { // entry found
					contentResolver.update(CallLog.Calls.CONTENT_URI, values, selection, selectionArgs);
				} else {
					contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
				}
				if (null != c) {
					c.close();
				}

			} catch (SecurityException e) {
				logger.error("JioCallLogManager", "permission required: " + e.toString());
				entryInserted = false;
			}
		}
		return entryInserted;
	}

	@Override
	public String getName2() {
		return "Call Logs";
	}

	@Override
	public int getDataType() {
		return 9;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public String[] getPermissions(){
		// Builds a new two-element array on each call. arePermissionsGranted requires both
		// entries, since this manager reads the log when sending and writes it when receiving.
		String[] permissions = new String[2];
		permissions[0] = Manifest.permission.READ_CALL_LOG;
		permissions[1] = Manifest.permission.WRITE_CALL_LOG;
		return permissions;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
