/*
 * Rebuilds each Apache request as an AWS SDK DefaultRequest so an AWS Signer can sign it, then
 * copies the signed header set back onto the request. The endpoint comes from the target host in
 * the HTTP context, the path and query from the request line, and the body is read fully into
 * memory for the signer. The credentials provider is asked on every call, and the request's
 * headers are replaced as a whole by the signer's map.
 */
package io.ixmevo.swark.es.client;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.Signer;
import com.amazonaws.http.HttpMethodName;

import io.ixmevo.swark.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Signs each outgoing request (method, host, path, query, headers and body) with the signer and
 * the provider's current credentials, and puts the signed headers on the request.
 */
public class AWSRequestSigningApacheInterceptor implements HttpRequestInterceptor {

    /**
     * Service name the signature is scoped to, such as es.
     */
    private final String service;

    private final Signer signer;

    private final AWSCredentialsProvider awsCredentialsProvider;

    public AWSRequestSigningApacheInterceptor(String service, Signer signer, AWSCredentialsProvider awsCredentialsProvider) {
        this.service = service;
        this.signer = signer;
        this.awsCredentialsProvider = awsCredentialsProvider;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws IOException {
        // The request line may carry only the path and query; the host is taken separately from
        // the context.
        URI uri = URI.create(request.getRequestLine().getUri());

        DefaultRequest<?> signableRequest = new DefaultRequest<Object>(service);
        HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        // If the context has no target host, the endpoint is left unset.
        if (host != null) {
            signableRequest.setEndpoint(URI.create(host.toURI()));
        }
        signableRequest.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
        // The raw path keeps its percent-encoding, so the signed path matches the one sent on the
        // wire.
        signableRequest.setResourcePath(uri.getRawPath());

        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        // Repeated names keep every value in order; for example, a=1&a=2 becomes a mapped to [1,
        // 2].
        for (NameValuePair parameter : URLEncodedUtils.parse(uri, "UTF-8")) {
            parameters.computeIfAbsent(parameter.getName(), name -> new ArrayList<String>()).add(parameter.getValue());
        }
        signableRequest.setParameters(parameters);

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = entityRequest.getEntity();
            if (entity != null) {
                // The signer hashes the body, so it needs the bytes themselves.
                byte[] body = IOUtils.toByteArray(entity.getContent());
                signableRequest.setContent(new ByteArrayInputStream(body));
            }
        }

        // Case-insensitive keys: headers that differ only in case collapse into one entry, and the
        // last value wins.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : request.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        signableRequest.setHeaders(headers);

        // The signer adds its date and Authorization headers to the request's map; credentials are
        // fetched per request.
        signer.sign(signableRequest, awsCredentialsProvider.getCredentials());

        List<Header> signedHeaders = new ArrayList<Header>();
        for (Map.Entry<String, String> header : signableRequest.getHeaders().entrySet()) {
            signedHeaders.add(new BasicHeader(header.getKey(), header.getValue()));
        }
        // Replaces every header, so exactly the signer's map is sent.
        request.setHeaders(signedHeaders.toArray(new Header[0]));
    }

}
