/*
 * Runs blocking HTTP calls with the Apache client and turns the outcome into either a result or an
 * exception. The public GET and POST helpers build a request and hand it to executeRequest. That
 * method may add a bearer token from preferences, executes with 10-second timeouts, reads the
 * whole body, and accepts only 200 or 201 answers. On success the private Response holder carries
 * the body and headers back, and each helper picks the part it needs. Any other status becomes an
 * HttpStatusCodeException carrying the status, body and headers.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;

import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.exceptions.HttpStatusCodeException;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Utility class for making simple HTTP calls.
 */
public final class HttpClientUtil {

    /**
     * HttpClient time out.
     */
    private static final int timeoutConnection = 10000;
    private static final int timeoutSocket = 10000;

    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Performs a GET and returns only the response headers; the body is read but dropped.
     */
    public static Header[] getResponseHeadersForString(String url, boolean setAuthorizationHeader, Context context) throws IOException, HttpStatusCodeException {
        Response response = executeRequest(new HttpGet(url), setAuthorizationHeader, context);
        return response.getHeaders();
    }

    /**
     * Posts the arguments and returns the response as a String.
     *
     * @param url                   The url.
     * @param args                  The post arguments. May be null.
     * @param setAuthorizationHeader Determines whether header containing the access token should be set.
     * @return The request response.
     */
    public static String postForString(String url, List<NameValuePair> args, boolean setAuthorizationHeader, Context context) throws IOException, HttpStatusCodeException {
        HttpPost request = new HttpPost(url);
        // With null args the POST is sent without a body.
        if (args != null) {
            request.setEntity(new UrlEncodedFormEntity(args));
        }

        Response response = executeRequest(request, setAuthorizationHeader, context);
        return response.getBody();
    }

    private static Response executeRequest(HttpUriRequest request, boolean setAuthorizationHeader, Context context) throws IOException,
            HttpStatusCodeException {
        final String accessToken = Preferences.ACCESS_TOKEN.getValueAsString(context);
        // The header is added only when requested and a token is stored; otherwise the request
        // goes out without authorization instead of failing.
        if (setAuthorizationHeader && StringUtils.isNotEmpty(accessToken)) {
            request.setHeader(HEADER_AUTHORIZATION, "Bearer " + accessToken);
        }

        // Create and instantiate HTTP objects
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // A new client is built for each request, so no connection or cookie state carries over
        // between calls.
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        // Execute request
        HttpResponse response = httpClient.execute(request);
        final int statusCode = response.getStatusLine().getStatusCode();
        // The body is consumed before the status check so that error responses carry it too.
        final String responseBody = EntityUtils.toString(response.getEntity());
        // Only 200 and 201 count as success; for example, a 204 or a 404 answer ends in an
        // HttpStatusCodeException.
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
            return new Response(responseBody, response.getAllHeaders());
        } else {
            throw new HttpStatusCodeException(statusCode, responseBody, response.getAllHeaders());
        }
    }

    private HttpClientUtil() {
        // Utility class
    }

    private static class Response {
        private final String body;
        private final Header[] headers;

        private Response(String body, Header[] headers) {
            this.body = body;
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public Header[] getHeaders() {
            return headers;
        }
    }
}
