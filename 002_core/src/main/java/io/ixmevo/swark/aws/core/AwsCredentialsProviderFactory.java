/*
 * Picks the AWS credentials provider for the process by looking for a profile name in the
 * awsProfileToAccessProp system property, then the AWS_PROFILE environment variable, then the
 * aws.profile system property. A name found gives a profile provider, otherwise the SDK default
 * chain is used.
 */
package io.ixmevo.swark.aws.core;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.util.StringUtils;

public final class AwsCredentialsProviderFactory {

    private static final String AWS_PROFILE_TO_ACCESS_PROPERTIES = "awsProfileToAccessProp";

    private AwsCredentialsProviderFactory() {
    }


    /**
     * The environment variable wins over the system property, and null means neither holds a
     * non-empty value.
     */
    private static String loadAWSProfileName() {
        String profileEnvVarOverride = System.getenv("AWS_PROFILE");
        if (!StringUtils.isNullOrEmpty(profileEnvVarOverride)) {
            return profileEnvVarOverride;
        }

        String profileSysPropOverride = System.getProperty("aws.profile");
        if (!StringUtils.isNullOrEmpty(profileSysPropOverride)) {
            return profileSysPropOverride;
        }

        return null;
    }

    public static AWSCredentialsProvider getAwsCredentialsProvider() {
        String awsProfile = System.getProperty(AWS_PROFILE_TO_ACCESS_PROPERTIES);
        // An empty property counts as unset, so it falls through to the other sources.
        if (StringUtils.isNullOrEmpty(awsProfile)) {
            awsProfile = loadAWSProfileName();
        }

        AWSCredentialsProvider credentialsProvider;
        if (!StringUtils.isNullOrEmpty(awsProfile)) {
            credentialsProvider = new ProfileCredentialsProvider(awsProfile);
        } else {
            // Reached only when no source names a profile.
            credentialsProvider = new DefaultAWSCredentialsProviderChain();
        }

        return credentialsProvider;
    }
}
