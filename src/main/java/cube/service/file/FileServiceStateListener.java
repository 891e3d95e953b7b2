package cube.service.file;

/**
 * Listener of the file service's state.
 */
public interface FileServiceStateListener {
}
