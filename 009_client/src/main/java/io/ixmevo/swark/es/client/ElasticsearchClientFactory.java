/*
 * Builds an Elasticsearch RestHighLevelClient from an EsClientConfiguration held for the factory's
 * lifetime. createClient picks http or https from useSSL and adds basic authentication only when
 * both username and password are set. When the host ends in the AWS Elasticsearch domain suffix,
 * it also adds a request-signing interceptor. That interceptor takes its region from the host name
 * and its credentials from getAWSCredentialsProvider, which returns an STS assume-role provider,
 * the configured provider, or a shared default chain. On both schemes a monitoring interceptor is
 * registered on requests and responses after any signer.
 */
package io.ixmevo.swark.es.client;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.util.StringUtils;

import io.ixmevo.swark.es.client.monitoring.MonitoredHttpRequestResponseInterceptor;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticsearchClientFactory {

    private static final String AWS_ES_URL_SUFFIX = ".es.amazonaws.com";
    private static final String ES_SERVICE_NAME = "es";

    private static final String DEFAULT_ROLE_SESSION_NAME = "ixmevo-es-access-role-session";

    /**
     * Shared by all factories and used whenever the configuration has no provider, either directly
     * or as the base credentials behind an assumed role.
     */
    private static final AWSCredentialsProvider DEFAULT_CREDENTIALS_PROVIDER = new DefaultAWSCredentialsProviderChain();

    private final EsClientConfiguration esConf;

    public ElasticsearchClientFactory(EsClientConfiguration esConf) {
        this.esConf = esConf;
    }

    /**
     * Chooses the credentials used to sign AWS requests. A non-empty role ARN yields an STS
     * assume-role provider. Otherwise it returns the configured provider, or the default chain
     * when none is set.
     */
    private AWSCredentialsProvider getAWSCredentialsProvider() {

        if (StringUtils.hasValue(esConf.getAssumeRoleArn())) {

            final String roleSessionName;

            String assumeRoleArn = esConf.getAssumeRoleArn();

            // The session name is the text after the first slash when that slash is past position
            // zero, e.g. arn:aws:iam::123456789012:role/es-reader gives es-reader. With no slash,
            // the default name is used, suffixed with "-" and the profile when one is set.
            int idx = assumeRoleArn.indexOf("/");

            if (idx > 0) {
                roleSessionName = assumeRoleArn.substring(idx + 1);
            } else {
                String profile = esConf.getProfile();
                if (profile == null) {
                    roleSessionName = DEFAULT_ROLE_SESSION_NAME;
                } else {
                    roleSessionName = DEFAULT_ROLE_SESSION_NAME + "-" + profile;
                }
            }

            // The build time in milliseconds follows an @, e.g. es-reader@<millis>, so session
            // names from separate builds differ.
            STSAssumeRoleSessionCredentialsProvider.Builder builder =
                    new STSAssumeRoleSessionCredentialsProvider.Builder(
                            esConf.getAssumeRoleArn(),
                            roleSessionName + "@" + System.currentTimeMillis());

            // These base credentials are the ones used to call STS for the role.
            if (esConf.getAwsCredentialsProvider() != null) {
                builder.withLongLivedCredentialsProvider(esConf.getAwsCredentialsProvider());
            } else {
                builder.withLongLivedCredentialsProvider(DEFAULT_CREDENTIALS_PROVIDER);
            }

            // An external ID is sent to STS only when it is non-empty.
            if (StringUtils.hasValue(esConf.getAssumeRoleExternalId())) {
                builder.withExternalId(esConf.getAssumeRoleExternalId());
            }

            return builder.build();
        }
        else {
            if (esConf.getAwsCredentialsProvider() != null) {
                return esConf.getAwsCredentialsProvider();
            } else {
                return DEFAULT_CREDENTIALS_PROVIDER;
            }
        }
    }

    /**
     * Returns a new client on each call. The SSL exceptions can only come from the useSSL branch,
     * where the SSL context is created and initialized.
     */
    public RestHighLevelClient createClient() throws NoSuchAlgorithmException, KeyManagementException {
        // Timeouts are copied from the configuration in milliseconds. The stale connection check
        // makes a pooled connection be tested before it is reused.
        final RestClientBuilder.RequestConfigCallback requestConfigCallback = requestConfigBuilder -> {
            requestConfigBuilder.setConnectTimeout(esConf.getConnectTimeout());
            requestConfigBuilder.setSocketTimeout(esConf.getSocketTimeout());
            requestConfigBuilder.setConnectionRequestTimeout(esConf.getConnectionRequestTimeout());
            requestConfigBuilder.setStaleConnectionCheckEnabled(true);
            return requestConfigBuilder;
        };

        final String username = esConf.getUsername();
        final String password = esConf.getPassword();
        // esHost must be non-null, since endsWith is called on it below.
        final String esHost = esConf.getEsHost();
        final int esPort = esConf.getEsPort();

        final HttpRequestInterceptor requestInterceptor;
        if (esHost.endsWith(AWS_ES_URL_SUFFIX)) {
            // Example: search-logs.us-east-1.es.amazonaws.com loses the suffix to give
            // search-logs.us-east-1. The text after the last dot, us-east-1, becomes the region.
            // With no dot, lastIndexOf gives -1, so the whole remainder is used.
            String esHostWithAwsESSuffix = esHost.substring(0, esHost.length() - AWS_ES_URL_SUFFIX.length());
            String region = esHostWithAwsESSuffix.substring(esHostWithAwsESSuffix.lastIndexOf(".") + 1);  // Infer the region from the ES host
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName(ES_SERVICE_NAME);
            signer.setRegionName(region);
            requestInterceptor = new AWSRequestSigningApacheInterceptor(
                    ES_SERVICE_NAME,
                    signer,
                    getAWSCredentialsProvider());
        } else {
            // Hosts outside AWS get no signer, and both client callbacks skip null before
            // registering it.
            requestInterceptor = null;
        }

        // One object acts as both request and response interceptor, which is why it is registered
        // twice below with a cast each time.
        final MonitoredHttpRequestResponseInterceptor monitoredHttpRequestResponseInterceptor =
                new MonitoredHttpRequestResponseInterceptor(esConf.isEnableDebug());

        if (esConf.isUseSSL()) {
            // The JVM's default trust managers check the certificate chain (javax.net.ssl.trustStore)
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new java.security.SecureRandom());

            RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback =
                    httpClientBuilder -> {
                        // Basic credentials are registered only when username and password are
                        // both non-empty. AuthScope.ANY offers them to any host and realm that
                        // issues a challenge.
                        if (!isEmpty(username) && !isEmpty(password)) {
                            final CredentialsProvider credentialsProvider =
                                    new BasicCredentialsProvider();
                            credentialsProvider.setCredentials(
                                    AuthScope.ANY,
                                    new UsernamePasswordCredentials(username, password));
                            httpClientBuilder.setDefaultCredentialsProvider(
                                    credentialsProvider);
                        }

                        httpClientBuilder.setSSLContext(sslContext);

                        // The signer is added before the monitor, so the monitor sees each request
                        // after it has been signed.
                        if (requestInterceptor != null) {
                            httpClientBuilder.addInterceptorLast(requestInterceptor);
                        }

                        httpClientBuilder.addInterceptorLast((HttpRequestInterceptor) monitoredHttpRequestResponseInterceptor);
                        httpClientBuilder.addInterceptorLast((HttpResponseInterceptor) monitoredHttpRequestResponseInterceptor);

                        return httpClientBuilder;
                    };

            RestClientBuilder restClientBuilder =
                    RestClient.builder(
                            new HttpHost(esHost, esPort, "https"));
            restClientBuilder.setRequestConfigCallback(requestConfigCallback);
            restClientBuilder.setHttpClientConfigCallback(httpClientConfigCallback);

            // Sets Accept-Encoding: gzip as a default header on every request, only asking the
            // server to compress responses.
            if (esConf.isEnableGzip()) {
                restClientBuilder.setDefaultHeaders(new Header[] {
                        new BasicHeader(HttpHeaders.ACCEPT_ENCODING, "gzip")});
            }

            return new RestHighLevelClient(restClientBuilder);
        } else {
            // Same setup as the HTTPS branch but without an SSL context, over plain http.
            RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback =
                    httpClientBuilder -> {
                        if (!isEmpty(username) && !isEmpty(password)) {
                            final CredentialsProvider credentialsProvider =
                                    new BasicCredentialsProvider();
                            credentialsProvider.setCredentials(
                                    AuthScope.ANY,
                                    new UsernamePasswordCredentials(username, password));
                            httpClientBuilder.setDefaultCredentialsProvider(
                                    credentialsProvider);
                        }

                        if (requestInterceptor != null) {
                            httpClientBuilder.addInterceptorLast(requestInterceptor);
                        }

                        httpClientBuilder.addInterceptorLast((HttpRequestInterceptor) monitoredHttpRequestResponseInterceptor);
                        httpClientBuilder.addInterceptorLast((HttpResponseInterceptor) monitoredHttpRequestResponseInterceptor);

                        return httpClientBuilder;
                    };

            RestClientBuilder restClientBuilder =
                    RestClient.builder(new HttpHost(
                            esHost, esPort, "http"));
            restClientBuilder.setRequestConfigCallback(requestConfigCallback);
            restClientBuilder.setHttpClientConfigCallback(httpClientConfigCallback);

            if (esConf.isEnableGzip()) {
                restClientBuilder.setDefaultHeaders(new Header[] {
                        new BasicHeader(HttpHeaders.ACCEPT_ENCODING, "gzip")});
            }

            return new RestHighLevelClient(restClientBuilder);
        }
    }

    /**
     * Null and zero-length values both count as empty.
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

}
