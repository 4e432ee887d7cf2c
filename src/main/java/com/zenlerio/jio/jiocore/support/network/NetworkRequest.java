/*
 * Performs an HTTP GET or POST on an executor thread, retrying and following redirects until there
 * is a final outcome, which goes to a ResponseListener. run drives the loop, and each attempt
 * calls makeNetworkRequest. That method picks an SSL context from the request type, builds the
 * URL, opens and configures the connection, writes the body, and packs status, body, headers,
 * redirect target and cookie into a NetworkResponse. It turns exceptions into status 400 (not
 * retried) or 0 (retried). run then sorts the response into success, hard failure, redirect or
 * retry, and the worker field exposes the executing thread so NetworkManager can interrupt it.
 */
package com.zenlerio.jio.jiocore.support.network;

import com.zenlerio.jio.jiocore.TlsSocketFactory;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest implements Runnable {

    public static final String HEADER_NAME_SET_COOKIE = "Set-Cookie";
    public static final String HEADER_NAME_LOCATION = "Location";
    private static final FileLogger logger = FileLogger.getInstance();
    /**
     * 1 means open and 2 means box; any other value gets no custom SSL setup and is never chosen
     * by NetworkManager.shouldInterrupt.
     */
    private int requestType; // open or box network
    private String requestId; // id passed back to the listener
    private String url;
    private String method;
    /**
     * Stored as the caller's own map, not a copy; run adds a Cookie entry to it when a response
     * sets one, and it may stay null.
     */
    private HashMap<String, String> headers;
    private NetworkManager.ResponseListener listener;
    /**
     * For GET, a query string that buildUrl appends to the URL; for POST, the request entity that
     * writeBody sends.
     */
    private String body;
    /**
     * Counts attempts including redirects; every attempt that does not end the loop is followed by
     * a 3-second pause.
     */
    private int maxRetries = 10;
    private Proxy proxy;
    /**
     * Set by run to the executing thread and cleared when the loop finishes; NetworkManager reads
     * it from other threads.
     */
    private Thread worker;
    private TlsSocketFactory socketFactory = null;

    private NetworkResponse overrideResponse;

    /**
     * Constructor to enable NetworkRequests to be performed via NetworkManager.
     */
    public NetworkRequest(
            final String targetUrl,
            final Proxy proxy,
            final HashMap<String, String> headers,
            final String requetId,
            final NetworkManager.ResponseListener responseListener) {
        // Stores references only; NetworkManager supplies the method later, and requestType stays
        // 0 until setRequestType is called.
        this.url = targetUrl;
        this.proxy = proxy;
        this.headers = headers;
        this.requestId = requetId;
        this.listener = responseListener;
    }

    /**
     * Builds a fresh context on every attempt, reading the bundled certificates again. Returns
     * null when the type is neither box nor open, and openConnection then keeps the platform
     * defaults.
     */
    private SSLContext resolveSslContext() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLContext sslContext = null;
        if (isBoxNetwork()) {
            logger.debug("NetworkRequest", "box network is required - get box SSL context");
            sslContext = BoxSslContextFactory.createSslContext();
        }
        if (isOpenNetwork()) {
            logger.debug("NetworkRequest", "open network is required - get server SSL context");
            sslContext = ServerSslContextFactory.createSslContext();
        }
        return sslContext;
    }

    /**
     * Turns params into body according to the method already set. For GET it builds a URL-encoded
     * query string, e.g. {q=a b} becomes q=a+b; otherwise it builds a JSON object, e.g. {"q":"a
     * b"}. Null or empty params leave body as it was, and parameter order follows HashMap
     * iteration.
     */
    public void encodeParams(HashMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        StringBuilder encodedParams = new StringBuilder();
        Set<Entry<String, String>> set = params.entrySet();
        if("GET".equals(getMethod())){
            for (Entry<String, String> entry : set) {
                if (encodedParams.length() > 0) {
                    encodedParams.append("&");
                }
                try {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    logger.info("NetworkRequest", "key: " + key + ", value: " + value);
                    if (value != null) {
                        encodedParams.append(key);
                        encodedParams.append("=");
                        encodedParams.append(URLEncoder.encode(value, "UTF-8"));
                    }

                } catch (UnsupportedEncodingException e) {
                    logger.error("NetworkRequest", "problem preparing param string: " + e.toString());
                }
            }

            body = (encodedParams.toString());
        }
        else{
            // Values go in as JSON strings, and entries whose value is null are left out.
            JSONObject obj = new JSONObject();
            for (Entry<String, String> entry : set) {
                if (encodedParams.length() > 0) {
                    encodedParams.append("&");
                }
                String key = entry.getKey();
                String value = entry.getValue();
                logger.info("NetworkRequest", "key: " + key + ", value: " + value);
                if (value != null) {
                    try {
                        obj.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            body = (obj.toString());
        }
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public Thread getWorker() {
        return worker;
    }

    public String getUrl() {
        return url;
    }

    /**
     * isBoxNetwork and isOpenNetwork test different values, so at most one branch of
     * resolveSslContext and openConnection applies.
     */
    public boolean isBoxNetwork() {
        return requestType == 2;
    }

    public boolean isOpenNetwork() {
        return requestType == 1;
    }

    /**
     * Executor should start a thread and call this method to get the work
     * started.
     */
    @Override
    public void run() {
        // keep a reference to this so can be interrupted externally
        worker = Thread.currentThread();

        // convert string url to URL object
        URL targetURL;
        // A malformed URL fails once with a null response and is never retried.
        try {
            targetURL = new URL(url);
        } catch (MalformedURLException e) {
            logger.error("NetworkRequest", "run: ERROR: bad server url: " + e.toString());
            if (listener != null) {
                listener.onFailure(requestId, null);
            }
            return;
        }
        int attempts = 0;
        int redirectCount = 0;

        // Thread.interrupted clears the flag as it tests it. An interrupted request leaves with
        // attempts below maxRetries, so no listener callback is made for it.
        while ((attempts < maxRetries) && !Thread.interrupted()) {
            NetworkResponse response = makeNetworkRequest(method, targetURL, proxy, headers, body,
                    attempts, requestId, listener);

            if (overrideResponse != null) {
                response = overrideResponse;
            }

            // 304 Not Modified is reported through onSuccess, the same as 200, 201, 202 and 204.
            if (response.isSuccess() || response.isNotModified()) {
                // tell the registered listener that we are good
                logger.debug("NetworkRequest", "run: GOOD response from network");
                if (listener != null) {
                    listener.onSuccess(requestId, response);
                }
                break; // no need to retry, we are done
            } else {
                // A 400 built from an SSL or unknown-host exception also ends here, with the
                // exception text as its body.
                if (response.isFailure()) {
                    // tell the registered listener of the problem
                    logger.debug("NetworkRequest", "run: BAD request to server, no sense in retrying");
                    if (listener != null) {
                        listener.onFailure(requestId, response);
                    }
                    break;
                }
            }
            if (response.isRedirect()) {
                // The pre-increment lets redirects 1 to 5 through and stops on the sixth (6 > 5);
                // each redirect also uses an attempt and a pause.
                if (++redirectCount > 5) {
                    // stop if too many redirects
                    logger.error("NetworkRequest", "run: ERROR too many redirects, stopping here");
                    if (listener != null) {
                        listener.onFailure(requestId, null);
                    }
                    break;
                }
                // Later attempts go to the new URL, and for GET buildUrl appends the body to it
                // again.
                targetURL = response.getRedirectUrl();
                logger.info("NetworkRequest", "run: REDIRECT TO " + targetURL.toExternalForm());
            }

            // Runs for redirects and retryable responses alike; the latest Set-Cookie value
            // replaces any Cookie header in the caller's map.
            String cookie = response.getCookie();
            if (cookie != null) {
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                headers.put("Cookie", cookie);
            }

            // we get here not success, not failure. Therefore, we want to retry
            // eventually
            logger.debug("NetworkRequest", "run: NEED TO RETRY, BAD response from network");
            // Also pauses after the last failed attempt. With the default 10 and a server that
            // keeps answering 500, the request sleeps 10 × 3 s = 30 s before onFailure.
            pause(3000);
            attempts++;
        } // while

        logger.info("NetworkRequest", "completed retryCount=" + attempts);
        // A maxRetries of 0 or less skips the loop and fails here with a null response. Success
        // and hard failure break while attempts is still below the limit, so they are not reported
        // a second time.
        if (attempts >= maxRetries) {
            if (listener != null) {
                // tell the registered listener that all retries failed
                listener.onFailure(requestId, null);
            }
        }

        // After this, NetworkManager would try to remove the request from the queue instead of
        // interrupting a thread.
        worker = null;
    } // run

    /**
     * Debug helper.
     */
    @Override
    public String toString() {
        // Null fields are printed as a dash.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(requestId != null ? requestId : "-");
        sb.append(",");
        sb.append(method != null ? method : "-");
        sb.append(",");
        sb.append(url != null ? url : "-");
        sb.append(",");
        sb.append(proxy != null ? proxy.toString() : "-");
        sb.append(",");
        sb.append(headers != null ? headers.toString() : "-");
        sb.append(",");
        sb.append(requestId != null ? requestId : "-");
        sb.append(",");
        sb.append(listener != null ? listener.toString() : "-");
        sb.append(",");
        sb.append(body != null ? body : "-");
        sb.append("]");
        return sb.toString();
    }

    /**
     * For status 400 and above, HttpURLConnection's getInputStream throws, so the body is read
     * from the error stream instead. Bytes are decoded with the platform default charset, and if
     * both reads fail the body is the fixed text below, not null.
     */
    private String readResponseBody(URLConnection connection) {
        String responseBody; // converted result value of response body
        try {
            byte[] result = StreamUtils.readBytes(connection.getInputStream());
            responseBody = result != null ? new String(result) : null;
        } catch (Exception e) {
            // this normally happens when the request ends up as an "ERROR" on
            // the web server.
            try {
                byte[] result = StreamUtils.readBytes(getErrorStream(connection));
                responseBody = result != null ? new String(result) : null;
            } catch (Exception e1) {
                logger.info("NetworkRequest", "getResponseBody(): problem reading ERROR response: "
                        + e1.toString());
                responseBody = "Cannot read response stream";
            }
        }
        return responseBody;
    }

    /**
     * The cast holds only for http and https URLs; anything else throws ClassCastException, which
     * makeNetworkRequest treats as a generic error.
     */
    private int getResponseCode(URLConnection connection) throws IOException {
        return ((HttpURLConnection) connection).getResponseCode();
    }

    private String getResponseMessage(URLConnection connection) throws IOException {
        return ((HttpURLConnection) connection).getResponseMessage();
    }

    /**
     * Set or override default retry count of 10.
     */
    public void setMaxRetries(final int maxRetries) {
        // run reads this at every loop check and once more after the loop.
        this.maxRetries = maxRetries;
    }

    public String getMethod() {
        return method;
    }

    private void configureConnection(URLConnection connection, String method)
            throws ProtocolException {
        // Each attempt can block up to 60 s connecting and 60 s on any single read; a timeout
        // thrown outside readResponseBody becomes a retryable status 0.
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
        // Output is enabled only for POST, and writeBody relies on that to call getOutputStream.
        connection.setDoOutput(method.equalsIgnoreCase("POST"));
        connection.setDoInput(true);
        // Must come before writeBody connects, because HttpURLConnection rejects a method change
        // once connected.
        setHttpMethod(connection, method);
    }

    private InputStream getErrorStream(URLConnection connection) {
        // HttpURLConnection returns null here when there was no error response to read.
        return ((HttpURLConnection) connection).getErrorStream();
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Use 1 for open network and 2 for box network, and set it before the request runs, since
     * every attempt reads it.
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Entire method runs on a background thread. Intended to be kicked off by a
     * thread within whoever will handle any network issues.
     *
     * @param method method to use - either POST or GET
     * @param url url to connect to
     * @param headers headers to set into request, or null
     * @param body onto output stream
     * @param requestId for internal bookkeeping only
     * @param listener to receive all results on
     */
    protected NetworkResponse makeNetworkRequest(final String method,
            URL url,
            final Proxy proxy,
            final HashMap<String, String> headers,
            final String body, final int nTries,
            final String requestId,
            final NetworkManager.ResponseListener listener) {

        // nTries and listener only appear in this log line; run handles every outcome.
        logger.info("NetworkRequest", "makeNetworkRequest(" + method + ","
                + url + "," + proxy + "," + (headers != null ? headers.keySet() : null) + ","
                + (body != null ? body.length() : 0) + "," + nTries + ","
                + requestId + "," + listener + ")");
        NetworkResponse ns = new NetworkResponse();
        URLConnection connection = null;
        try {
            // An SSL setup exception here becomes a 400, so run does not retry.
            SSLContext sslContext = resolveSslContext();

            // Built per attempt from the URL run passes in; the stored url string is never
            // changed.
            url = buildUrl(method, url, body);

            logger.debug("NetworkRequest", method + " request : " + url.toExternalForm());
            connection = openConnection(sslContext, url, proxy);

            configureConnection(connection, method);

            applyHeaders(connection, headers);

            // note this is where the write to the network actually
            // happens. Everything above is just setup.
            writeBody(method, connection, body);

            int responseCode = getResponseCode(connection);
            logger.debug("NetworkRequest", "responseCode : " + responseCode);

            String responseMessage = getResponseMessage(connection);
            logger.debug("NetworkRequest", "responseMessage : " + responseMessage);

            String responseBody = readResponseBody(connection);
            logger.debug("NetworkRequest", "responseBody : " + responseBody);

            // HttpURLConnection follows same-protocol redirects by default, so a 3xx with Location
            // usually reaches run only when the platform did not follow it, such as a switch
            // between http and https.
            String redirectTo = connection.getHeaderField(HEADER_NAME_LOCATION);
            logger.debug("NetworkRequest", "redirectTo : " + redirectTo);

            // getHeaderField returns only the last value of a repeated header, so when several
            // Set-Cookie headers arrive only one cookie is kept.
            String cookie = connection.getHeaderField(HEADER_NAME_SET_COOKIE);
            logger.debug("NetworkRequest", "cookie : " + cookie);

            ns.setStatusCode(responseCode);
            ns.setMessage(responseMessage);
            ns.setBody(responseBody);
            ns.setRedirectUrl(redirectTo);
            ns.setCookie(cookie);
            ns.setRequestId(requestId);

            Map<String, List<String>> rspHeaders = connection.getHeaderFields();
            logger.debug("NetworkRequest", "rspHeaders : " + rspHeaders);
            ns.setHeaders(rspHeaders);

            // at this point ns contains an initialized network response and can
            // be examined by the caller
        } catch (KeyManagementException e) {
            // there is no point in retrying. we have a hard failure!
            logger.error("NetworkRequest", "SSL problem reading from network, won't retry: "
                    + e.toString());
            ns.setStatusCode(400);
            ns.setBody(e.toString());
        } catch (KeyStoreException e) {
            logger.error("NetworkRequest", "SSL problem reading from network, won't retry: "
                    + e.toString());
            ns.setStatusCode(400);
            ns.setBody(e.toString());
        } catch (NoSuchAlgorithmException e) {
            logger.error("NetworkRequest", "SSL problem reading from network, won't retry: "
                    + e.toString());
            ns.setStatusCode(400);
            ns.setBody(e.toString());
        } catch (CertificateException e) {
            logger.error("NetworkRequest", "SSL problem reading from network, won't retry: "
                    + e.toString());
            ns.setStatusCode(400);
            ns.setBody(e.toString());
        } catch (UnknownHostException e) {
            logger.error("NetworkRequest", "problem reading from network, won't retry: "
                    + e.toString());
            ns.setStatusCode(400);
            ns.setBody(e.toString());
        } catch (Exception e) {
            logger.error("NetworkRequest", "problem reading from network: " + e.toString());
            // The status is left at 0, so run retries.
            ns.setBody(e.toString());
        } finally {
            // disconnect for memory handling
            disconnect(connection);
        }

        return ns;
    } // makeNetworkRequest

    private URLConnection openConnection(SSLContext sslContext, URL url, Proxy proxy)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        URLConnection connection;
        // With a proxy, every attempt goes through it; otherwise the system's default proxy
        // selection applies.
        if (proxy != null) {
            connection = url.openConnection(proxy);
        } else {
            connection = url.openConnection();
        }

        boolean isHttps = (connection instanceof HttpsURLConnection);
        // Plain http connections and a null context keep the platform's default socket factory.
        if (isHttps && sslContext != null) {
            if (isBoxNetwork()) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            if (isOpenNetwork()) {

                // Open-network connections get a new TlsSocketFactory on each attempt instead of
                // the server context's socket factory.
                socketFactory = new TlsSocketFactory();

                TlsSocketFactory.getTlsSocketFactory();

                socketFactory.getSupportedCipherSuites();

                socketFactory.createSocket();

                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
        }

        return connection;
    }

    private void disconnect(URLConnection connection) {
        if (connection != null) {
            ((HttpURLConnection) connection).disconnect();
        }
    }

    private URL buildUrl(String method, URL url, String body) throws MalformedURLException {
        if (method.equals("POST")) {
            return url;
        }

        if (body == null || body.trim().length() == 0) {
            return url;
        }

        String urlStr = url.toExternalForm();
        logger.info("NetworkRequest", "urlStr=" + urlStr);
        if (urlStr.contains("?")) {
            urlStr += "&";
            urlStr += body;
            logger.info("NetworkRequest", "with ? urlStr=" + urlStr);
        } else {
            urlStr += "?";
            urlStr += body;
            logger.info("NetworkRequest", "without ? urlStr=" + urlStr);
        }
        url = new URL(urlStr);

        return url;
    }

    /**
     * Each entry replaces any earlier property of the same name; this must run before writeBody
     * opens the connection.
     */
    private void applyHeaders(URLConnection connection, HashMap<String, String> headers) {
        if (headers == null) {
            return;
        }

        Set<Entry<String, String>> set = headers.entrySet();

        for (Entry<String, String> entry : set) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters: body "é" has length 1 but sends 2 bytes.
     * Non-POST requests and POST with a null body just connect and send nothing.
     */
    private void writeBody(String method, URLConnection connection, String body)
            throws IOException {
        if (method.equals("POST") && body != null) {
            byte[] bytes = body.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            StreamUtils.writeBytes(connection.getOutputStream(), bytes);
        } else {
            connection.connect();
        }
    }

    private void setHttpMethod(URLConnection connection, String method) throws ProtocolException {
        ((HttpURLConnection) connection).setRequestMethod(method);
    }

    /**
     * Re-setting the interrupt flag lets run's loop check see it and stop, instead of losing the
     * interrupt that cut the sleep short.
     */
    private void pause(long nMilli) {
        try {
            Thread.sleep(nMilli);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
