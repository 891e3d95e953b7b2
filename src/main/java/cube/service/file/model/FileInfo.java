/*
 * One file or folder with its transfer state; secondUpload is set when the server already held the
 * same content, so no bytes were sent.
 */
package cube.service.file.model;

/**
 * A file or folder as the app sees it.
 */
public class FileInfo {

    public String fileId;

    public String name;

    /** The local file; for a download, the folder it is written into. */
    public String path;

    public String url;

    public String parentId;

    public long progress;

    public long size;

    public boolean pause;

    public boolean isUpload;

    public boolean secondUpload;

    public long sn;

    public String permission;
}
