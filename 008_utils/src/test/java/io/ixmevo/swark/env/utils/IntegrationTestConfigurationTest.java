/*
 * Checks that IntegrationTestConfiguration takes the scripts source base URL from the environment,
 * here a system property, and gives an empty auth token when the environment supplies none.
 */
package io.ixmevo.swark.env.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class IntegrationTestConfigurationTest {

    @Test
    public void scriptsSourceFromEnvironmentElseEmpty() {
        System.setProperty("scripts.source.baseUrl", "http://127.0.0.1:1080/scripts");
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(IntegrationTestConfiguration.class)) {
            IntegrationTestConfiguration configuration = context.getBean(IntegrationTestConfiguration.class);
            assertEquals("http://127.0.0.1:1080/scripts", configuration.getScriptsSourceBaseUrl());
            assertEquals("", configuration.getScriptsSourceAuthToken());
        } finally {
            // Cleared in finally so the property does not leak into other tests in the same JVM.
            System.clearProperty("scripts.source.baseUrl");
        }
    }

}
