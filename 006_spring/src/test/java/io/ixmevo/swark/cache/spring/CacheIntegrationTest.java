/*
 * Runs a Spring-wired test of the cache manager's basic get, put and evict path against the test
 * Redis. The Redis context comes from the TestContext bean. Setup prepares the instance through a
 * new TestContextManager and then empties Redis, and teardown empties it again, so each test
 * starts and ends with no entries.
 */
package io.ixmevo.swark.cache.spring;

import io.ixmevo.swark.env.utils.RedisContainerContext;

import org.hamcrest.core.Is;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestContextManager;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(
        classes = TestConfiguration.class,
        initializers = TestContextInitializer.class)
public class CacheIntegrationTest {

    @Autowired
    private TestContext testContext;

    @Autowired
    private CacheManager cacheManager;

    private TestContextManager testContextManager;

    /**
     * The holder's field is only set when the context refreshes, so a null check skips clearing if
     * it was never filled.
     */
    private void clearRedis() {
        RedisContainerContext redisContainerContext = this.testContext.redisContainerContext;
        if (redisContainerContext != null) {
            redisContainerContext.clearCache();
        }
    }

    @Before
    public void setup() throws Exception {
        this.testContextManager = new TestContextManager(getClass());
        this.testContextManager.prepareTestInstance(this);

        clearRedis();
    }

    @After
    public void teardown() {
        clearRedis();
    }

    @Test
    public void basitGetPutAndEvictOperationsShouldBeAbleToExecutedSuccessfully() {
        org.springframework.cache.Cache cache = this.cacheManager.getCache("test-cache");
        // Setup has just cleared Redis, so "test-cache" holds nothing and the first read is null.
        Assert.assertNull(cache.get("key", String.class));
        cache.put("key", "value");
        Assert.assertThat(cache.get("key", String.class), Is.is("value"));
        cache.evict("key");
        // Evict removes the entry, so the read after it is null again.
        Assert.assertNull(cache.get("key", String.class));
    }

}
