/*
 * Config for a LocalStack container, identified by its fixed image name and the set of AWS
 * services to enable. The services list is copied into a HashSet, which drops duplicates and
 * order. Two configs listing the same services in any order are therefore equal and hash alike.
 * DEFAULT_CONFIG enables S3, SQS and DynamoDB.
 */
package io.ixmevo.swark.env.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.testcontainers.containers.localstack.LocalStackContainer;

public class LocalStackContainerConfig extends ContainerConfig {

    static final String CONTAINER_NAME = "localstack/localstack";

    static final int PORT = 4566;

    static final LocalStackContainerConfig DEFAULT_CONFIG =
            new LocalStackContainerConfig(Arrays.asList(
                    LocalStackContainer.Service.S3,
                    LocalStackContainer.Service.SQS,
                    LocalStackContainer.Service.DYNAMODB));

    private final Set<LocalStackContainer.Service> services;

    public LocalStackContainerConfig(List<LocalStackContainer.Service> services) {
        super(CONTAINER_NAME);
        // A null list makes the HashSet constructor throw NullPointerException here.
        this.services = new HashSet<>(services);
    }

    /**
     * Returns the internal set itself, so changes made through it alter this config's equality and
     * hash code.
     */
    public Collection<LocalStackContainer.Service> getServices() {
        return services;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalStackContainerConfig that = (LocalStackContainerConfig) o;
        return Objects.equals(containerName, that.containerName) && Objects.equals(services, that.services);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerName, services);
    }
}
