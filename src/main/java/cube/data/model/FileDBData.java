/*
 * Public-field record that Gson fills from server JSON and the file table stores; FileMapper needs
 * every field here to exist in FileInfo under the same name.
 */
package cube.data.model;

/**
 * A file record as the server sends it and the file table keeps it. FileMapper maps it to
 * FileInfo field by field.
 */
public class FileDBData {

    public String fileId;

    public String name;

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
