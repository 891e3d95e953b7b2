/*
 * Abstract face of the engine; its one instance is an EngineRoot, created when the class loads.
 * Apps call getInstance, then startup once with a Context and the licence, and only after that
 * getService.
 */
package cube.service;

import android.content.Context;

import cube.core.EngineRoot;
import cube.impl.license.CubeLicense;

/**
 * The app's entry point: the one engine, which starts the services and hands them out.
 */
public abstract class CubeEngine {

    private static final CubeEngine instance = new EngineRoot();

    public static CubeEngine getInstance() {
        return instance;
    }

    /**
     * Starts every service with the app's Context and licence.
     */
    public abstract void startup(Context context, CubeLicense license);

    /**
     * The started service registered for the given interface, or null.
     */
    public abstract <T> T getService(Class<T> type);
}
