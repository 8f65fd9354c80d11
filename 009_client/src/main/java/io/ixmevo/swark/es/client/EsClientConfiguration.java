/*
 * Holds the connection, authentication and AWS signing settings that ElasticsearchClientFactory
 * reads when it builds a client. Lombok generates getters, setters, equals, hashCode, toString,
 * and a no-argument and an all-argument constructor. The no-argument constructor keeps the port
 * and timeout defaults declared here.
 */
package io.ixmevo.swark.es.client;

import com.amazonaws.auth.AWSCredentialsProvider;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EsClientConfiguration {

    public static final int DEFAULT_PORT = 9200;
    /**
     * These timeouts are in milliseconds, as passed to the Apache request config by the factory.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 30000;
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 5000;

    private String esHost;
    private int esPort = DEFAULT_PORT;

    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private int connectionRequestTimeout = DEFAULT_CONNECTION_REQUEST_TIMEOUT;

    private String profile;

    private String username;
    private String password;

    private boolean useSSL;
    private boolean enableGzip;
    private boolean enableDebug;

    /**
     * When non-empty, the factory assumes this role through STS rather than signing with the
     * credentials provider directly.
     */
    private String assumeRoleArn;
    private String assumeRoleExternalId;

    /**
     * Null makes the factory fall back to the default AWS credentials chain.
     */
    private AWSCredentialsProvider awsCredentialsProvider;

    /**
     * Field initializers run first, so timeouts keep their defaults here while the role fields and
     * credentials provider stay null.
     */
    public EsClientConfiguration(String esHost, int esPort, String profile,
                                 String username, String password,
                                 boolean useSSL, boolean enableGzip, boolean enableDebug) {

        this.esHost = esHost;
        this.esPort = esPort;
        this.profile = profile;

        this.username = username;
        this.password = password;

        this.useSSL = useSSL;
        this.enableGzip = enableGzip;
        this.enableDebug = enableDebug;
    }

    /**
     * Same as the eight-argument form plus the role fields, leaving the credentials provider null
     * so the default chain backs the role.
     */
    public EsClientConfiguration(String esHost, int esPort, String profile,
                                 String username, String password,
                                 boolean useSSL, boolean enableGzip, boolean enableDebug,
                                 String assumeRoleArn, String assumeRoleExternalId) {

        this.esHost = esHost;
        this.esPort = esPort;
        this.profile = profile;

        this.username = username;
        this.password = password;

        this.useSSL = useSSL;
        this.enableGzip = enableGzip;
        this.enableDebug = enableDebug;

        this.assumeRoleArn = assumeRoleArn;
        this.assumeRoleExternalId = assumeRoleExternalId;
    }

    /**
     * Delegates to the eight-argument constructor, so no role is set and the supplied provider is
     * used as is for signing.
     */
    public EsClientConfiguration(String esHost, int esPort, String profile,
                                 String username, String password,
                                 boolean useSSL, boolean enableGzip, boolean enableDebug,
                                 AWSCredentialsProvider awsCredentialsProvider) {

        this(esHost, esPort, profile, username, password, useSSL, enableGzip, enableDebug);

        this.awsCredentialsProvider = awsCredentialsProvider;
    }
}
