/*
 * Holds the outcome of one HTTP attempt and classifies its status code for NetworkRequest.run.
 * makeNetworkRequest fills it through the setters and leaves statusCode at 0 when no HTTP response
 * was obtained. The predicates split codes into success (200, 201, 202, 204), not-modified (304),
 * hard failure, and redirect (301, 302, 303). A code in none of these groups, such as 0 or 500, is
 * what run retries.
 */
package com.zenlerio.jio.jiocore.support.network;

import com.zenlerio.jio.jiocore.support.FileLogger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NetworkResponse {

    private static final FileLogger logger = FileLogger.getInstance();

    /**
     * 0 means no HTTP status was received, and none of the predicates accept it.
     */
    private int statusCode;
    private String message;
    private String body;
    private Map<String, List<String>> headers;
    /**
     * Null when there was no Location header or it did not parse.
     */
    private URL redirectUrl;
    private String cookie;

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Client interface is always readable.
     *
     * @return http status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public URL getRedirectUrl() {
        return redirectUrl;
    }

    public String getBody() {
        return body;
    }

    public void setRequestId(String id) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * We have a failure if the status code is a recognized failure status code
     *
     * @return true if this response is a hard failure
     */
    public boolean isFailure() {
        // 501 and 505 are the only 5xx codes listed, so 500, 502 and 503 are retried; 401, 403 and
        // 404 end the request at once.
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_BAD_METHOD:
            case HttpURLConnection.HTTP_CONFLICT:
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_GONE:
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
            case HttpURLConnection.HTTP_PRECON_FAILED:
            case HttpURLConnection.HTTP_PROXY_AUTH:
            case HttpURLConnection.HTTP_REQ_TOO_LONG:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            case HttpURLConnection.HTTP_VERSION:
                return true;
            default:
                ; // fall through
        }
        return false;
    }

    public boolean isNotModified() {
        return statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    public boolean isRedirect() {
        // 307 and 308 are not counted, so run retries them at the same URL.
        switch (statusCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                return true;
        }
        return false;
    }

    /**
     * Debug helper.
     */
    public String toString() {
        final StringBuilder sbuff = new StringBuilder();
        sbuff.append("Response code: ").append(statusCode);
        sbuff.append(", ");
        sbuff.append("message: ").append(message);
        sbuff.append(", ");
        sbuff.append("body: ").append(body);
        return sbuff.toString();
    }

    /**
     * @return the value of the header or a String representation of the list. null if no such header
     */
    public String getHeader(String header) {
        // The key must match exactly. A single value is returned as it is; several are joined like
        // [a, b], and an empty list gives [].
        String value = null;
        if (headers != null) {
            if (headers.containsKey(header)) {
                List<String> list = headers.get(header);
                if (list.size() == 1) {
                    value = list.get(0);
                } else {
                    value = Arrays.toString(list.toArray());
                }
            }
        }

        return value;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setRedirectUrl(String urlStr) {
        if (urlStr == null) {
            return;
        }
        // new URL needs an absolute URL, so a relative Location such as /next throws, is logged,
        // and leaves redirectUrl unchanged.
        try {
            redirectUrl = new URL(urlStr);
        } catch (MalformedURLException e) {
            logger.error("NetworkResponse", "bad redirect url value \""
                    + urlStr + "\": " + e.toString());
        }
    }

    public boolean isSuccess() {
        return statusCode == HttpURLConnection.HTTP_OK
                || statusCode == HttpURLConnection.HTTP_CREATED
                || statusCode == HttpURLConnection.HTTP_ACCEPTED
                || statusCode == HttpURLConnection.HTTP_NO_CONTENT;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public String getCookie() {
        return cookie;
    }

}
