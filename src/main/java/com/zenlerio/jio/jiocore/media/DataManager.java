/*
 * Base class for managers that each move one class of device data during a transfer. Subclasses
 * supply the queries, permissions and transfer logic, while this class holds the shared progress
 * counters, the UI listener, and the cursor and count helpers. Progress reaches the listener
 * through updateUi, which posts to a ThreadManager worker and adds a completion call once
 * isFinished holds. setListener attaches a listener under a lock shared by all managers, then
 * replays any held pendingObjects through onObjectReceived. The TransferListener callbacks are
 * no-ops here, for subclasses to override as needed.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataManager implements Serializable, JioReplicationClient.TransferListener {

	private static final transient FileLogger log = FileLogger.getInstance();

	protected DataManager(){}
	
	/**
	 * Static, so one lock guards setListener across every manager instance rather than per
	 * manager.
	 */
	protected static final AtomicBoolean lock = new AtomicBoolean(false);

	//if the listener goes away, then we must hold on to any received objects that need to be processed
	protected ArrayList<JioTransferObject> pendingObjects;

	/**
	 * Written by transfer or onObjectReceived, and read by isFinished, getSummary, toString and
	 * the updateUi worker.
	 */
	public int itemsProcessed = 0;
	public int itemsTotal = 0;
	public int itemsTransferred = 0;
	public long bytesTotal = 0;
	public long bytesTransferred = 0;
	public int transferStatus;
	public boolean paused = false;

	public long startTime = -1;
	public String sourceName = "unknown";
	

	/**
	 * Transient, so a deserialized manager has no listener until setListener is called, and
	 * updateUi does nothing while it is null.
	 */
	public transient TransferCallback listener;

	/**
	 * Subclasses set this once countItems has completed without an exception, as CallLogManager
	 * does.
	 */
	public boolean countReady = false;

	@Override
	abstract public int[] getDataTypes();

	abstract public int getOrder();
	
	abstract public void cancelTransfer();
	
	abstract public void transfer();

	/**
	 * Runs countItems in the background.
	 * */
	public void countItemsAsync(final ProgressListener progressListener){
		// Each call starts a new thread and returns at once. Results reach the caller only through
		// the ProgressListener that countItems calls.
		Runnable runner = new Runnable(){
			@Override
			public void run(){
				countItems(progressListener);
			}
		};
		new Thread( runner ).start();
	}

	/**
	 * Returns -1 when the cursor lacks the column, so callers cannot tell a missing column from a
	 * stored -1.
	 */
	protected long getLongColumn( Cursor cursor, String columnName ){
		int columnIndex = cursor.getColumnIndex( columnName );
		if( columnIndex >= 0 ){
			return cursor.getLong( columnIndex );
		}
		return -1;
	}

	public boolean arePermissionsGranted(){
		String[] permissions = getPermissions();
		boolean status = true;
        // With no permissions declared the result is true. The loop does not stop at the first
        // denial, so every denied permission is logged. For example, READ granted and WRITE denied
        // give true && true, then true && false, so the result is false.
        if (permissions != null && permissions.length > 0) {
			status = true; // assume status is granted for all permissions and any
							// denial will set this to false
			for (String permission : permissions) {
				boolean isPermissionGranted = (ContextCompat.checkSelfPermission(JioSwitchApplication.getAppContext(),
						permission) == PackageManager.PERMISSION_GRANTED);
				if (!isPermissionGranted) {
					log.error("JioDataManager",
							"arePermissionsGranted: permission to " + permission
									+ " NOT GRANTED");
				}
				status = status && isPermissionGranted;
			}
		}
		return status;
	}

	public boolean isFinished(){
		log.debug("JioDataManager", "isFinished: mClassItemsProcessed " + itemsProcessed + ", mClassItemsTransferred " + itemsTransferred + ", mClassItemsTotal " + itemsTotal);
		// Either counter reaching the total counts as done, so a receive with some failed items
		// still finishes once every item is processed. With itemsTotal 0 this is true right away.
		return itemsProcessed == itemsTotal || itemsTransferred == itemsTotal;
	}

	/**
	 * posts progress, and the transfer state once finished, to the listener on a worker thread
	 * */
	public void updateUi(){

		// With no listener nothing is queued. setListener calls this again once a listener is
		// attached.
		if( listener == null ) { return; }

		final int dataClass = getDataType();
		// The listener is captured now, but itemsTransferred and transferStatus are read when the
		// worker runs, so the worker reports their latest values rather than those at posting
		// time.
		final TransferCallback callback = listener;
		//launch task to update progress and status
		Runnable runner = new Runnable(){
			@Override
			public void run(){
				callback.transferClassItemProgress( dataClass, itemsTransferred );
				if (isFinished()) {
					log.debug("JioDataManager", "updateUI: transferCompleteForDataClass " + dataClass);
					callback.transferCompleteForDataClass(dataClass, transferStatus);
				}
			}
		};
		ThreadManager.getInstance().execute(runner, "PROCESS RECEIVED DATA TYPE " + dataClass );
	}

	@Override
	public String toString(){
		// Calls arePermissionsGranted, so printing a manager can also log permission denials.
		return "[" + getDataType() + "," + getName2() + "," + getOrder() + "," + Arrays.toString( getDataTypes() ) + "," + arePermissionsGranted() + "," + itemsProcessed + "," + itemsTotal + "," + itemsTransferred + "," + bytesTotal + "," + bytesTransferred + "," + transferStatus + "]";
	}

	abstract public void transferUris( ProgressListener progressListener, ArrayList<Uri> uris );
	public void transferUrisAsync( final ProgressListener progressListener, final ArrayList<Uri> uris ){
		Runnable runner = new Runnable(){
			@Override
			public void run(){
				transferUris( progressListener, uris );
			}
		};
		new Thread( runner ).start();
	}
	abstract public String getSummary();
	abstract public void countItems(ProgressListener progressListener);
	abstract public void resetTransfer();
	abstract public String getName2();
	abstract public int getDataType();
	abstract public String[] getPermissions();

	public abstract boolean isAvailable();
	
	/** {@inheritDoc} */
	@Override
	public void onTransferStart() {}
	/** {@inheritDoc} */
	@Override
	public void onFileProgress(final String filename, final long transferred, final long total) {}
	/** {@inheritDoc} */
	@Override
	public void onFileDone(final String filename, final long size, final long elapsedSeconds) {}
	/** {@inheritDoc} */
	@Override
	public void onFileChunk(final String filename, final long size) {}
	/** {@inheritDoc} */
	@Override
	public void onTransferFinished() {}
	/** {@inheritDoc} */
	@Override
	public File createFile(final String fileName, final byte[] state, final long timestamp, final int length) {return null;}

	/**
	 * By default received objects are ignored. Record managers override this, as CallLogManager
	 * does.
	 */
	@Override
	public synchronized void onObjectReceived( JioTransferObject object ){}

	public void setStartTime( long transferStartTime ){
		this.startTime = transferStartTime;
	}

	public void setListener( TransferCallback mDataManagerInterface ){
		// Setting the same listener again returns early, which avoids a second progress post and
		// replay. Passing null still goes through and detaches the listener.
		if( this.listener != null && this.listener == mDataManagerInterface ) { return; }
		log.info( "JioDataManager", "setListener: data manager interface was " + this.listener + " now set to " + mDataManagerInterface );
		synchronized( lock ){
			this.listener = mDataManagerInterface;

			if( this.listener != null ){
				 updateUi();
				// Held objects are replayed in order on a worker through the subclass's
				// onObjectReceived, and the list is cleared afterwards. A null list is skipped.
				if( null != pendingObjects){
					Runnable runner = new Runnable(){
						@Override
						public void run(){
							log.info( "JioDataManager", "setListener: there are " + pendingObjects.size() + " objects received which now need to be processed" );
							for( JioTransferObject object : pendingObjects ){
								log.info( "JioDataManager", "setListener: handleObjectReceived" );
								onObjectReceived(object);
								log.info( "JioDataManager", "setListener: handleObjectReceived DONE" );
							}
							pendingObjects.clear();
						}
					};
					ThreadManager.getInstance().execute( runner, "PROCESS RECEIVED TRANSFER OBJECTS" );
				}
			}
		}
	}

	public static interface ProgressListener {
		public void onProgress( int type, int items, long bytes );
	}

	/**
	 * Record managers (contacts, messages, calendar ...) send rows; the others are JioMediaManagers
	 * and send files.
	 */
	public boolean isRecordManager(){
		// Subclasses of JioMediaManager count as file managers. Everything else, such as
		// CallLogManager, is a record manager.
		return !(this instanceof JioMediaManager);
	}

	/**
	 * Called once the default messaging app question is settled; only the messages manager waits
	 * for it.
	 */
	public void onDefaultMessagingAppSet( TransferCallback callback ){
	}

	public void setPaused( boolean isPaused ){
		this.paused = isPaused;
	}

	/**
	 * The four arrays are parallel: entry i of fieldsList, selections and selectionArgsList
	 * belongs to uris[i], so each must be at least as long as uris. Counts are summed, so sources
	 * of 3 and 5 rows report 8.
	 */
	protected void readItemsTotal( int dataClass, Uri[] uris, String[][] fieldsList, String[] selections, String[][] selectionArgsList, ProgressListener progressListener ){
		
		itemsTotal = 0;

		log.info( "JioDataManager", "readItemsTotal: dataType=" + dataClass + ", listener=" + progressListener );

		for( int i = 0; i < uris.length; i++ ){
			itemsTotal += readCount( uris[i], fieldsList[i], selections[i], selectionArgsList[i], null );
		}

		log.info( "JioDataManager", "readItemsTotal: dataType=" + dataClass + ", mClassItemsTotal=" + itemsTotal );
		progressListener.onProgress( dataClass, itemsTotal, 0 );		
	}

    protected Boolean isColumnPositive( Cursor cursor, String columnName ){
		// A missing column reads as -1 and so gives false.
		return getIntColumn( cursor, columnName ) > 0 ? true : false;
    }

	protected int getIntColumn( Cursor cursor, String columnName ){
		int columnIndex = cursor.getColumnIndex( columnName );
		if( columnIndex >= 0 ){
			return cursor.getInt( columnIndex );
		}
		return -1;		
	}

	protected String getStringColumn( Cursor cursor, String columnName ){
		int columnIndex = cursor.getColumnIndex( columnName );
		if( columnIndex >= 0 ){
			return cursor.getString( columnIndex );
		}
		// Returns null for a missing column, where the numeric helpers return -1.
		return null;		
	}

	protected void logColumnNames2( Uri uri ){

		Context context = JioSwitchApplication.getAppContext();
		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursorProvider = null;
		if( contentResolver == null ){
			return;
		}

		try {

			// A null projection returns every column, which is what this diagnostic logs.
			cursorProvider = contentResolver.query( uri,
					null, null, null, null );

			log.debug( "JioDataManager", "logColumnNames: uri=" + uri + ": " + (cursorProvider == null ? "cursor is null" : cursorProvider.getCount() ) );
			if( cursorProvider != null ){
				for( int i = 0; i < cursorProvider.getColumnCount(); i++ ){
					log.debug( "JioDataManager", "logColumnNames: column[" + i + "] " + cursorProvider.getColumnName(i) );
				}
				cursorProvider.close();
			}
		} catch( Exception e ){
			log.error( "JioDataManager", "logColumnNames(" + uri + "): problem reading columns names: " + e.toString()  );
		}
	}

	/**
	 * An exception or a null cursor counts as 0 instead of propagating, so one unreadable source
	 * lowers the total rather than aborting readItemsTotal.
	 */
	private int readCount(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder ){

		log.debug( "JioDataManager", "readCount: contentUri=" + contentUri + ", projection=" + Arrays.toString( projection ) + ", selection=" + selection + ", selectionArgs=" + Arrays.toString( selectionArgs ) + ", sortOrder=" + sortOrder );

		Cursor cursor = null;
		int itemCount = 0;

		try {
			Context context = JioSwitchApplication.getAppContext();
			cursor = context.getContentResolver().query( contentUri, projection, selection, selectionArgs, sortOrder );

			log.debug( "JioDataManager", "readCount: cursor=" + cursor );

			if( cursor != null){
				itemCount = cursor.getCount();
			}
			log.info( "JioDataManager", "readCount: count=" + itemCount );

		} catch( Exception e ) {
			log.error( "JioDataManager", "problem reading cursor count for " + contentUri + ": " + e.toString() );
			e.printStackTrace();
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return itemCount;
	}

	public void setSourceName( String sourceName ){
		this.sourceName = sourceName;
	}

	public void setVerbose( boolean isVerbose ){
	}

}
