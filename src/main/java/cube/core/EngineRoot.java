/*
 * Implements CubeEngine with a registry that maps each service interface to an implementation
 * class, filled by register. startup first initializes the shared preferences, the local database
 * and the API client. It then builds each registered service by reflection, licenses it and starts
 * it, in registration order. getService looks up the started instances.
 */
package cube.core;

import android.content.Context;

import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.utils.SpUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine behind CubeEngine. Loaders register each service's implementation, and startup
 * creates, licenses and starts them.
 */
public class EngineRoot extends CubeEngine {

    /**
     * Insertion-ordered, so services are constructed and started in the order they were
     * registered.
     */
    private final Map<Class<?>, Class<?>> implementations = new LinkedHashMap<>();

    private final Map<Class<?>, Object> services = new HashMap<>();

    public void register(Class<?> service, Class<?> implementation) {
        implementations.put(service, implementation);
    }

    @Override
    public void startup(Context context, CubeLicense license) {
        SpUtil.init(context);
        RoomDatabaseFactory.init(context);
        ApiFactory.init(license);
        try {
            // Initializing the loader class runs its static code, so whatever it registers is in
            // implementations before the loop runs. A missing class or constructor becomes an
            // IllegalStateException.
            Class.forName("cube.impl.file.FileManagerLoader");
            for (Map.Entry<Class<?>, Class<?>> entry : implementations.entrySet()) {
                // Each implementation needs a public constructor that takes a Context.
                CubeService service = (CubeService) entry.getValue().getConstructor(Context.class).newInstance(context);
                service.setLicense(license);
                service.start();
                services.put(entry.getKey(), service);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T> T getService(Class<T> type) {
        // An unregistered type yields null, since Class.cast passes null through.
        return type.cast(services.get(type));
    }
}
