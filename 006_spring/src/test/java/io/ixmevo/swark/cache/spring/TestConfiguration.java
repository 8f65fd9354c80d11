package io.ixmevo.swark.cache.spring;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Scans all of io.ixmevo.swark, so TestContext and the cache beans are picked up.
 */
@Configuration
@ComponentScan(basePackages = "io.ixmevo.swark")
@PropertySource(value = {"classpath:/application-test.properties"})
public class TestConfiguration {
}
