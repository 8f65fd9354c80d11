package io.ixmevo.swark.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public final class InstanceDiscovery {

    private InstanceDiscovery() {
        // Prevent instantiation
    }

    /**
     * One new instance of every implementation registered on the class path under
     * META-INF/services/&lt;type name&gt;.
     */
    public static <T> List<T> instancesOf(Class<T> type) {
        List<T> instances = new ArrayList<T>();
        for (T instance : ServiceLoader.load(type)) {
            instances.add(instance);
        }
        return instances;
    }

}
