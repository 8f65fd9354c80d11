/*
 * Wraps a LocalStack container and hands out, for each AWS service, the SDK endpoint configuration
 * taken straight from the container, for building clients against it.
 */
package io.ixmevo.swark.env.utils;

import com.amazonaws.client.builder.AwsClientBuilder;

import org.testcontainers.containers.localstack.LocalStackContainer;

public class LocalStackContainerContext extends ContainerContext<LocalStackContainer> {

    public LocalStackContainerContext(LocalStackContainer container) {
        super(container);
    }

    public AwsClientBuilder.EndpointConfiguration getEndpointConfiguration(LocalStackContainer.Service service) {
        return container.getEndpointConfiguration(service);
    }

}
