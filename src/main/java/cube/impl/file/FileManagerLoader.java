package cube.impl.file;

import cube.core.EngineRoot;
import cube.file.FileManagerImpl;
import cube.service.CubeEngine;
import cube.service.file.FileManagerService;

/**
 * Register the file manager implementation.
 */
public class FileManagerLoader {

    static {
        ((EngineRoot) CubeEngine.getInstance()).register(FileManagerService.class, FileManagerImpl.class);
    }
}
