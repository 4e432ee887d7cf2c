package com.zenlerio.jio.jiocore.utils;

import android.content.Context;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.net.BoxSSLContext;
import com.zenlerio.jio.jiocore.utils.net.NetworkResponse;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SnwTransferLog is the log record of a transfer for later analysis. The record captures details of the transferred data classes,
 * the devices involved and the store used for app recomendation. The single instance of the log is obtained by calling
 * {@code SnwTransferLog.getInstance()}. Additional details can be added to the transfer details by calling
 * the various {@code add???} methods. It is necessary to call {@code start} prior to adding details to the transfer log. When all details,
 * are added, {@code stop} will finish the log. The {@code isValid} method can be used verify that the log contains at least the minimum
 * details required for the transfer log. Finally, calling {@code send} writes the log to a file, posts it to the server
 * and clears the current log record.
 */
public class SnwTransferLog {

	public static final String DEFAULT_BOX_ID = "1";
	private static final Logging LOG = Logging.getInstance();
	private static final String TAG = "SnwTransferLog";
	
	// identifying label
	public static final String KEY_BOX_ID = "stbBoxId";
	public static final String KEY_STORE_ID = "appStoreId";
	public static final String KEY_COMMENTS = "comment";
	public static final String KEY_START_TIMESTAMP = "transStartDate";
	public static final String KEY_END_TIMESTAMP = "transEndDate";
	
	// sender and receiver device properties 
	public static final String KEY_RECEIVER = "destinationDevice";
	public static final String KEY_SENDER = "sourceDevice";
	public static final String KEY_DEVICE = "ModelName";
	public static final String KEY_DEVICE_OS = "OS";
	public static final String KEY_DEVICE_OS_VERSION = "OSVersion";
	public static final String KEY_DEVICE_IMEI = "IMEINo";
	
	// recommended apps
	public static final String KEY_RECOMMENDED_APPS = "appsInstalled";
	public static final String KEY_APP_ID = "id";
	public static final String KEY_APP_NAME = "name";
	
	// transfer details
	private static final String TYPE_SOURCE = "src";
	private static final String TYPE_DESTINATION = "dest";
	public static final String KEY_CONTACT = "ContactCnt";
	public static final String KEY_CALLLOG = "CallLogCnt";
	public static final String KEY_MESSAGE = "MsgCnt";
	public static final String KEY_CALENDAR = "CalCnt";
	public static final String KEY_MUSIC = "MusicCnt";
	public static final String KEY_PHOTO = "PhotoCnt";
	public static final String KEY_VIDEO = "VideoCnt";
	public static final String KEY_APPLIST = "AppListCnt";
	// JSON key for outermost categories
	public static final String KEY_TRANSFER_DETAILS = "transferDetails";
	public static final String KEY_DATA_TRANSFER_DETAILS = "dataTransferDetails";
	
	/**
	 * Base filename used to write the log record; it is prefixed with a timestamp
	 */
	private static final String LOG_FILENAME = "transfer.json";
	
	/**
	 * SimpleDateFormat to convert system time to a timestamp string
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	/**
	 * TimeZone to use to set SimpleDateFormat to log using UTC 
	 */
	private static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");


	/**
	 * Singleton so only one transfer log holder exists at any time
	 */
	private static class TransferLogHolder{ 
		private static final SnwTransferLog INSTANCE = new SnwTransferLog();
	} 
	
	/**
	 * Return the existing SnwTransferLog instance if one already exists, or create one first.
	 * @return The SnwTransferLog that has been or will be created
	 */
	public static SnwTransferLog getInstance(){
		return TransferLogHolder.INSTANCE;
	}

	/**
	 * Private constructor declaration - this class is a singleton
	 */
	private SnwTransferLog(){
		// The filename is fixed once, when the singleton is built. Every send in this process
		// appends to the same file, one JSON record per line.
		mFilename = dateStamp() + "_" + LOG_FILENAME;
		mTransferLog = new JSONObject();
	}

	private static final String URL_LOG_SERVICE_PATTERN = "%s/snw/users/1/transferlogs";

	/**
	 * A String that can generate a unique file by adding a unique identifier i.e. timestamp
	 */
	private String mFilename = null;
	private JSONObject mTransferLog = null;
	protected TransferLogListener mCallback;
	
	/**
	 * Interfce that must be implemented to get notificaion of a completed post of a SnwTransferLog.
	 */
	public interface TransferLogListener{
		public void logPosted(NetworkResponse response);
	}
	/**
	 * Determine is SnwTransferRecord is minimally valid for posting.
	 * @return boolean representing validity - true if record minimally has a destination device and either data transfer details
	 * or installed apps
	 */
	public boolean isValid(){
		LOG.i(TAG, "isValid()");
		// A record is postable only with a destination device plus at least one of the per-type
		// counts or the installed app list. Timestamps, sender and comments are not checked.
		return (mTransferLog.has(KEY_RECEIVER) && (mTransferLog.has(KEY_DATA_TRANSFER_DETAILS) || mTransferLog.has(KEY_RECOMMENDED_APPS))) ? true : false;
	}

	/**
	 * Begin logging and write start timestamp
	 */
	public void start(){
		LOG.i(TAG, "start() ? mTransferLog:" + mTransferLog);
		// isNull is true both when transferDetails is absent and when it holds JSON null. A second
		// start keeps the first start timestamp rather than replacing it.
		if(mTransferLog.isNull(KEY_TRANSFER_DETAILS)){
			addToLog(KEY_TRANSFER_DETAILS, KEY_START_TIMESTAMP, dateStamp());
		}
		else{
			LOG.i(TAG, "start() log has already started - send this and start again");
		}
	}

	/**
	 * End logging and write end timestamp
	 */
	public void stop(){
		LOG.i(TAG, "stop()");
		// Each call overwrites transEndDate, so the last stop before send wins. stop does not
		// check that start was called.
		addToLog(KEY_TRANSFER_DETAILS, KEY_END_TIMESTAMP, dateStamp());
	}

	/**
	 * Write the local log to a file, send it to the server and clear the existing log record.
	 * @param listener {@code TransferLogListener} to be notified when the post has completed
	 */
	public void send(final TransferLogListener listener){
		LOG.i(TAG, "send()");
		// Get store id from app preference
		String storeId = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", "-1");
		// add store id
		addToLog(KEY_TRANSFER_DETAILS, KEY_STORE_ID, storeId);
		// add stb id
		addToLog(KEY_TRANSFER_DETAILS, KEY_BOX_ID, DEFAULT_BOX_ID);
		final JSONObject record = mTransferLog;
		mTransferLog = new JSONObject();
		// Kick off a thread to save the record to the file system and post to the server		

		Thread upload = new Thread(new Runnable(){
			@Override
			public void run() {
				// The record was detached from the current log in send, so later additions go to a
				// fresh record. It is written to the file and then posted, so a failed post
				// survives only in the local file.
				writeToFile(record.toString());
				NetworkResponse res = postLogToServer(record);
				if(listener != null){
					// The listener runs on the upload thread, not the caller's thread. It receives
					// the response even when no URL was available or the post failed.
					listener.logPosted(res);
				}
			} 
		});

		upload.start();
	}
	
	/**
	 * Add the src device details to the log from the passed in device details. The device details
	 * are expected to follow the format (but all fields are optional):
	 * <pre>
     * { 
	 *		&quot;device&quot;: &quot;$DEVICE_MODEL&quot; 
	 *		&quot;os&quot;: &quot;$OS&quot; 
	 *		&quot;os.version&quot;: &quot;$OS_VERSION&quot; 
	 *		&quot;imei&quot;: &quot;$IMEI&quot; 
     * } 
	 * </pre>
	 * @param deviceJSON
	 */
	public void addSrcDevice(JSONObject deviceJSON){
		JSONObject srcDevice = createDeviceObject(deviceJSON, TYPE_SOURCE);
		// The first sender recorded wins. Later calls build the object but drop it while a sender
		// is present.
		if(mTransferLog.isNull(KEY_SENDER)){
			addToLog(KEY_SENDER, srcDevice);
		}
	}
	
	/**
	 * Add information about the activated peer device to the transfer log. 
	 * @param JioPeerDevice device
	 */
	public void addDestDevice(JioPeerDevice device){
		JSONObject destDevice = createDeviceObject(device, TYPE_DESTINATION);
		// Same first-wins rule as the sender. A receiver is required by isValid.
		if(mTransferLog.isNull(KEY_RECEIVER)){
			addToLog(KEY_RECEIVER, destDevice);
		}
	}
	
	/**
	 * Add the number of data items of a specific as known type known on the source device to the
	 * transfer details as part of the log record.
	 * @param classType The class type identifier of the known type 
	 * @param classCount The number of objects of that type known on the source device 
	 */
	public void addSrcDataClass(int classType, int classCount){
		String classKey = getKeyForType(classType);
		if(classKey != null){
		// The key joins the prefix and the type key, for example "src" + "ContactCnt" =
		// "srcContactCnt". A repeated call for the same type overwrites the count. Types with no
		// key are dropped silently.
		addToLog(KEY_DATA_TRANSFER_DETAILS, TYPE_SOURCE + classKey, classCount);
		}
	}
	
	/**
	 * Add the number of data items of a specific class type known on the destination device to the
	 * transfer details as part of the log record.
	 * @param classType The class type identifier of the known type 
	 * @param classCount The number of objects of that type known on the destination device 
	 */
	public void addDestDataClass(int classType, int classCount){
		String classKey = getKeyForType(classType);
		if(classKey != null){
		// For example "dest" + "MusicCnt" = "destMusicCnt". The source and destination counts for
		// a type therefore sit side by side in the same dataTransferDetails object.
		addToLog(KEY_DATA_TRANSFER_DETAILS, TYPE_DESTINATION + classKey, classCount);
		}
	}

	/**
	 * Add an installed app to the transfer log
	 * @param appId
	 * @param appName
	 */
	public void addInstalledApp(String appId, String appName){
		try {
			JSONObject app = new JSONObject();
			app.put(KEY_APP_ID, appId);
			app.put(KEY_APP_NAME, appName);
			JSONArray apps = mTransferLog.optJSONArray(KEY_RECOMMENDED_APPS);
			if(apps == null){
				apps = new JSONArray();
			}
			apps.put(app);
			// The put is needed when the array was created just above. For an existing array it
			// re-stores the same instance. Duplicate app ids are appended, not merged.
			mTransferLog.put(KEY_RECOMMENDED_APPS, apps);
		}
		catch (JSONException e) {
			LOG.e(TAG, "addInstalledApp(); problem adding app \"" + appId + "\", \"" + appName + "\": "+e.toString());
		}
	} 

	/**
	 * Add a comment to the transfer types object
	 * @param comment 
	 */
	public void addComment(String comment){
		try {
			StringBuilder existingComment = new StringBuilder();
			// Comments accumulate in dataTransferDetails, separated by a single space. "a"
			// followed by "b" is stored as "a b".
			if(mTransferLog.has(KEY_DATA_TRANSFER_DETAILS)) { 
				JSONObject dataTransferDetails = mTransferLog.getJSONObject(KEY_DATA_TRANSFER_DETAILS);
				if(dataTransferDetails.has(KEY_COMMENTS)){
					String comm = dataTransferDetails.getString(KEY_COMMENTS);
					existingComment.append(comm);
					existingComment.append(" ");
					LOG.i(TAG, "addComment() existingComment="+existingComment.toString());
				}
			}
			existingComment.append(comment);
			// Adding a comment creates dataTransferDetails if it is missing. isValid then counts
			// it as transfer details, even with no counts present.
			addToLog(KEY_DATA_TRANSFER_DETAILS, KEY_COMMENTS, existingComment.toString());
		}
		catch (JSONException e) {
			LOG.e(TAG, "addComment(); problem adding comment \"" + comment +"\": "+e.toString());
		}
		
	}
	//----------------------------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------------------------

	
	/**
	 * Get the JSON key for a specific data type identifier.
	 * @param classType The class type identifier
	 * @return The JSON key, or null if the type is not logged
	 */
	private String getKeyForType(int classType){
		String key = null;
		switch (classType) {
		// Only these type ids are logged. Any other id maps to null and callers skip it.
		case 3:
			key = KEY_CONTACT;
			break;
		case 9:
			key = KEY_CALLLOG;
			break;
		case 8:
			key = KEY_MESSAGE;
			break;
		case 6:
			key = KEY_CALENDAR;
			break;
		case 12:
			key = KEY_MUSIC;
			break;
		case 13:
			key = KEY_PHOTO;
			break;
		case 14:
			key = KEY_VIDEO;
			break;
		case 11:
			key = KEY_APPLIST;
			break;
		default:
			break;
		}
		return key;
	}
	
	/**
	 * Add a key-value pair to the root JSON tree.
	 * @param key The key at the root level of the tree
	 * @param value The value at the root level of the tree
	 */
	private void addToLog(String key, JSONObject value){
		try{
			mTransferLog.put(key, value);
		}
		catch(JSONException e){
			LOG.e(TAG, "addToLog(); problem adding ["+key+"="+value+"]: "+e.toString());
		}
	}
	
	/**
	 * The value is merged into the named category object, creating the category when absent.
	 * Sibling sub-keys already there are kept.
	 */
	private void addToLog(String key, String subKey, Object subValue){
		JSONObject jsonObj = null;

		try{
			// Get the category from the current log if it exists
			if(mTransferLog.has(key)){
				jsonObj = (JSONObject) mTransferLog.get(key);
			}
			// The category doesn't already exist in the current log so create it
			if(jsonObj == null){
				jsonObj = new JSONObject();
			}
			// Add the sub key and value to the JSON object
			jsonObj.put(subKey, subValue);			
			// Add the category with the full key set back into the current log
			mTransferLog.put(key, jsonObj);
		}
		catch(JSONException e){
			LOG.e(TAG, "addToLog(); problem adding to "+key+" ["+subKey+"="+subValue+"]: "+e.toString());
		}

	}
	
	/**
	 * Create a device object by mapping the tags used in the app device object to those used in SNW
	 * @param appJSON The device JSON as provided by the app
	 * @param typePrefix The prefix added to each key
	 * @return A JSONObject that can be added to the log under either device section tag
	 */
	private JSONObject createDeviceObject(JSONObject appJSON, String typePrefix){
		JSONObject logJSON = new JSONObject();
		try{
		// Each key is prefixed, for example "src" + "ModelName" = "srcModelName". Fields missing
		// from the input, or a null input, become "-".
		logJSON.put(typePrefix+KEY_DEVICE, getValue(appJSON, "device", "-"));
		logJSON.put(typePrefix+KEY_DEVICE_OS, getValue(appJSON, "os", "-"));
		logJSON.put(typePrefix+KEY_DEVICE_OS_VERSION, getValue(appJSON, "os.version", "-"));
		logJSON.put(typePrefix+KEY_DEVICE_IMEI, getValue(appJSON, "imei", "-"));
		}
		catch(JSONException e){
			LOG.e(TAG, "createDeviceObject() " + e.toString());
		}
		return logJSON;
	}
	
	public JSONObject createDeviceObject(JioPeerDevice device, String typePrefix){
		JSONObject deviceDef = new JSONObject();
		try {
			// A null device yields "-" for all four fields rather than an exception.
			deviceDef.put(typePrefix+KEY_DEVICE, (device == null) ? "-" : device.getLabel());
			deviceDef.put(typePrefix+KEY_DEVICE_OS, (device == null) ? "-" : device.getOs());
			deviceDef.put(typePrefix+KEY_DEVICE_OS_VERSION, (device == null) ? "-" : device.getOsVersion());
			deviceDef.put(typePrefix+KEY_DEVICE_IMEI, (device == null) ? "-" : device.getDeviceId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceDef;
	}
	
	/**
	 * Append the provided string to the record file.  
	 * @param data The data object to write into the file
	 */
	private synchronized void writeToFile(String data) {
        FileOutputStream fos = null;
        FileWriter fw = null;
        BufferedWriter bw = null;
		try {
			// MODE_APPEND keeps earlier records in the file. Together with newLine below, this
			// gives one record per line.
			fos = JioSwitchApplication.getAppContext().openFileOutput(mFilename, Context.MODE_APPEND);
			fw = new FileWriter(fos.getFD());
			bw = new BufferedWriter(fw);
			bw.write(data);
			bw.newLine();
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
        finally
        {
            if( bw != null )
            {
                try {
                	bw.close();
				} catch (IOException e) {}
            }
            if( fw != null )
            {
                try{
                	fw.close();
                } catch (IOException e) {}
            }
            if( fos != null )
            {
                try{
                	fos.close();
                } catch (IOException e) {}
            }
        }
	}

	/**
	 * Post the current log to the log service.
	 * @return {@code NetworkResponse} object
	 */
	private NetworkResponse postLogToServer(){
		return postLogToServer(mTransferLog);
	}

	/**
	 * Post the given log record to the log service.
	 * @param record The log record to post
	 * @return {@code NetworkResponse} object
	 */
	private NetworkResponse postLogToServer(JSONObject record){
		LOG.i(TAG, "postLogToServer() record=" + record);
		NetworkResponse response = new NetworkResponse();

		byte[] contentBody = null;  
		try {
			contentBody = record.toString().getBytes("UTF-8");
		} catch (Exception e) {
			LOG.e( TAG, "postLogToServer() cannot get bytes from contentBody: " + record );
			e.printStackTrace();
		}
		URL url = getAvailableURL(false);
	    if( url == null ) {
	        // 500 is set locally when no URL could be built; no request is sent in that case.
	        response.setHttpCode(500);
	        response.setHttpMessage( "No working connection available - please check network connection" );
	    }
	    else
	    {
		    LOG.d( TAG, ":postLogToServer(), url "+ url);
		    
		    try{
		    	LOG.d( TAG, ":postLogToServer(), contentBody "+ new String(contentBody, "UTF-8" ));
			}catch( UnsupportedEncodingException e){
				e.printStackTrace();
		    }
		    
		    HttpURLConnection connection = null;
	        BufferedOutputStream bout = null;
	        BufferedInputStream bin = null;
	
	        try{
	        
				connection = (HttpURLConnection) url.openConnection();
				ByteArrayInputStream bais = new ByteArrayInputStream( contentBody );
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Connect and read timeouts are each 30 * 1000 = 30000 ms.
				connection.setConnectTimeout( 30 * 1000 );
				connection.setReadTimeout( 30 * 1000 );
				
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				// The socket is closed after the single exchange rather than kept for reuse.
				connection.setRequestProperty("Connection", "close");
				// The length is the UTF-8 byte count, not the character count, so multibyte
				// characters in the record are counted correctly.
				connection.setRequestProperty("Content-Length", String.valueOf(contentBody.length));
	
				if (connection instanceof HttpsURLConnection) {
					HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
					try{
						// The custom SSL context applies only to HTTPS URLs. If it cannot be
						// obtained, the connection keeps its default socket factory.
						SSLContext sslContext = BoxSSLContext.getSSLContext();
						sslConnection.setSSLSocketFactory(sslContext.getSocketFactory());
					}catch( Exception e){
						e.printStackTrace();
					}
				}
	        
		        bout = new BufferedOutputStream( connection.getOutputStream());
		
		        byte[] buffer = new byte[1024 * 8];
		        int n = 0;
		        
		        while(( n = bais.read( buffer)) > -1 )
		        {
		            bout.write( buffer, 0, n );
		        }
		        bout.flush();
		        bais.close();
		        
		        // Reading the code completes the request. Only after this are the error and input
		        // streams available.
		        int responseCode = connection.getResponseCode();
		        LOG.d( TAG, ":postLogToServer(), HTTP response code "+ responseCode);
		        response.setHttpCode(responseCode);
		        
		        // read the body if an error stream exists, then the response body
		        try {
		            // The error stream is non-null only for an error response. In that case
		            // getInputStream below throws, and the inner catch absorbs it, so the HTTP
		            // code already set on the response is kept.
		            InputStream is = connection.getErrorStream();
		            if( is != null )
		            {
		                bin = new BufferedInputStream( is );
		                String responseString = new String( readBytesFrom( bin ));
		                LOG.d( TAG, ":postLogToServer(): error responseString="+ responseString );
		                response.setResponseBody(responseString);
		                is.close();
		            }

			        // The success body is only logged and is not stored on the response. Only an
			        // error body reaches setResponseBody.
			        InputStream is2 = connection.getInputStream();
			        if( is2 != null )
			        {
			            bin = new BufferedInputStream( is2 );
			            String responseString = new String( readBytesFrom( bin ));
			            LOG.d( TAG, ":postLogToServer(): responseString="+ responseString );
			            is2.close();
			        }
		        }
		        catch( Exception e )
		        {
		            LOG.d( TAG, ":postLogToServer(): problem reading error stream response: " + e.toString() );
		        }
		        
		        // Only 200, 201 and 202 count as success. Every other code, including 204 and
		        // redirects, also records the server's response message.
		        if( badResponseCode(responseCode))
		        {
		           String responseMessage = connection.getResponseMessage();
		           response.setHttpMessage(responseMessage);
	    			LOG.e(	TAG, ":postLogToServer(), bad response code from server "
										+ responseCode
										+ ", " + responseMessage);
				}
				
			}catch( Exception e ){	
	            // On an exception the message carries the exception text. The HTTP code is set
	            // only if the response code had already been read.
	            response.setHttpMessage(e.getMessage());
	        	LOG.e( TAG, ":postLogToServer(), error in posting "+ e.toString());
				e.printStackTrace();	
			}
	        finally{
	            try{
	            	if( bin != null )
	            	{
	            		bin.close();
	            	}
	            }catch( IOException e){}
	            try{
	            	if( bout != null )
	            	{
	            		bout.close();
	            	}
	            }catch( IOException e){}
	            if( connection != null )
	            {
	            	connection.disconnect();
	            }

	        }
	    }

		return response;
		
	}

	/**
	 * Build the url of the log service on the currently active host
	 * @return The url, or null if no host or a malformed url
	 */
	private URL getAvailableURL( boolean forceCheck ){
		String host;
		try{
			host = JioReplicationClient.getInstance().getActiveHost( forceCheck );
		}
		catch( Exception e1 ){
			LOG.e(TAG, "problem getting active host: " + e1.toString());
			return null;
		}
		
		URL url = null;
		String urlStr = String.format(URL_LOG_SERVICE_PATTERN, host);
		if( urlStr != null )
		{
			try
			{
				url = new URL( urlStr );	
			}
			catch(MalformedURLException e){
				LOG.e(TAG, "problem with server url [" + urlStr +  "] : " + e.toString());
			}
			
		}
		return url;
	}

	/**
	 * Convert int http error code to boolean using list of all known good codes
	 * @param responseCode int http response code
	 * @return boolean value indicating failure (true) or success (false) 
	 */
	private boolean badResponseCode( int responseCode )
	{
		boolean bad = true;
		
		switch( responseCode ){
			// The success codes fall through to a single branch. Any code not listed stays bad.
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_ACCEPTED:
				bad = false;
				break;
			default:
				break;	
		}
		
		return bad;
	}

	/**
	 * Read bytes from the provided inputstream and return as a byte[] to caller. Caller is responsible for closing
	 * the provided inputstream.
	 * @param in
	 * @return The bytes read
	 * @throws Exception
	 */
	private byte[] readBytesFrom( InputStream in ) throws Exception
	{
	    byte[] bytes = null;
	    // available() is only logged. The loop below reads until end of stream regardless of that
	    // value.
	    LOG.d( TAG, "readBytesFrom("+ in +") has "+ in.available() +" bytes available" );
		
	    byte[] buffer = new byte[2048];
	    int n;
	    
	    ByteArrayOutputStream bos = null;
	    
	    try
	    {
		    bos = new ByteArrayOutputStream();
		    while((n = in.read( buffer )) > 0 )
		    {
		        bos.write( buffer, 0, n );
		    }
		    bytes = bos.toByteArray();
		    LOG.d( TAG, "readBytesFrom() "+ bytes.length +" bytes read");
	    }
	    finally
	    {
	        if( bos != null )
	        {
	        	try
	        	{
	        		bos.close();
	        	}
	        	catch (IOException e) {}
	        }
	    }
	    
	    return bytes;
	}

	private String dateStamp(){
		// The zone is reset to UTC on every call, so the Z field always renders +0000.
		SDF.setTimeZone(TZ_UTC);
		return SDF.format(new Date());
	}

	private String getValue(JSONObject appJSON, String key, String defaultValue){
		String value = defaultValue;
		// When the key is absent or the input is null, the default is returned. A getString
		// failure is logged and the default kept.
		if(appJSON!=null && appJSON.has(key)){
			try {
				value = appJSON.getString(key);
			} catch (JSONException e) {
				LOG.e(TAG, "getValue() "+e.toString());
			}
		}
		return value;
	}
}
