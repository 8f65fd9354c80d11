/*
 * Supplies the AWS credentials provider as a Spring bean, picking a named profile when the
 * aws.profile property holds text and otherwise the SDK's default provider chain.
 */
package io.ixmevo.swark.aws.configuration;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * A custom AWS configuration to use AWS SDK and create AWS beans.
 */

@Configuration
public class AwsConfiguration {

    /**
     * Resolves to empty when aws.profile is unset, so no profile is used.
     */
    @Value("${aws.profile:}")
    private String profile;

    @Bean
    public AWSCredentialsProvider awsCredentialsProvider() {
        // hasText treats null, empty and whitespace-only values alike, so a blank property also
        // falls through to the default chain.
        if (StringUtils.hasText(profile)) {
            return new ProfileCredentialsProvider(profile);
        } else {
            return new DefaultAWSCredentialsProviderChain();
        }
    }

}
