/*
 * Checks the order in which the static credentials factory picks a profile from system properties.
 * awsProfileToAccessProp wins over aws.profile, and an empty value falls back to aws.profile. With
 * neither set, the default provider chain is returned. A temporary home holds a two-profile
 * credentials file, so the access key shows which profile was used; restore() resets user.home and
 * clears both properties after each test.
 */
package io.ixmevo.swark.aws.core;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AwsCredentialsProviderFactoryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Captured when the test instance is built, before any test changes it, so restore() can put
     * it back.
     */
    private final String userHome = System.getProperty("user.home");

    @After
    public void restore() {
        System.setProperty("user.home", userHome);
        System.clearProperty("aws.profile");
        System.clearProperty("awsProfileToAccessProp");
    }

    private static String accessKey() {
        return AwsCredentialsProviderFactory.getAwsCredentialsProvider().getCredentials().getAWSAccessKeyId();
    }

    @Test
    public void profileChosenInOrder() throws Exception {
        // The expected keys assume no AWS_PROFILE in the environment, so the test is skipped
        // rather than failed when one is set.
        Assume.assumeTrue(System.getenv("AWS_PROFILE") == null);
        Files.writeString(new File(home.newFolder(".aws"), "credentials").toPath(),
                "[a]\naws_access_key_id=KEY_A\naws_secret_access_key=s\n"
                        + "[b]\naws_access_key_id=KEY_B\naws_secret_access_key=s\n");
        System.setProperty("user.home", home.getRoot().getPath());

        System.setProperty("aws.profile", "b");
        Assert.assertEquals("KEY_B", accessKey());
        System.setProperty("awsProfileToAccessProp", "a");
        Assert.assertEquals("KEY_A", accessKey());
        // An empty awsProfileToAccessProp is ignored, so aws.profile "b" applies again.
        System.setProperty("awsProfileToAccessProp", "");
        Assert.assertEquals("KEY_B", accessKey());

        System.clearProperty("aws.profile");
        Assert.assertTrue(AwsCredentialsProviderFactory.getAwsCredentialsProvider()
                instanceof DefaultAWSCredentialsProviderChain);
    }

}
