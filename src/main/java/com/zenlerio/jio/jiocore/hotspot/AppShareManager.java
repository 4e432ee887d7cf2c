/*
 * Shares the running app's own installed package over HTTP on port 9999. startServer builds a
 * WebServer whose serve method answers "/" (or a null uri) with the bundled index.html asset and
 * "/downloadAPK/" with a stream of the package's public source file; any other path or a failure
 * yields a small HTML error page. An AtomicBoolean keeps a second start from building another
 * server, and stopServer clears it so a later start creates a fresh one. When the server reports
 * it has stopped, the manager passes that on to the optional ShareStopListener.
 */
package com.zenlerio.jio.jiocore.hotspot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.zenlerio.jio.jiocore.support.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * This Manager contains the logic to handle the flow and behavior of sharing
 * the installed application's apk
 */
public class AppShareManager implements HttpServer.ServerListener  {
	private static final FileLogger log = FileLogger.getInstance();
	private WebServer server;
	/**
	 * Set to true before the server is built, so a second caller sees it at once; it is reset when
	 * construction fails or on stop.
	 */
	private final AtomicBoolean serverRunning = new AtomicBoolean(false);
	private Context context;
	private ShareStopListener listener;

	/**
	 * serves as interface between the applications and the manager
	 * 
	 */
	public interface ShareStopListener {
		public void onShareStopped();
	}

	public AppShareManager(Context context, ShareStopListener listener) {
		log.debug("AppShareManager", "new AppShareManager instance");
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onServerStopped() {
		// The listener is optional; with none, the stop notification is simply dropped.
		if (listener != null) {
			listener.onShareStopped();
		}
	}

	/**
	 * Starts an instance of a Web Server on port 9999
	 */
	public void startServer() {
		// getAndSet returns the previous value, so any call made while the flag is already true
		// returns here without touching the server field.
		if (serverRunning.getAndSet(true)) {
			log.debug("AppShareManager", "serverStart: already starting / started");
			return;
		}

		log.debug("AppShareManager", "serverStart: start new web server");
		try {
			server = new WebServer(context, 9999);
			server.setListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared only when the WebServer constructor throws, so a later startServer call can
			// try again.
			serverRunning.set(false);
		}
	}

	/**
	 * stops the web server
	 */
	public void stopServer() {
		log.debug("AppShareManager", "stopServer");
		if (server != null) {
			server.stop();
		}
		// Cleared even when no server exists. The server field itself is kept, so the next
		// startServer replaces it.
		serverRunning.set(false);
	}

	/**
	 *  The Web Server handles the request and provides a response
	 *
	 */
	private class WebServer extends HttpServer {
		private final Context context;
		private final String packageName;		
		private Random random = new Random();
		
		WebServer(Context context, int port) throws IOException {
			super(port, new File("."));
			this.context = context;
			this.packageName = context.getPackageName();
		}
		
		private Response errorPage(String errorMessage) {
			// A null message leaves the second div empty; the status is still "200 OK", and only
			// the body marks the error.
			String message = "<html><body><div>Err</div><div>" + ((errorMessage == null) ? "" : errorMessage) + "</div></body></html>";
			return new Response("200 OK", "text/html", message);
		}
		
		
		private Response indexPage() {
			String mimeType = "text/html";
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open("index.html");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			Response response = new Response("200 OK", mimeType, inputStream);
			return response;
		}		
		
		private File findApkFile(String packageName) {
			PackageManager pkgManager = context.getPackageManager();
			File fn = null;
			try {
				// The package's publicSourceDir is returned only if it is an existing, readable
				// regular file; any lookup exception also ends in null.
				ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, 0);
				fn = new File(appInfo.publicSourceDir);
				if (fn.exists() && fn.isFile() && fn.canRead()) {
					log.info("WebServer", "getUsableApk: " + fn.getAbsolutePath());
					return fn;
				}
			}  catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		private String newETag() {
			// A fresh random 32-bit value per download, rendered as hex (255 becomes "ff"), so the
			// tag does not follow the file's content.
			String etag = Integer.toHexString(random.nextInt());
			log.debug("WebServer", "WebServer.serve eTag " + etag);
			return etag;
		}
		
		
		
		@Override
		public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {		
			log.debug("WebServer", "WebServer.serve: " + uri);
			String err = null;
			try {
				// A null uri is treated the same as the root and gets the index page.
				if (uri == null || uri.equals("/")) {
					log.debug("WebServer", "WebServer.serve: index page");
					return indexPage();
				} else if (uri.equals("/downloadAPK/")) {
					log.debug("WebServer", "WebServer.serve: application apk ");
					File fn = findApkFile(packageName);
					if (fn != null) {
						log.debug("WebServer", "WebServer.serve: " + fn.getAbsolutePath());
						// The length is taken before the stream is opened and sent as
						// Content-Length.
						long fileLength = fn.length();
						FileInputStream inputStream = new FileInputStream(fn);
						final Response response = new Response("200 OK", "application/vnd.android.package-archive", inputStream);
						log.debug("WebServer", "WebServer.serve streamResponse called ");
						String etag = newETag();
						response.addHeader("Content-Length", String.valueOf(fileLength));
						response.addHeader("ETag", etag);
						response.addHeader("Connection", "Keep-alive");
						// The suggested download name is the package name plus ".apk", for example
						// "com.example.app.apk".
						response.addHeader("Content-Disposition", "attachment; filename=\"" + packageName + ".apk\"");
						log.debug("WebServer", "WebServer.serve: " + packageName + ".apk (" + fileLength + " bytes)");
						return response;
					} else {
						// Falls through to errorPage with this text instead of returning a file
						// response.
						err = packageName + " not available";
					}
				}
			} catch (Exception ex) {
				// Any exception, including the FileInputStream failing to open, becomes an error
				// page showing the exception's text.
				err = ex.toString();
				ex.printStackTrace();
			}
			// Unrecognised URIs also arrive here, with err still null, so they get an error page
			// with an empty message.
			return errorPage(err);
		}
	}
}
