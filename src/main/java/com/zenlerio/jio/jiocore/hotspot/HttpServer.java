package com.zenlerio.jio.jiocore.hotspot;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import fi.iki.elonen.NanoHTTPD;

/**
 * The web share's HTTP server: listens on its port from construction and hands each request to
 * serve(uri, method, header, parms, files), whose Response is sent back. The HTTP work is done
 * by NanoHTTPD. Files that a browser uploads to the web share are saved under
 * JioSwitch/SharedFiles.
 */
public abstract class HttpServer {

	private static final FileLogger log = FileLogger.getInstance();

	/**
	 * Told when a response body has been sent to its end, e.g. a download finished.
	 */
	public interface ServerListener {
		void onServerStopped();
	}

	/**
	 * Saves of uploaded files still running.
	 */
	protected final List<Future<?>> pendingFutureTasks = new CopyOnWriteArrayList<>();

	private final Context context;
	private ServerListener listener;
	private final NanoHTTPD server;

	public HttpServer(int port, File wwwroot) throws IOException {
		this(port, wwwroot, null, false);
	}

	/**
	 * wwwroot and transferActive are the 1.x server's settings; the subclasses serve everything
	 * themselves. The context is used to make saved uploads known to the media store.
	 */
	public HttpServer(int port, File wwwroot, Context context, boolean transferActive) throws IOException {
		this.context = context;
		server = new NanoHTTPD(port) {
			@Override
			public NanoHTTPD.Response serve(IHTTPSession session) {
				return handle(session);
			}
		};
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

	public void setListener(ServerListener listener) {
		this.listener = listener;
	}

	public void stop() {
		server.stop();
	}

	public void closeConnections() {
		server.closeAllConnections();
	}

	public String dataTypeContentType(String path) {
		return NanoHTTPD.getMimeTypeForFile(path);
	}

	private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		Properties header = new Properties();
		Properties parms = new Properties();
		Properties files = new Properties();
		Map<String, String> uploaded = new LinkedHashMap<>();
		try {
			if (session.getMethod() == NanoHTTPD.Method.POST || session.getMethod() == NanoHTTPD.Method.PUT) {
				session.parseBody(uploaded);
			}
		} catch (IOException | NanoHTTPD.ResponseException e) {
			log.error("HttpServer", "handle: can't read the request body " + e.toString());
		}
		header.putAll(session.getHeaders());
		parms.putAll(session.getParms());
		files.putAll(uploaded);
		Response response = serve(session.getUri(), session.getMethod().name(), header, parms, files);
		// only the web share, which has a context, takes files, and only when serve accepts them
		if (context != null && response.status.startsWith("200")) {
			saveUploads(session.getParameters(), uploaded);
		}
		return response.toNanoResponse();
	}

	/**
	 * Each uploaded file is moved beside its temporary copy at once (NanoHTTPD deletes the
	 * temporary files when the request ends) and then saved under its own name in the background.
	 */
	private void saveUploads(Map<String, List<String>> parameters, Map<String, String> uploaded) {
		for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
			List<String> names = parameter.getValue();
			for (int i = 0; i < names.size(); i++) {
				String tmpPath = uploaded.get(i == 0 ? parameter.getKey() : parameter.getKey() + (i + 1));
				if (tmpPath == null) {
					continue;
				}
				final File staged = new File(tmpPath + ".upload");
				if (!new File(tmpPath).renameTo(staged)) {
					log.error("HttpServer", "saveUploads: can't keep " + tmpPath);
					continue;
				}
				final File target = new File(Environment.getExternalStoragePublicDirectory("JioSwitch/SharedFiles"), new File(names.get(i)).getName());
				pendingFutureTasks.add(ThreadManager.getInstance().getPool().submit(new Runnable() {
					@Override
					public void run() {
						saveUpload(staged, target);
					}
				}));
			}
		}
	}

	private void saveUpload(File staged, File target) {
		target.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(staged); FileOutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[65536];
			for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			log.info("HttpServer", "saveUpload: saved " + target.getAbsolutePath());
		} catch (IOException e) {
			log.error("HttpServer", "saveUpload: " + target.getAbsolutePath() + " " + e.toString());
		}
		staged.delete();
		MediaScannerConnection.scanFile(context, new String[] { target.getAbsolutePath() }, null, null);
	}

	/**
	 * A reply: a status line such as "200 OK", a mime type, and a text or a stream as its body.
	 */
	public class Response {
		private final String status;
		private final String mimeType;
		private final String text;
		private final InputStream data;
		private final Map<String, String> headers = new LinkedHashMap<>();

		public Response(String status, String mimeType, String text) {
			this(status, mimeType, text, null);
		}

		public Response(String status, String mimeType, InputStream data) {
			this(status, mimeType, null, data);
		}

		private Response(String status, String mimeType, String text, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = text;
			this.data = data;
		}

		public void addHeader(String name, String value) {
			headers.put(name, value);
		}

		private NanoHTTPD.Response toNanoResponse() {
			NanoHTTPD.Response.IStatus nanoStatus = new NanoHTTPD.Response.IStatus() {
				@Override
				public String getDescription() {
					return status;
				}

				@Override
				public int getRequestStatus() {
					return Integer.parseInt(status.split(" ")[0]);
				}
			};
			String length = headers.remove("Content-Length");
			NanoHTTPD.Response response;
			if (data == null) {
				response = NanoHTTPD.newFixedLengthResponse(nanoStatus, mimeType, text);
			} else if (length != null) {
				response = NanoHTTPD.newFixedLengthResponse(nanoStatus, mimeType, new SentStream(data, Long.parseLong(length)), Long.parseLong(length));
			} else {
				response = NanoHTTPD.newChunkedResponse(nanoStatus, mimeType, new SentStream(data, -1));
			}
			for (Map.Entry<String, String> header : headers.entrySet()) {
				response.addHeader(header.getKey(), header.getValue());
			}
			return response;
		}
	}

	/**
	 * Tells the listener once when the body has been read to its end, or to its given length.
	 */
	private class SentStream extends FilterInputStream {
		private final AtomicBoolean ended = new AtomicBoolean(false);
		private final long length;
		private long sent;

		SentStream(InputStream in, long length) {
			super(in);
			this.length = length;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count = super.read(b, off, len);
			sent += Math.max(count, 0);
			if ((count < 0 || sent == length) && !ended.getAndSet(true) && listener != null) {
				listener.onServerStopped();
			}
			return count;
		}
	}
}
