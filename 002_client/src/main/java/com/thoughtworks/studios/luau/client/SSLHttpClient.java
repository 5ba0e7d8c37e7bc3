/*
 * Sends GET, POST and PUT requests through Commons HttpClient over SSL sockets built from the
 * shared KeyManagement, and returns status, body and headers as an HttpResponse. Each request gets
 * a new HttpClient and a new https Protocol with its own SSLClientSocketFactory, so the
 * noCertCheck flag and the target host apply per request. POST and PUT send form-encoded bodies
 * with certificate checks on. GET variants take an optional noCertCheck flag and extra headers.
 * SSL handshake failures return status -1 and refused connections return status 503, instead of
 * throwing.
 */
package com.thoughtworks.studios.luau.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLHttpClient {
    private static final Log LOG = LogFactory.getLog(SSLHttpClient.class);

    private final KeyManagement keyManagement;

    public SSLHttpClient(KeyManagement keyManagement) {
        this.keyManagement = keyManagement;
    }

    /**
     * Defaults to certificate checks on and no extra headers.
     */
    public HttpResponse get(String urlString) throws IOException {
        return get(urlString, false);
    }

    public HttpResponse get(String urlString, Map<String, String> httpHeaders) throws IOException {
        return get(urlString, false, httpHeaders);
    }

    public HttpResponse get(String urlString, Boolean noCertCheck) throws IOException {
        return doRequest(urlString, new GetMethod(), noCertCheck, new HashMap<String, String>());
    }

    public HttpResponse get(String urlString, Boolean noCertCheck, Map<String, String> httpHeaders) throws IOException {
        return doRequest(urlString, new GetMethod(), noCertCheck, httpHeaders);
    }

    public HttpResponse post(String urlString, Map<String, String> params) throws IOException {
        final PostMethod request = new PostMethod();
        setRequestBody(request, params);

        return doRequest(urlString, request, false);
    }

    public HttpResponse put(String urlString, Map<String, String> params) throws IOException {
        final PutMethod request = new PutMethod();
        setRequestBody(request, params);
        return doRequest(urlString, request, false);
    }

    /**
     * Map iteration order sets the field order. For example, {a=1, b=x y} becomes a=1&b=x+y,
     * encoded in the request's charset and sent as ASCII bytes.
     */
    private void setRequestBody(EntityEnclosingMethod request, Map<String, String> params) {
        List<NameValuePair> list = new ArrayList<NameValuePair>(params.size());
        for (String key : params.keySet())
            list.add(new NameValuePair(key, params.get(key)));

        String content = EncodingUtil.formUrlEncode(list.toArray(new NameValuePair[0]), request.getRequestCharSet());
        ByteArrayRequestEntity entity = new ByteArrayRequestEntity(EncodingUtil.getAsciiBytes(content), "application/x-www-form-urlencoded");
        request.setRequestEntity(entity);
    }

    private HttpResponse doRequest(String urlString, final HttpMethod request, Boolean noCertCheck) throws IOException {
        return doRequest(urlString,request,noCertCheck,new HashMap<String, String>());
    }

    private HttpResponse doRequest(String urlString, final HttpMethod request, Boolean noCertCheck, Map<String, String> httpHeaders) throws IOException {
        URL url = new URL(urlString);
        request.setPath(url.getFile());
        // setRequestHeader replaces any earlier value for the same header name.
        for (String name : httpHeaders.keySet())
            request.setRequestHeader(name, httpHeaders.get(name));
        HttpClient httpClient = new HttpClient();
        HostConfiguration hostConfiguration = hostConfiguration(url, noCertCheck);

        try {
            httpClient.executeMethod(hostConfiguration, request);
            // The body and headers are read before the finally block releases the connection.
            return new HttpResponse(request.getStatusCode(), request.getResponseBodyAsString(), request.getResponseHeaders());
        } catch (SSLException e) {
            LOG.error("Can not finish request to " + urlString + " because ssl handshake failed: ", e);
            // -1 marks a failed SSL handshake, such as a host-name mismatch or an untrusted chain.
            // The body carries the exception message.
            return new HttpResponse(-1, e.getMessage());
        } catch (ConnectException e) {
            LOG.error("Can not finish request to " + urlString + " because connection refused: ", e);
            // A refused connection is reported as 503, so isSuccess is false. Any other
            // IOException still propagates.
            return new HttpResponse(503, e.getMessage());
        } finally {
            // Returns the connection to HttpClient on every path, including exceptions that
            // propagate.
            request.releaseConnection();
        }
    }

    private HostConfiguration hostConfiguration(URL url, Boolean noCertCheck) {
        HostConfiguration result = new HostConfiguration();
        // Every URL, whatever its scheme, is sent over this SSL protocol. When the URL names no
        // port, url.getPort() is -1, and HostConfiguration falls back to the protocol default of
        // 443.
        Protocol protocol = new Protocol("https", new SSLClientSocketFactory(keyManagement, noCertCheck), 443);
        result.setHost(url.getHost(), url.getPort(), protocol);
        return result;
    }


    /**
     * Inner class, so each instance belongs to an SSLHttpClient. With no headers passed, the
     * varargs parameter gives an empty array.
     */
    public class HttpResponse {
        private int status;
        private String body;
        private Header[] headers;

        public HttpResponse(int status, String body, Header... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }

        /**
         * True only for 2xx statuses. The -1 and 503 results from failed requests are false.
         */
        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }

    }
}
