/*
 * Checks that clients from RedissonFactory with a prefix store every key in Redis as
 * "prefix:name", while calls through the same client keep using bare names. All tests share one
 * Redis container, which setUp wipes, and they read the raw state through the container's own
 * client, which adds no prefix. create keeps the latest client in a field so tearDown can shut it
 * down. The tests cover single objects, batches, transactions, multi-key bucket and key
 * operations, a blank prefix, and values the JSON codec cannot decode.
 */
package io.ixmevo.swark.redisson;

import io.ixmevo.swark.env.utils.RedisContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.redisson.api.RBatch;
import org.redisson.api.RTransaction;
import org.redisson.api.RedissonClient;
import org.redisson.api.TransactionOptions;
import org.redisson.client.codec.StringCodec;

public class RedissonPrefixTest {

    private RedisContainerContext redis;
    private RedissonClient client;

    @Before
    public void setUp() {
        redis = TestEnvironmentFactory.getOrCreateRedis();
        // Wiping first means rawKeys sees only the keys this test wrote.
        redis.clearCache();
    }

    @After
    public void tearDown() {
        if (client != null) {
            client.shutdown();
        }
    }

    /**
     * A single-node setup on the container's port; only host and prefix vary between tests.
     */
    private RedissonClient create(String host, String prefix) {
        client = RedissonFactory.createRedisson(new RedissonConfig().setHost(host).setPort(redis.getPort())
                .setUseClusterMode(false).setPrefix(prefix));
        return client;
    }

    private Set<String> rawKeys() {
        Set<String> keys = new HashSet<>();
        // The container's own client adds no prefix, so keys appear exactly as stored.
        redis.getRedisson().getKeys().getKeysByPattern("*").forEach(keys::add);
        return keys;
    }

    private String raw(String key) {
        // StringCodec returns the stored text itself, so the test sees the JSON form and not the
        // decoded value.
        return redis.getRedisson().<String>getBucket(key, StringCodec.INSTANCE).get();
    }

    @Test
    public void factoryClientKeepsObjectsBatchesAndTransactionsUnderPrefix() {
        // An IPv6 host form that reaches the IPv4 loopback.
        RedissonClient app = create("::ffff:127.0.0.1", "app");
        app.getBucket("b").set("v", 1, TimeUnit.MINUTES);
        app.getMap("m").put("k", 1);
        RBatch batch = app.createBatch();
        batch.getAtomicLong("n").incrementAndGetAsync();
        // Expire is given the bare name m; the TTL check on app:m below shows that key commands
        // inside a batch are prefixed too.
        batch.getKeys().expireAsync("m", 1, TimeUnit.MINUTES);
        batch.execute();
        RTransaction transaction = app.createTransaction(TransactionOptions.defaults());
        transaction.getBucket("t").set(1);
        transaction.commit();

        // Four names are written through bucket, map, batch and transaction, and all four land
        // prefixed with none left bare.
        Assert.assertEquals(new HashSet<>(Arrays.asList("app:b", "app:m", "app:n", "app:t")), rawKeys());
        // The string is stored as JSON, hence the quotes.
        Assert.assertEquals("\"v\"", raw("app:b"));
        Assert.assertTrue(redis.getRedisson().getKeys().remainTimeToLive("app:m") > 0);
        Assert.assertEquals("v", app.getBucket("b").get());
    }

    @Test
    public void bucketsAndKeysPrefixEveryNameOfArraysAndMaps() {
        RedissonClient app = create("localhost", "app");
        Map<String, Object> values = new HashMap<>();
        values.put("x", 1);
        values.put("y", 2);
        app.getBuckets().set(values);
        Assert.assertTrue(app.getBuckets().trySet(Collections.singletonMap("z", 3)));
        RTransaction transaction = app.createTransaction(TransactionOptions.defaults());
        transaction.getBuckets().set(Collections.singletonMap("w", 4));
        transaction.commit();
        Assert.assertEquals(new HashSet<>(Arrays.asList("app:x", "app:y", "app:z", "app:w")), rawKeys());

        // Unlike getBucket, the map returned here is keyed by the prefixed names.
        Map<String, Object> read = app.getBuckets().get("x", "y");
        Assert.assertEquals(1, read.get("app:x"));
        Assert.assertEquals(2, read.get("app:y"));
        // x, z and w exist and missing does not, so the count is 3.
        Assert.assertEquals(3, app.getKeys().countExists("x", "z", "w", "missing"));
        // Deleting x and y gives 2, and deleting z through buckets gives 1, which leaves only w.
        Assert.assertEquals(2, app.getKeys().delete("x", "y"));
        Assert.assertEquals(1, app.getBuckets().delete("z"));
        Assert.assertEquals(Collections.singleton("app:w"), rawKeys());
        // The pattern is prefixed before the search, and the matches come back with the prefix.
        Assert.assertEquals(Collections.singleton("app:w"), new HashSet<>(app.getKeys().findKeysByPattern("w*")));
    }

    @Test
    public void blankPrefixKeepsBareNames() {
        // A prefix made only of whitespace counts as no prefix.
        RedissonClient bare = create("localhost", "  ");
        bare.getBucket("b").set(1);
        bare.getBuckets().set(Collections.singletonMap("x", 2));
        Assert.assertEquals(new HashSet<>(Arrays.asList("b", "x")), rawKeys());
    }

    @Test
    public void codecStoresJsonAndReadsUndecodableValueAsNull() {
        RedissonClient app = create("localhost", "app");
        Map<String, Object> value = new HashMap<>();
        value.put("a", 1);
        app.getBucket("o").set(value);
        Assert.assertTrue(raw("app:o").contains("\"a\":1"));
        Assert.assertEquals(value, app.getBucket("o").get());

        // Written without a prefix through the raw client straight to app:bad, so the app client
        // sees it under the name bad.
        redis.getRedisson().getBucket("app:bad", StringCodec.INSTANCE).set("not json");
        // A value the codec cannot decode reads as null rather than throwing, and in a multi-get
        // the other value still decodes.
        Assert.assertNull(app.getBucket("bad").get());
        Map<String, Object> both = app.getBuckets().get("o", "bad");
        Assert.assertEquals(value, both.get("app:o"));
        Assert.assertNull(both.get("app:bad"));
    }
}
