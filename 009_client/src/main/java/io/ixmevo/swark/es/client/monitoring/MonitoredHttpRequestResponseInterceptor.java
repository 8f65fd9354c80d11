/*
 * Apache HttpClient interceptor that times each Elasticsearch request and records its outcome in
 * the active execution's ElasticsearchExecutionInfoGroup. The request-side process tags the
 * request with the execution id and stores the method, URI, start time, target group and,
 * optionally, a copy of the body as HttpContext attributes. The response-side process reads those
 * attributes back, adds the elapsed time to the matching method's counter, and records 4xx and 5xx
 * responses as errors. The response handler therefore depends on the request handler having run
 * first on the same HttpContext. With debugEnabled set, bodies of up to 10240 bytes are captured
 * and each completion is logged.
 */
package io.ixmevo.swark.es.client.monitoring;

import io.ixmevo.swark.monitoring.ExecutionContext;
import io.ixmevo.swark.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoredHttpRequestResponseInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    /**
     * The bounds are inclusive, so any status from 400 to 599 counts as an error.
     */
    private static final int MIN_STATUS_CODE_WITH_ERROR = 400;
    private static final int MAX_STATUS_CODE_WITH_ERROR = 599;
    private static final long MAX_REQUEST_BODY_LENGTH = 10240; // 10KB
    private static final String X_OPAQUE_ID_HEADER_NAME = "X-Opaque-ID";

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Controls both request-body capture and the completion log line; error counting happens
     * either way.
     */
    private final boolean debugEnabled;

    public MonitoredHttpRequestResponseInterceptor(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Falls back to a new, unattached group when there is no active context or the context has no
     * "es" group, so callers never get null; counts then still run but land in an object held only
     * by the HttpContext.
     */
    private ElasticsearchExecutionInfoGroup getElasticsearchExecutionInfoGroup() {
        ElasticsearchExecutionInfoGroup elasticsearchExecutionInfoGroup = null;
        ExecutionContext executionContext = ExecutionContext.getActive();
        if (executionContext != null) {
            elasticsearchExecutionInfoGroup =
                    executionContext.getExecutionInfoGroup(ElasticsearchExecutionInfoGroup.GROUP_NAME);
        }
        if (elasticsearchExecutionInfoGroup != null) {
            return elasticsearchExecutionInfoGroup;
        } else {
            return new ElasticsearchExecutionInfoGroup();
        }
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // Tag the request with the active execution id
        ExecutionContext executionContext = ExecutionContext.getActive();
        if (executionContext != null) {
            request.addHeader(X_OPAQUE_ID_HEADER_NAME, executionContext.getId());
        }

        ElasticsearchExecutionInfoGroup elasticsearchExecutionInfoGroup = getElasticsearchExecutionInfoGroup();
        context.setAttribute("method", request.getRequestLine().getMethod());
        context.setAttribute("uri", request.getRequestLine().getUri());
        // System.nanoTime is only meaningful as a difference, which is how the response handler
        // uses it.
        context.setAttribute("startTime", System.nanoTime());
        // The response handler reads this stored group instead of looking one up again.
        context.setAttribute("elasticsearchExecutionInfoGroup", elasticsearchExecutionInfoGroup);

        if (debugEnabled && request instanceof HttpEntityEnclosingRequest) {
            HttpEntity httpEntity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (httpEntity != null) {
                long contentLength = httpEntity.getContentLength();
                // getContentLength returns a negative value when the length is unknown, so such
                // entities also pass this check and are read in full.
                if (contentLength <= MAX_REQUEST_BODY_LENGTH) {
                    try {
                        // A repeatable entity can be written out again when the request is sent,
                        // so copying it here does not consume it.
                        if (httpEntity.isRepeatable()) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            httpEntity.writeTo(baos);
                            byte[] body = baos.toByteArray();
                            context.setAttribute("body", body);
                        } else {
                            InputStream content = httpEntity.getContent();
                            // A one-shot stream is read only if it can be rewound: mark with an
                            // unbounded read limit, then reset in finally, leaves the stream at
                            // its start for the actual send. Streams that cannot be marked are
                            // left untouched, and no body is recorded.
                            if (content.markSupported()) {
                                content.mark(Integer.MAX_VALUE);
                                try {
                                    byte[] body = IOUtils.toByteArray(content);
                                    context.setAttribute("body", body);
                                } finally {
                                    content.reset();
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A failed capture is logged, and the request still proceeds without a
                        // body attribute.
                        logger.error("Unable to get body of Elasticsearch request!", e);
                    }
                }
            }
        }
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        String method = (String) context.getAttribute("method");
        String uri = (String) context.getAttribute("uri");
        // Unboxing throws a NullPointerException if the request handler never set startTime on
        // this context.
        long startTime = (Long) context.getAttribute("startTime");
        byte[] body = (byte[]) context.getAttribute("body");
        long finishTime = System.nanoTime();
        long duration = finishTime - startTime;

        boolean erroneous = false;
        ElasticsearchExecutionInfoGroup elasticsearchExecutionInfoGroup =
                (ElasticsearchExecutionInfoGroup) context.getAttribute("elasticsearchExecutionInfoGroup");
        // Methods other than these four, such as HEAD, add no count or duration but can still be
        // counted as errors below.
        if ("GET".equalsIgnoreCase(method)) {
            elasticsearchExecutionInfoGroup.increaseGetCount();
            elasticsearchExecutionInfoGroup.increaseGetDuration(duration);
        } else if ("POST".equalsIgnoreCase(method)) {
            elasticsearchExecutionInfoGroup.increasePostCount();
            elasticsearchExecutionInfoGroup.increasePostDuration(duration);
        } else if ("PUT".equalsIgnoreCase(method)) {
            elasticsearchExecutionInfoGroup.increasePutCount();
            elasticsearchExecutionInfoGroup.increasePutDuration(duration);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            elasticsearchExecutionInfoGroup.increaseDeleteCount();
            elasticsearchExecutionInfoGroup.increaseDeleteDuration(duration);
        }

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= MIN_STATUS_CODE_WITH_ERROR && statusCode <= MAX_STATUS_CODE_WITH_ERROR) {
            erroneous = true;
            elasticsearchExecutionInfoGroup.increaseErrorCount();
            // new String uses the platform default charset, and the error keeps a body only when
            // debug capture stored one.
            elasticsearchExecutionInfoGroup.setError(uri, method, body != null ? new String(body) : null);
        }

        // The duration is truncated to whole milliseconds, and "?" is logged in place of the body
        // when none was captured.
        if (debugEnabled) {
            // Logged regardless of the configured log level
            logger.always()
                    .log("Elasticsearch request (uri={}, method={}) has completed (status code={}, erroneous={})" +
                                    " in {} milliseconds: {}",
                            uri, method, statusCode, erroneous,
                            TimeUnit.NANOSECONDS.toMillis(duration),
                            body != null ? new String(body) : "?"
                    );
        }
    }

}
