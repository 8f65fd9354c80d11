/*
 * Starts a local redis-server process on a loopback address and waits until its port accepts
 * connections. It then connects through RedissonFactory using an IPv4-mapped IPv6 host whose last
 * group is written the same as the port, and round-trips one value. The test needs redis-server on
 * the PATH and stops the process in finally.
 */
package io.ixmevo.swark.redisson;

import java.io.IOException;
import java.net.Socket;

import org.junit.Assert;
import org.junit.Test;
import org.redisson.api.RedissonClient;

public class RedissonFactoryTest {

    @Test
    public void ipv6HostWithAGroupEqualToThePortKeepsThatGroup() throws Exception {
        // ::ffff:7f00:8844 is the IPv4-mapped form of the loopback address 127.0.136.68.
        Process redis = new ProcessBuilder("redis-server", "--bind", "127.0.136.68", "--port", "8844",
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        RedissonClient client = null;
        try {
            // Polls up to 51 times, 100 ms apart; the last failure is rethrown.
            for (int attempt = 0; ; attempt++) {
                try (Socket socket = new Socket("127.0.136.68", 8844)) {
                    break;
                } catch (IOException e) {
                    if (attempt == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // If the last group of the host were read as a port, the address would be wrong and
            // the connection would fail.
            client = RedissonFactory.createRedisson(new RedissonConfig().setHost("::ffff:7f00:8844").setPort(8844)
                    .setUseClusterMode(false).setPrefix("app"));
            client.getBucket("b").set("v");
            Assert.assertEquals("v", client.getBucket("b").get());
        } finally {
            if (client != null) {
                client.shutdown();
            }
            // Stops the server even if an assertion failed.
            redis.destroy();
        }
    }
}
