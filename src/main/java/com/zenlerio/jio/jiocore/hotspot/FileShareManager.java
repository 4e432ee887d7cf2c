/*
 * Runs a browser-facing HTTP server on port 9999 for sending and receiving files. The owner
 * supplies the files on offer through setPendingFutures and the per-type counts through
 * setFileList, then calls startServer. WebShareServer.serve routes each URI to a handler. Most
 * handlers answer a CORS preflight OPTIONS with an empty 200; otherwise they return JSON status,
 * file lists, or streamed files limited to listed paths or the thumbnails folder. The browser
 * reports progress on /transferStatus, which notifies ShareStatusListener and restarts the server
 * after an incomplete receive.
 */
package com.zenlerio.jio.jiocore.hotspot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Manager contains the logic to handle the flow and behavior of sharing and
 * receiving different types of files like Music, Photos, Videos,
 * Applications, Contacts.
 */
public class FileShareManager implements HttpServer.ServerListener {

	public interface ShareStatusListener {
		public void onTransferStatus(String transferType, String dataTypeCountList, String status);
		public void onServerStopped();
		public void onPleaseWaitShown();
		public void onPleaseWaitDismissed();
	}

	private static final FileLogger log = FileLogger.getInstance();
	private final AtomicBoolean serverRunning = new AtomicBoolean(false);
	private ShareStatusListener shareManager;
	private WebShareServer server;
	private Context context;
	/**
	 * Each entry carries a "path". /download serves only paths found here, and /getFileList
	 * returns the whole list as JSON. setPendingFutures replaces the reference instead of copying
	 * it.
	 */
	private List<JSONObject> pendingFutures = new ArrayList<JSONObject>();
	private static final AnalyticsEventSender toaster = AnalyticsEventSender.getInstance();

	public FileShareManager(Context context, ShareStatusListener callback) {
		log.debug("FileShareManager", "new FileShareManager instance");
		this.context = context;
		shareManager = callback;
	}

	/**
	 * Null until setFileList is called. /getTransferDetails iterates it, so serving that URI while
	 * it is null throws, and serve's catch turns that into a 400.
	 */
	private List<HashMap<String, String>> fileList;

	/**
	 * stopServer clears serverRunning first, so startServer's getAndSet succeeds and builds a new
	 * WebShareServer. That rereads isTransferActive and rebuilds the index page.
	 */
	private void restartServer() {
		log.debug("FileShareManager", "restartServer");
		this.stopServer();
		this.startServer();
		log.debug("FileShareManager", "restartServer: DONE");
	}

	private String getAppInfo() {
		String versionName = "";
		try {
			// If the package lookup fails, the version stays empty; it is formatted into
			// R.string.app_info with an empty second argument.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnf) {
		}
		return context.getString(R.string.app_info, versionName, "");
	}

	/**
	 *  Stops the Web Server
	 */
	public void stopServer() {
		log.debug("FileShareManager", "stopServer");
		if (server != null) {
			// Open connections are closed before the server is stopped.
			server.closeConnections();
			server.stop();
		}
		serverRunning.set(false);
	}

	/**
	 * Sets the metadata of the files offered for download
	 * @param arrayPendingFutures
	 */
	public void setPendingFutures(List<JSONObject> arrayPendingFutures) {
		this.pendingFutures = arrayPendingFutures;
	}

	/**
	 * Sets the data type counts returned by /getTransferDetails
	 * @param arrayFileList
	 */
	public void setFileList(List<HashMap<String, String>> arrayFileList) {
		this.fileList = arrayFileList;
	}

	/**
	 *  Starts an instance of a Web Server on port 9999
	 */
	public void startServer() {
		// Same one-shot guard as before: a second call while running returns without building
		// another server.
		if (serverRunning.getAndSet(true)) {
			log.debug("FileShareManager", "serverStart: already starting / started");
			return;
		}
		log.debug("FileShareManager", "serverStart: start new web server");
		try {
			server = new WebShareServer(9999);
			server.setListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			serverRunning.set(false);
		}
		// This check runs whether or not construction succeeded, so the transfer-initiated event
		// is sent even after a failed start.
		if (SharingState.isTransferActive()) {
			toaster.sendEvents(context.getResources().getStringArray(R.array.jp_transfer_initiated_button),context.getApplicationContext());
		}

	}

	@Override
	public void onServerStopped() {
		if (shareManager != null) {
			this.shareManager.onServerStopped();
		}
	}

	/**
	 * Linear scan with a case-insensitive comparison; entries without a "path" value never match.
	 */
	private boolean isPathListed(String selectedFileOrFolder) {
		for (JSONObject fileMetadata : pendingFutures) {
			String fileFolderPath = JsonUtils.getStringFromJson(fileMetadata, "path");
			if ((fileFolderPath != null) && fileFolderPath.equalsIgnoreCase(selectedFileOrFolder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the task to the main looper and returns at once, so the task runs later on the main
	 * thread, not inside the calling request.
	 */
	private static void runOnMainThread(Runnable task) {
		if (Looper.getMainLooper() != null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(task);
		}
	}

	private String readAsset(String fileLocation) {
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(fileLocation);
			// The buffer is sized by available() and filled by a single read, then decoded with
			// the platform default charset. An IOException is logged and leads to a null return.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			return new String(buffer);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
		}
		return null;
	}

	/**
	 *  The Liaison between the HTTP Server and the manager
	 */
	private class WebShareServer extends HttpServer {

		/**
		 * Resolved once per server instance and used as the root for every thumbnail and asset
		 * path.
		 */
		private final String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
		/**
		 * Field initialisers run in declaration order, so externalStorage is already set when
		 * buildIndexPage uses it. The page is built once per server, which is why restartServer
		 * picks up a changed sharing mode.
		 */
		private final String appInfo = buildIndexPage();

		WebShareServer(int port) throws IOException {			
			super(port, new File("."), context, SharingState.isTransferActive());
		}

		private Response badRequest(String badParms) {
			return new Response("400 Bad Request", "text/plain", badParms);
		}

		/**
		 * Every JSON handler passes its response through here, allowing any origin so browser
		 * pages can call the API.
		 */
		private Response addCorsHeaders(Response response) {
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.addHeader("Access-Control-Allow-Methods", "PUT,POST,GET,PATCH,DELETE");
			response.addHeader("Access-Control-Allow-Credentials", "true");
			return response;
		}

		/**
		 *  Returns a Response consisting of JSON data that contains
		 *  information about the server and indicates if the server is alive.
		 *  JSON FORMAT:
		 *    apiVersion 	- API the server is set to (Used for server validation)
		 *    isAlive		- simple validation check that the service is alive
		 *    profileName	- the stored profile name
		 *    platform		- Android
		 */
		private Response isAliveResponse(String method, Properties header ) {
			Response response;			
			// For a preflight request, the headers the browser asks for are echoed back as
			// allowed; no JSON body is built.
			if (method.equals("OPTIONS")) {
				response = new Response("200 OK", "text/plain", "");
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			} else {
				// The pairing event is sent only while a transfer is active; the status JSON is
				// returned either way.
				if(SharingState.isTransferActive()){
					toaster.sendEvents(context.getResources().getStringArray(R.array.jp_pairing_successfull_button),context.getApplicationContext());
				}
				JSONObject serverStatus = new JSONObject();
				try {
					serverStatus.put("apiVersion", "1");
					serverStatus.put("isAlive", true);
					serverStatus.put("profileName", JioSwitchApplication.getStringPreference("StoreProfileName", ""));					
					serverStatus.put("platform", "Android");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A failed put is only logged, so a partial object can still be sent. A full reply
				// reads
				// {"apiVersion":"1","isAlive":true,"profileName":"...","platform":"Android"}.
				response = new Response("200 OK", "text/json", serverStatus.toString());
			}
			return addCorsHeaders(response);
		}
		
		/**
		 *  Returns a Response consisting of JSON data that contains
		 *  information about the transferring data
		 *  JSON FORMAT:
		 *    profileName - the stored profile name
		 *    dataTypeCountList - List of data types
		 */
		private Response transferDetailsResponse(String method, Properties header) {
			Response response;	
			if (method.equals("OPTIONS")) {
				response = new Response("200 OK", "text/plain", "");
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			} else {
				JSONObject receiverDetails = new JSONObject();
				try {
					receiverDetails.put("profileName", JioSwitchApplication.getStringPreference("StoreProfileName", ""));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				List<JSONObject> arrayOfData = new ArrayList<JSONObject>();
				// Each map of string pairs becomes one JSON object, in list order.
				for(HashMap<String, String> dataType:fileList){
					arrayOfData.add(new JSONObject(dataType));
				}
				try {
					receiverDetails.put("dataTypeCountList", new JSONArray(arrayOfData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				response = new Response("200 OK", "text/json", receiverDetails.toString());
			}
			return addCorsHeaders(response);
		}
		
		private Response uploadDisabledResponse(){			
			return new Response("400 Bad Request", "text/html", "");			
		}
		
		private String buildIndexPage() {
			String data;
			// The upload page is used when sharing is enabled, and the webShare page otherwise;
			// either comes from app assets.
			if (SharingState.isSharingEnabled()) {
				data = readAsset("www/upload.html");
			} else {
				data = readAsset("www/webShare.html");
			}
			String pathToCSS = externalStorage+"/JioSwitch/thumbnails/www/css/";
			String pathToJS = externalStorage+"/JioSwitch/thumbnails/www/js/";			
			// Placeholders are filled by plain text replacement, so "%pathToCSS%" becomes the
			// external storage root plus "/JioSwitch/thumbnails/www/css/". If the asset could not
			// be read, null is passed through unchanged.
			return (data != null)?data.replace("%title%","WebShare").replace("%pathToCSS%",pathToCSS).replace("%pathToJS%",pathToJS).replace("%footer%",getAppInfo()):data;
		}
		
		
		private Response faviconResponse() {
			// Answers with the prebuilt index HTML, not an icon.
			return new Response("200 OK", "text/html", appInfo);
		}
		/**
		 *  The Web Servers serve method, responds to any request that is sent to its port
		 */
		@Override
		public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
			log.debug("WebServer", " Current URL is :: " + uri +", Method :: "+method +", Headers :: "+header +", Parameters :: "+parms +", Files :: "+files);			
			Response response = null;
			try {		
				// A missing uri is answered with the 400 error page.
				if(uri == null){
					return errorResponse(method, header);
				}
				if (uri.equals("/favicon.ico")) {
					return faviconResponse();
				}	
				
				if (uri.equals("/isAlive")) {					
					response = isAliveResponse(method, header);
				}
				else if (uri.equals("/download") && isPathListed(parms.get("path").toString())){
					response =  downloadResponse(method, header, parms);
				}
				else if(uri.equals("/upload")){
					if(SharingState.isSharingEnabled()){						
						response =  uploadResponse(method, header);	
					}
					else{
						response = uploadDisabledResponse();
					}
				}
				else if (uri.equals("/getFileList")) {
					response = fileListResponse(method, header);
				}else if(uri.equals("/getThumbnail")) {
					response = thumbnailResponse(method, header, parms);
				}else if(uri.equals("/getAsset")) {
					response = assetResponse(method, header, parms);
				}
				else if (uri.equals("/getTransferDetails")) {
					response = transferDetailsResponse(method, header);
				}
				else if(uri.equals("/transferStatus")) {
					response = transferStatusResponse(method, header);
				}
				else {
					// Requests with a cache-control header, or for the root, get the index page.
					// Any other URI is treated as a file path and served only if it resolves
					// inside the thumbnails folder.
					if ((header.getProperty("cache-control") == null) && !uri.equals("/")) {
						File requestedFile = new File(uri);
						if (isInsideFolder(requestedFile, externalStorage + "/JioSwitch/thumbnails/")) {
							response = fileResponse(requestedFile, method, null, header);
						} else {
							response = errorResponse(method, header);
						}
					}else{
						response = faviconResponse();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from a handler becomes a 400 whose plain-text body is the
				// exception's text.
				return badRequest(e.toString());
			}
			return response;
		}
	/**
	 * Returns a Response containing the metadata of the files
	 *  offered for download
	 */
		private Response fileListResponse(String method, Properties header) {
			Response response;
			if (method.equals("OPTIONS")) {
				response = new Response("200 OK", "text/plain", "");
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			} else {
				// Built from pendingFutures at request time, so the latest setPendingFutures call
				// is reflected.
				JSONArray fileList = new JSONArray(pendingFutures);
				response = new Response("200 OK", "text/json", fileList.toString());
			}
			return addCorsHeaders(response);
		}

	/**
		 * Handles the transfer status reported by the browser and notifies the listener.
		 */
		private Response transferStatusResponse(String method, Properties header) {
			Response response;
			if (method.equals("OPTIONS")) {
				response = new Response("200 OK", "text/plain", "");
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			} else {
				JSONObject transferResponse = new JSONObject();
				try {
					transferResponse.put("apiVersion", "1");
					transferResponse.put("platform", "Android");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				response = new Response("200 OK", "text/json", transferResponse.toString());
				// The status fields come from request header properties; a missing file count
				// defaults to -1.
				final String transferType = header.getProperty("transfertype");
				final int currentFileCount = readIntProperty(header, "currentfilecount", -1);
				final int totalFileCount = readIntProperty(header, "totalfilecount", -1);
				final String status = header.getProperty("status");
				String dataTypeCountList = "";
				try {
					// A malformed or missing datatypecountlist is logged, and the label keeps
					// whatever was built before the failure.
					JSONArray dataTypeList = new JSONArray((String) header.get("datatypecountlist"));
					for (int i = 0; i < dataTypeList.length(); i++) {
						final String countLabel = dataTypeLabel(dataTypeList.getJSONObject(i));
						if (countLabel != null) {
							dataTypeCountList = dataTypeCountList.concat(countLabel);
						}
					}
				} catch (JSONException e) {
					log.error("WebServer", "transferStatusResponse: PROBLEM CREATING RESPONSE " + e.toString());
				}
				// Each label ends in ", ", so the trailing separator is removed. For example,
				// [{"dataType":"13","count":"2"},{"dataType":"3","count":"1"}] builds "2 Photos, 1
				// Contact, " and becomes "2 Photos, 1 Contact".
				if (dataTypeCountList.endsWith(", ")) {
					dataTypeCountList = dataTypeCountList.substring(0, dataTypeCountList.length() - 2);
				}
				// When no entry produced a label, the listener receives "0 file".
				if (dataTypeCountList.equals("")) {
					dataTypeCountList = "0 file";
				}
				final String dataTypeCountLabel = dataTypeCountList;
				// Equal counts count as complete, including when both headers are missing and both
				// default to -1.
				if (currentFileCount == totalFileCount) {
					toaster.sendEvents(context.getResources().getStringArray(R.array.jp_transfer_completed_button), context.getApplicationContext());
				} else {
					toaster.sendEvents(context.getResources().getStringArray(R.array.jp_transfer_interrupted_button), context.getApplicationContext());
				}
				// A missing transfertype header throws here, and serve turns that into a 400.
				if (transferType.equals("send")) {
					Log.d("WebServer", "for(Future<?> future : listOfPendingFutureTask) start " + pendingFutureTasks);
					Log.d("WebServer", "mListener.showPleaseWaitPopUp()");
					shareManager.onPleaseWaitShown();
					// wait for the server's pending tasks before reporting the status
					List<?> futureTasks = pendingFutureTasks;
					if (futureTasks != null) {
						for (Future<?> future : (List<Future<?>>) futureTasks) {
							try {
								Log.d("WebServer", "future isDone " + future.isDone());
								Log.d("WebServer", "future isCancelled " + future.isCancelled());
								if (future.isDone()) {
									continue;
								}
								future.get();
							} catch (InterruptedException e) {
								Log.d("WebServer", "future InterruptedException " + e);
								e.printStackTrace();
							} catch (ExecutionException e) {
								Log.d("WebServer", "future ExecutionException " + e);
								e.printStackTrace();
							}
						}
						Log.d("WebServer", "for(Future<?> future : listOfPendingFutureTask) end ");
						Log.d("WebServer", "future listOfPendingFutureTask before clear " + pendingFutureTasks);
						pendingFutureTasks.clear();
						Log.d("WebServer", "future listOfPendingFutureTask after clear " + pendingFutureTasks);
					}
					// The send callbacks are posted to the main thread after the wait. The
					// please-wait prompt is dismissed before the status is reported, mirroring
					// onPleaseWaitShown above.
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.d("WebServer", "mListener.dismissPleaseWaitPopUp()");
							shareManager.onPleaseWaitDismissed();
							Log.d("WebServer", "transferStatusListener.showPopUp() ");
							shareManager.onTransferStatus(transferType, dataTypeCountLabel, status);
						}
					});
				} else if (transferType.equals("receive")) {
					// For a receive, the listener is called directly on the request thread. An
					// incomplete receive then stops and rebuilds the server.
					shareManager.onTransferStatus(transferType, dataTypeCountLabel, status);
					if (currentFileCount != totalFileCount) {
						restartServer();
					}
				}
			}
			return addCorsHeaders(response);
		}

		/**
		 * Serves the requested file, suggesting the fileName parameter as download name
		 */
		private Response downloadResponse(String method, Properties header, Properties parms) {
			// serve has already checked that this path is in pendingFutures. The optional fileName
			// parameter becomes the suggested download name.
			final String selectedFile = parms.get("path").toString();
			log.debug("WebServer", "selectedFile = " + JsonUtils.getStringFromJson(pendingFutures.get(0), "path"));
			return fileResponse(new File(selectedFile), method, parms.get("fileName"), header);
		}
						
		/**
		 * Returns an OK response to upload requests
		 */
		private Response uploadResponse(String method, Properties header) {
			// The request body is not examined here; every method gets an empty 200 with CORS
			// headers.
			Response response = new Response("200 OK", "text/html", "");
			if (method.equals("OPTIONS")) {
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			}
			return addCorsHeaders(response);			
		}
		

		private Response thumbnailResponse(String method, Properties header, Properties parms) {
			// The parameter goes through Uri.parse and back to a string. The resulting file is
			// refused with a 400 unless it resolves inside the thumbnails folder.
			final Uri thumbnailPath = Uri.parse(parms.get("thumbnailPath").toString());
			File thumbnailFile = new File(thumbnailPath.toString());
			if (!isInsideFolder(thumbnailFile, externalStorage + "/JioSwitch/thumbnails/")) {
				return errorResponse(method, header);
			}
			return fileResponse(thumbnailFile, method, null, header);
		}

		private boolean isInsideFolder(File file, String folder) {
			try {
				// Canonical paths resolve ".." and symbolic links, so "<thumbnails>/../x" resolves
				// outside the base and fails. The separator suffix keeps a sibling such as
				// "thumbnailsX" from passing the prefix test.
				String base = new File(folder).getCanonicalPath();
				String path = file.getCanonicalPath();
				return path.equals(base) || path.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		
		private Response errorResponse(String method, Properties header){
			// Error replies carry the index page as their body with status 400, and CORS headers
			// are added before the preflight header.
			Response response = new Response("400 Bad Request", "text/html", appInfo);
			addCorsHeaders(response);
			if (method.equals("OPTIONS")) {
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			}
			return response;
		}
	
		/**
		 *  Serves an image asset from the JioSwitch/thumbnails/www/images directory
		 *  on external storage.
		 *  Form: /getAsset?assetType=[one of: downloadImage | uploadImage | jioswitchImage | uploadTick]
		 */
		private Response assetResponse(String method, Properties header, Properties parms) {			
			// A fixed assetType maps to one image file name; a missing or unknown assetType gets a
			// 400 with the index page body.
			String pathToImages = Environment.getExternalStorageDirectory().getAbsolutePath()+"/JioSwitch/thumbnails/www/images/";
			if (propertyEquals(parms, "assetType", "downloadImage")) {
				return fileResponse(new File(pathToImages+"download.png"), method, null, header);
			} else if (propertyEquals(parms, "assetType", "jioswitchImage")) {
				return fileResponse(new File(pathToImages + "ic_launcher.png"), method, null, header);
			} else if (propertyEquals(parms, "assetType", "uploadImage")) {
				return fileResponse(new File(pathToImages + "webshareupload.png"), method, null, header);
			} else if (propertyEquals(parms, "assetType", "uploadTick")) {
				return fileResponse(new File(pathToImages + "uploadtick.png"), method, null, header);
			} 	
			return new Response("400 Bad Request", "text/html", appInfo);			
		}

	/**
	 * returns a Response with file
	 *
	 * @param selectedFile       	file to be sent to browser
	 * @param method		GET, POST, PUT, etc
	 * @param suggestedFileName        optional file name that will suggest a name the file will be saved as
	 */
		private Response fileResponse(File selectedFile, String method, Object suggestedFileName, Properties header) {
			Response response;
			if (method.equals("OPTIONS")) {
				response = new Response("200 OK", "text/plain", "");
				response.addHeader("Access-Control-Allow-Headers", header.getProperty("access-control-request-headers"));
			} else {
				// The length is read before the stream is opened. If opening fails, the exception
				// is only logged and the response is built with a null stream.
				long fileLength = selectedFile.length();
				log.debug("WebServer", "File length of folder :: " + fileLength);
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(selectedFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// The Response keeps the type looked up from the path, possibly null. Only the
				// explicit Content-type header falls back to application/octet-stream.
				String dataTypeContentType = dataTypeContentType(selectedFile.getAbsolutePath());
				response = new Response("200 OK", dataTypeContentType, inputStream);
				if (dataTypeContentType == null) {
					dataTypeContentType = "application/octet-stream";
				}
				// A new random hex tag per response, unrelated to the file's content.
				String etag = Integer.toHexString(new Random().nextInt());
				response.addHeader("Content-Length", String.valueOf(fileLength));
				response.addHeader("ETag", etag);
				response.addHeader("Content-type", dataTypeContentType);
			}
			// These headers are added to preflight replies too. A null or empty suggested name
			// falls back to the file's own name.
			response.addHeader("Connection", "Keep-alive");
			if ((suggestedFileName != null) && !"".equals(suggestedFileName)) {
				response.addHeader("Content-Disposition", "attachment; filename=\"" + suggestedFileName.toString() + "\"");
			} else {
				response.addHeader("Content-Disposition", "attachment; filename=\"" + selectedFile.getName() + "\"");
			}
			return response;
		}

		/**
		 * A missing key or an unparsable value such as "abc" leaves the default; a parse failure
		 * is logged.
		 */
		private int readIntProperty(Properties properties, String propertyName, int defaultValue) {
			int result = defaultValue;
			if (properties.containsKey(propertyName)) {
				try {
					result = Integer.parseInt(properties.getProperty(propertyName));
				} catch (NumberFormatException nfe) {
					log.error("WebServer", "readIntProperty: " + nfe.toString());
				}
			}
			return result;
		}

		/**
		 * An absent key yields false; otherwise the comparison is exact and case-sensitive.
		 */
		private boolean propertyEquals(Properties properties, String propertyName, String value) {
			boolean result = false;
			if (properties.containsKey(propertyName)) {
				result = properties.getProperty(propertyName).equals(value);
			}
			return result;
		}

		/**
		 * Both fields are read as strings and parsed as integers. A count above 1 takes the
		 * plural, so "1" with code 7 gives "1 File, " and "0" with code 11 gives "0 App, ". Codes
		 * outside the switch return null, and the caller skips them.
		 */
		private String dataTypeLabel(JSONObject dataType) throws JSONException {
			String retVal = null;
			String dataTypeInt = dataType.getString("dataType");
			if (dataTypeInt == null) {
				return null;
			}

			String count = dataType.getString("count");
			int countInt;
			if (count == null) {
				countInt = 0;
			} else {
				countInt = Integer.valueOf(count);
			}
			int dataTypeIntegerValue;
			dataTypeIntegerValue = Integer.valueOf(dataTypeInt);
			switch (dataTypeIntegerValue) {
			case 11:
				retVal = count + ((countInt > 1) ? " Apps, " : " App, ");
				break;
			case 13:
				retVal = count + ((countInt > 1) ? " Photos, " : " Photo, ");
				break;
			case 12:
				retVal = count + ((countInt > 1) ? " Music files, " : " Music file, ");
				break;
			case 14:
				retVal = count + ((countInt > 1) ? " Videos, " : " Video, ");
				break;
			case 3:
				retVal = count + ((countInt > 1) ? " Contacts, " : " Contact, ");
				break;
			case 7:
				retVal = count + ((countInt > 1) ? " Files, " : " File, ");
				break;
			default: // ignore
			}
			return retVal;
		}
	}
}
