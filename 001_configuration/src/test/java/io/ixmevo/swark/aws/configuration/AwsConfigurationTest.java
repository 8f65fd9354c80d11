/*
 * Tests that the AWS Spring configuration gives a credentials provider bound to a named profile
 * when aws.profile has a value, and the SDK's default provider chain when it does not. Each check
 * builds a fresh context through provider(). The profile case points user.home at a temporary
 * folder holding a credentials file, so the SDK reads the dev key from there.
 */
package io.ixmevo.swark.aws.configuration;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class AwsConfigurationTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The test property source goes first so its values take precedence in the environment; the
     * context is closed on return, after the bean has been fetched.
     */
    private AWSCredentialsProvider provider(Map<String, Object> properties) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
            context.register(AwsConfiguration.class);
            context.refresh();
            return context.getBean(AWSCredentialsProvider.class);
        }
    }

    @Test
    public void profileFromAwsProfileElseDefaultChain() throws Exception {
        Files.writeString(new File(home.newFolder(".aws"), "credentials").toPath(),
                "[dev]\naws_access_key_id=DEV_KEY\naws_secret_access_key=secret\n");
        String userHome = System.getProperty("user.home");
        // user.home is swapped only around the profile lookup and restored in finally, so a failed
        // assertion cannot leave later code reading the temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            Assert.assertEquals("DEV_KEY",
                    provider(Map.of("aws.profile", "dev")).getCredentials().getAWSAccessKeyId());
        } finally {
            System.setProperty("user.home", userHome);
        }

        Assert.assertTrue(provider(Map.of()) instanceof DefaultAWSCredentialsProviderChain);
        // A profile made only of a space is handled the same as a missing property.
        Assert.assertTrue(provider(Map.of("aws.profile", " ")) instanceof DefaultAWSCredentialsProviderChain);
    }

}
