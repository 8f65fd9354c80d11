/*
 * Base wrapper around a Testcontainers container, which subclasses extend with their clients;
 * close() shuts down the wrapped container.
 */
package io.ixmevo.swark.env.utils;

import org.testcontainers.containers.GenericContainer;

public abstract class ContainerContext<C extends GenericContainer> {

    protected final C container;

    public ContainerContext(C container) {
        this.container = container;
    }

    public C getContainer() {
        return container;
    }

    public void close() {
        container.close();
    }

}
