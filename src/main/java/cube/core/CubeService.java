/*
 * Lifecycle that every engine service implements: it receives the licence, then start is called,
 * and isStarted reports the result.
 */
package cube.core;

import cube.impl.license.CubeLicense;

/**
 * A service of the engine: created with the app's Context, given the licence, then started.
 */
public interface CubeService {

    void setLicense(CubeLicense license);

    void start();

    void stop();

    boolean isStarted();
}
