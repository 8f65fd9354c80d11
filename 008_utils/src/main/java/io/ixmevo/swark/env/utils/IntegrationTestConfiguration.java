/*
 * Spring configuration that binds the scripts source base URL and auth token, each an empty string
 * when unset; Lombok generates their accessors.
 */
package io.ixmevo.swark.env.utils;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class IntegrationTestConfiguration {

    @Value("${scripts.source.baseUrl:}")
    private String scriptsSourceBaseUrl;

    @Value("${scripts.source.authToken:}")
    private String scriptsSourceAuthToken;

}
