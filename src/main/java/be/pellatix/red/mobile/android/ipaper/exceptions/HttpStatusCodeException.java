package be.pellatix.red.mobile.android.ipaper.exceptions;

import org.apache.http.Header;

/**
 * Thrown when an HTTP call answers with a status other than the expected ones. It carries the
 * status, the body and the headers, from which the DMZ error is read.
 */
public class HttpStatusCodeException extends Exception {

    private final int statusCode;
    private final String responseBody;
    private final Header[] headers;

    public HttpStatusCodeException(int statusCode, String responseBody, Header[] headers) {
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Header[] getHeaders() {
        return headers;
    }
}
