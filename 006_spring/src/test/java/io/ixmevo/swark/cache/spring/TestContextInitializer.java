/*
 * Gets a Redis container from the test environment factory before the Spring context refreshes. It
 * writes the container's port into the environment as redis.port and empties Redis. Once the
 * context refreshes, it hands the container to the TestContext bean. Its state, the container
 * context, is kept between the init step and the later refresh event.
 */
package io.ixmevo.swark.cache.spring;

import io.ixmevo.swark.env.utils.RedisContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.test.context.support.TestPropertySourceUtils;

public class TestContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private RedisContainerContext redisContainerContext;

    public TestContextInitializer() {
    }

    /**
     * Spring calls this before refresh, so redis.port is already in the environment when beans
     * resolve their properties; the listener registered here only fires afterwards.
     */
    public void initialize(final ConfigurableApplicationContext applicationContext) {
        onContextInit(applicationContext);
        applicationContext.addApplicationListener(new ApplicationListener<ApplicationEvent>() {
            public void onApplicationEvent(ApplicationEvent event) {
                if (event instanceof ContextClosedEvent) {
                    TestContextInitializer.this.onContextClose(applicationContext);
                } else if (event instanceof ContextRefreshedEvent) {
                    TestContextInitializer.this.onContextRefresh(applicationContext);
                }
            }
        });
    }

    private void onContextInit(ConfigurableApplicationContext applicationContext) {
        setupRedis(applicationContext);
    }

    /**
     * getBean needs a refreshed context, which is why the hand-off waits for ContextRefreshedEvent
     * instead of running in initialize.
     */
    private void onContextRefresh(ConfigurableApplicationContext applicationContext) {
        TestContext containerContextHolder = applicationContext.getBean(TestContext.class);
        containerContextHolder.redisContainerContext = this.redisContainerContext;
    }

    private void onContextClose(ConfigurableApplicationContext applicationContext) {
    }

    private void setupRedis(ConfigurableApplicationContext applicationContext) {
        this.redisContainerContext = TestEnvironmentFactory.getOrCreateRedis();
        int redisPort = this.redisContainerContext.getPort();
        // The port becomes an inline property, e.g. port 32768 gives "redis.port=32768".
        TestPropertySourceUtils.addInlinedPropertiesToEnvironment(applicationContext,
                "redis.port=" + redisPort);
        // Clearing here means the context starts against an empty Redis.
        this.redisContainerContext.clearCache();
    }

}
