/*
 * Holds the status code, status message and body text of one completed request, which
 * NetworkRequest's background task fills in and hands to its listener. Fields stay 0 or null until
 * set, and toString joins all three for logging.
 */
package com.zenlerio.jio.jiocore.utils.net;

public class NetworkResponse {
    private int mHttpCode;
    private String mHttpMessage;
    private String mResponseBody;

    public int getHttpCode() {
        return mHttpCode;
    }

    public void setHttpCode(final int httpCode) {
        mHttpCode = httpCode;
    }

    public String getHttpMessage() {
        return mHttpMessage;
    }

    public void setHttpMessage(final String httpMessage) {
        mHttpMessage = httpMessage;
    }

    public String getResponseBody() {
        return mResponseBody;
    }

    public void setResponseBody(final String responseBody) {
        mResponseBody = responseBody;
    }

    @Override
    public String toString() {
        return "Response code: " + mHttpCode + ", message: " + mHttpMessage + ", body: " + mResponseBody;
    }
}
