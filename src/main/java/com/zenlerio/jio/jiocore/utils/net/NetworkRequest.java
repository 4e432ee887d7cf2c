/*
 * Makes HTTP and HTTPS requests for the app through one lazily created instance. doPost hands the
 * request to an AsyncTask, which calls openConnection and getResponseBody off the main thread. The
 * task then gives the caller's listener a NetworkResponse on the main thread, or null if the
 * request failed. getFile runs on the calling thread: it sends a GET or HEAD, follows the 301, 302
 * and 303 replies that reach it up to MAX_REDIRECTS, and then either saves the body under ROOT_DIR
 * or checks the size of a file already there. Every connection comes from openConnection, which
 * applies the 30 second timeouts and, for HTTPS, the BoxSSLContext trust store.
 */
package com.zenlerio.jio.jiocore.utils.net;

import android.os.AsyncTask;
import android.os.Environment;

import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkRequest {

    /**
     * Callback for doPost. It runs on the main thread, and its argument is null when the request
     * could not be completed.
     */
    public interface NetworkRequestListener {
        public void handleResponse(final NetworkResponse response);
    }

    private static final String TAG = "NetworkRequest";
    private static final Logging LOG = Logging.getInstance();

    private static final String ROOT_DIR_NAME = "switchNwalk";
    /**
     * Folder on external storage where downloadFile reads and writes files. It is resolved once,
     * when the class loads.
     */
    public static final File ROOT_DIR = new File(Environment.getExternalStorageDirectory(), ROOT_DIR_NAME);

    private static final int CONNECTION_TIMEOUT = 30000; //30 secs
    private static final int READ_TIMEOUT = 30000; //30 secs

    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_IMAGE = "image/*";
    public static final String CONTENT_TYPE_APK = "application/vnd.android.package-archive";



    /**
     * Holder idiom: the JVM initialises this class, and so creates INSTANCE, the first time
     * getInstance reads it, and class initialisation runs only once even across threads.
     */
    private static class NetworkRequestHolder {
        private static final NetworkRequest INSTANCE = new NetworkRequest();
    }

    public static NetworkRequest getInstance() {
        return NetworkRequestHolder.INSTANCE;
    }

    private NetworkRequest() { }

    /**
     * Returns at once, because the request runs on a new NetworkTask. AsyncTask.execute must be
     * called on the main thread. The argument order here must match the casts at the top of
     * doInBackground. A null cookie sends no Cookie header, and params are form-encoded into the
     * request body.
     */
    public void doPost(final String url, final HashMap<String,String> params, final String cookie, final NetworkRequestListener listener) {
        NetworkTask task = new NetworkTask();
        task.execute("POST", url, params, cookie, listener);
        LOG.i(TAG, ":doPost: network task " + task.getStatus());
    }

    private class NetworkTask extends AsyncTask<Object, Void, NetworkResponse> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes fields set on the
         * worker thread visible to onPostExecute on the main thread.
         */
        NetworkRequestListener mListener;


        @Override
        protected NetworkResponse doInBackground(Object... params) {
            HttpURLConnection con = null;
            NetworkResponse response = null;

            // The five arguments arrive as plain Objects, so each one is cast back by its position
            // in doPost's execute call: method, URL, form params, cookie, listener.
            String method = (String)params[0];
            String urlString = (String) params[1];
            HashMap<String,String> reqParams = (HashMap<String,String>) params[2];
            String cookie = (String) params[3];
            mListener = (NetworkRequestListener) params[4];

            try {
                URL url = new URL(urlString);
                LOG.i(TAG, "NetworkTask.doInBackground(): url=" + url);
                con = openConnection(url, method, reqParams, cookie);
                LOG.i(TAG, "NetworkTask.doInBackground(): con=" + con);
                // The response object is created only after openConnection returns, so a failure
                // before this point leaves the result null.
                response = new NetworkResponse();
                // getResponseCode waits for the server's reply. The code, message and body are all
                // read from this connection before the finally block disconnects it.
                response.setHttpCode(con.getResponseCode());
                response.setHttpMessage(con.getResponseMessage());
                response.setResponseBody(getResponseBody(con));
            } catch (MalformedURLException e) {
                LOG.e(TAG, "NetworkTask.doInBackground(): URL ERROR " + e.getMessage());
            } catch (IOException e) {
                LOG.e(TAG, "NetworkTask.doInBackground(): IO ERROR " + e.getMessage());
                // An I/O failure after the response object was created also discards it, so the
                // listener gets null rather than a partly filled response.
                response = null;
            } finally {
                if (con != null) con.disconnect();
            }

            return response;
        }

        /**
         * Runs on the main thread with whatever doInBackground returned, so the listener must
         * handle null.
         */
        @Override
        protected void onPostExecute(NetworkResponse response) {
            LOG.i(TAG, "NetworkTask.onPostExecute() request succeeded? " + response);
            //notify the listener.
            mListener.handleResponse(response);
        }

        /**
         * Called instead of onPostExecute when the task is cancelled, so the listener is not told
         * in that case.
         */
        @Override
        protected void onCancelled(NetworkResponse response) {
            LOG.i(TAG, "NetworkTask.onCancelled() request succeeded? " + response);
        }
    }

    /**
     * Reads the error stream first, then appends the normal input stream, and decodes each with
     * the platform default charset. For a 404 whose body is "not found", getInputStream throws,
     * the catch logs it, and "not found" is returned. The result starts as "" and is only ever
     * appended to, so it is never null.
     */
    private String getResponseBody(HttpURLConnection con) {
        String responseString = "";
        InputStream is = null;
        InputStream es = null;
        BufferedInputStream bin = null;

        try {
            es = con.getErrorStream();
            if (es != null) {
                bin = new BufferedInputStream(es);
                byte[] bytes = readBytesFrom(bin);
                String errorString = new String(bytes);
                responseString = errorString;
                LOG.d(TAG, ":getResponseBody(): error responseString=" + responseString);
            }
            is = con.getInputStream();
            if (is != null) {
                bin = new BufferedInputStream(is);
                byte[] bytes = readBytesFrom(bin);
                String goodResponseString = new String(bytes);
                responseString += goodResponseString;
                LOG.d(TAG, ":getResponseBody(): responseString=" + responseString);
            }
        } catch (IOException e) {
            LOG.e("NetworkRequest", "problem get response: " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { }
            }
            if (es != null) {
                try {
                    es.close();
                } catch (IOException e) { }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) { }
            }
        }

        return responseString;
    }

    /**
     * Blocks the calling thread for the whole exchange and any redirects. With forceDownload, a
     * GET saves the body; otherwise a HEAD only checks the file already in ROOT_DIR. The result is
     * null on an I/O error, on a non-200 reply that is not a followed redirect, or on a size
     * mismatch. expectedContentType and expectedLastSyncMs are only logged and passed on to
     * redirects. count is the number of redirects already followed.
     */
    public File getFile(URL sourceUrl,
                        boolean forceDownload,
                        String defaultFilename,
                        long filesize,
                        String expectedContentType,
                        long expectedLastSyncMs,
                        String serverCookies,
                        int count) {
        LOG.i(TAG, "getFile(" + sourceUrl + "," + forceDownload + "," + defaultFilename + "," + filesize + "," + expectedContentType + "," + expectedLastSyncMs + "," + (serverCookies == null ? "null" : "***") + "," + count + ")");
        HttpURLConnection con = null;
        File file = null;
        try {
            // A HEAD reply carries only headers, which is enough for getFilenameFromHeaders when
            // no body is wanted.
            String method = (forceDownload) ? "GET" : "HEAD";
            con = openConnection(sourceUrl, method, null, serverCookies);

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                file = downloadFile(con, forceDownload, defaultFilename, filesize);
            } else {
                LOG.i(TAG, "getFile responseMessage=" + con.getResponseMessage());
                // Only 301, 302 and 303 give a URL, so any other non-200 code, 304 included,
                // leaves file null.
                URL redirectUrl = handleResponse(con, responseCode);
                if (redirectUrl != null) {
                    if (count < MAX_REDIRECTS) {
                        //get new cookies.
                        String cookies = con.getHeaderField("Set-Cookie");
                        LOG.i(TAG, "getFileFromServer: newCookies " + (cookies == null ? "null" : "***"));
                        // The redirected request sends only the Set-Cookie value from this reply
                        // in place of serverCookies, and no Cookie header if this reply set none.
                        file = getFile(redirectUrl, forceDownload, defaultFilename, filesize, expectedContentType, expectedLastSyncMs, cookies, ++count);
                    } else {
                        LOG.i(TAG, "getFile: ERROR too many redirects, stopping here");
                    }
                }
            }
        } catch (IOException e) {
            LOG.e(TAG, "getFile: ERROR " + e.getMessage());
        } finally {
            if (con != null)
                con.disconnect();
        }
        LOG.i(TAG, "getFile: DONE. File exists? " + (file == null ? "false" : file.exists()));
        return file;
    }

    /**
     * Takes the text after "filename=" up to any ';', drops quotes, and keeps only its last path
     * segment via File.getName. For
     * example, "a/b/c.apk" becomes "c.apk", so the file lands directly in ROOT_DIR. An empty name,
     * "." or ".." falls back to defaultFilename.
     */
    private String getFilenameFromHeaders(HttpURLConnection con, String defaultFilename) {
        String filename = defaultFilename;

        //content disposition gives us the server's idea of what the filename should be.
        String disp = con.getHeaderField("Content-Disposition");
        LOG.i(TAG, "getFilenameFromHeaders() content disposition: " + disp);
        if (disp != null) {
            final String filenameTag = "filename=";
            int index = disp.indexOf(filenameTag);
            // A match at position 0 is ignored, so the tag is taken only when text comes before
            // it, as in "attachment; filename=x.apk".
            if (index > 0) {
                String value = disp.substring(index + filenameTag.length()).split(";")[0].trim().replace("\"", "");
                String headerName = new File(value).getName();
                if (headerName.length() > 0 && !headerName.equals(".") && !headerName.equals("..")) {
                    filename = headerName;
                }
            }
            LOG.i(TAG, "getFilenameFromHeaders() filename should be: " + filename);
        }

        return filename;
    }

    /**
     * Trace from count 0: the calls with counts 0 to 9 each pass count < 10 and recurse. The call
     * with count 10 stops at the next redirect, so ten redirects are followed.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Sets up and connects url, then writes params as a UTF-8 form body when they are given.
     * Errors are only logged, so the returned connection may not be connected, and it is null if
     * url.openConnection itself throws.
     */
    private HttpURLConnection openConnection(URL url, String method, HashMap<String,String> params, String cookie) {
        // setFollowRedirects is static, so it changes the default for every HttpURLConnection
        // created later in the process.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);
            con.setRequestMethod(method);
            // Output must be enabled before connect for a body to be written. getFile passes null
            // params, so its GET and HEAD send no body.
            con.setDoOutput(params != null);
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            if (con instanceof HttpsURLConnection) {
            	try {
            		SSLContext sSLContext = BoxSSLContext.getSSLContext();
        			HttpsURLConnection httpsConnection = (HttpsURLConnection) con;
        			httpsConnection.setSSLSocketFactory(sSLContext.getSocketFactory());
        		} catch (Exception e) {
                	e.printStackTrace();
                }
            }
            con.connect();
            // The parameters go in the body as a form.
            if (params != null) {
                // Example: a map of a to "1 2" and b to "x&y" becomes a=1+2&b=x%26y, with the pair
                // order set by HashMap iteration.
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String,String> param : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                OutputStream out = con.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
        } catch (MalformedURLException e) {
            LOG.e(TAG, "openConnection: URL ERROR " + e.getMessage());
        } catch (ProtocolException e) {
            LOG.e(TAG, "openConnection: Protocol ERROR " + e.getMessage());
        } catch (IOException e) {
            LOG.e(TAG, "openConnection: IO ERROR " + e.getMessage());
        }

        return con;
    }

    /**
     * For 301, 302 and 303, returns the Location header as a URL; every other code returns null. A
     * relative Location such as "/files/a.apk" has no protocol, so new URL throws
     * MalformedURLException, which is logged and also gives null.
     */
    private URL handleResponse(HttpURLConnection con, int responseCode) {
        LOG.i(TAG, "handleResponse() responseCode=" + responseCode);
        URL redirectUrl = null;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                break;

            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_SEE_OTHER:
                //get redirect url from location header
                String redirectUrlString = con.getHeaderField("Location");
                try {
                    redirectUrl = new URL(redirectUrlString);
                } catch (MalformedURLException e) {
                    LOG.e(TAG, "handleResponse() problem creating redirect url: " + e.toString());
                }
                LOG.i(TAG, "handleResponse: redirect to " + (redirectUrl != null ? redirectUrl.toExternalForm() : null));
                break;

            case HttpURLConnection.HTTP_NOT_MODIFIED:
                LOG.i(TAG, "handleResponse: we have the most up to date version already");
                break;
        }
        return redirectUrl;
    }

    /**
     * With force, streams the body into ROOT_DIR under the header or default filename and returns
     * that File, whether or not the write finished. Without force, no body is read. For filesize
     * 1000 and an existing 998-byte file, the file is deleted and null is returned. If no file
     * exists, a File for the missing path is returned.
     */
    private File downloadFile(HttpURLConnection con, boolean force, String defaultFilename, long filesize) {
        String responseContentType = con.getContentType();
        LOG.i(TAG, "downloadFile() response content type: " + responseContentType);

        String filename = getFilenameFromHeaders(con, defaultFilename);
        // ROOT_DIR is not created here, so it must already exist for FileOutputStream to open the
        // file.
        File file = new File(ROOT_DIR, filename);
        if (force) {
            InputStream is = null;
            try {
                is = con.getInputStream();
                writeStreamToFile(is, file);
            } catch (IOException e) {
                LOG.e(TAG, "downloadFile: ERROR " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {}
                }
            }
        } else {
            //check the size of the file to make sure it's as big as the parcel says it is
            if (file.exists()) {
                if (file.length() != filesize) {
                    //delete it, we need the whole file to be downloaded
                    file.delete();
                    file = null;
                }
            }
        }

        return file;
    }

    /**
     * Copies the stream in chunks of up to 409600 bytes and replaces any earlier file contents.
     * Errors are logged rather than thrown. Both streams are closed in finally, input first, and
     * totalBytes is used only for the log.
     */
    private void writeStreamToFile(InputStream inputStream, File outputFile) {
        BufferedOutputStream bos = null;
        BufferedInputStream bin = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(outputFile));
            bin = new BufferedInputStream(inputStream);
            int totalBytes = 0;
            int bytesRead = 0;
            byte buffer[] = new byte[409600];
            while ((bytesRead = bin.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            bos.flush();
            LOG.i(TAG, "stream written to file: " + totalBytes + " bytes");
        } catch (FileNotFoundException e) {
            LOG.e(TAG, e.toString());
        } catch (IOException e) {
            LOG.e(TAG, e.toString());
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads 2048-byte chunks into memory until read reports end of stream. An empty stream gives
     * an empty array. An IOException also gives an empty array, because bytes is replaced only
     * after the loop finishes.
     */
    private byte[] readBytesFrom(InputStream in) {
        ByteArrayOutputStream bos = null;
        byte[] bytes = new byte[0];
        try {
            byte[] buffer = new byte[2048];
            int numBytesRead = 0;
            bos = new ByteArrayOutputStream();
            while ((numBytesRead = in.read(buffer)) > 0) {
                bos.write(buffer, 0, numBytesRead);
            }
            bytes = bos.toByteArray();
            LOG.d(TAG, "readBytesFrom() " + bytes.length + " bytes read");
        } catch (IOException e) {
            LOG.e(TAG, "problem reading bytes from stream: " + e.toString());
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) { }
            }
        }
        return bytes;
    }
}
