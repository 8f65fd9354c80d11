/*
 * Base for container configurations: it stores the container name and forces every subclass to
 * define its own equals and hashCode.
 */
package io.ixmevo.swark.env.utils;

public abstract class ContainerConfig {

    protected final String containerName;

    protected ContainerConfig(String containerName) {
        this.containerName = containerName;
    }

    public String getContainerName() {
        return containerName;
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

}
