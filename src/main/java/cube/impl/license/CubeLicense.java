package cube.impl.license;

/**
 * The licence the app hands to the engine: it names the storage server (host:port).
 */
public class CubeLicense {

    private final StorageServer storageServer;

    public CubeLicense(String storageHost) {
        this.storageServer = new StorageServer(storageHost);
    }

    public StorageServer getStorageServer() {
        return storageServer;
    }

    public static class StorageServer {

        private final String host;

        StorageServer(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }
}
