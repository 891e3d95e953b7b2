/*
 * Operations on the user's files and folders. Commands that change files return nothing and report
 * only to registered listeners, while queries answer through the callback they are given.
 * Transfers are driven by FileInfo objects the caller keeps: the tests pass the same object to
 * pause, resume and cancel, and read the fileId and url the service fills in on it.
 */
package cube.service.file;

import cube.service.common.CubeCallback;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * The file service an app gets from the engine. Results reach the FileManagerListeners, queries
 * their callbacks.
 */
public interface FileManagerService {

    void addListener(FileManagerListener listener);

    void removeListener(FileManagerListener listener);

    void createFolder2(String dirName, String parentId);

    void deleteFiles(List<String> fileIds);

    void renameFile2(String fileId, String newName);

    void moveFiles(List<String> fileIds, String toDirId);

    void copyFiles(List<String> fileIds, String toDirId);

    void queryFiles(String parentId, CubeCallback<List<FileInfo>> callback);

    void searchFiles(String keyword, CubeCallback<List<FileInfo>> callback);

    void queryFilesById(List<String> fileIds, CubeCallback<List<FileInfo>> callback);

    /**
     * Reads the cached records that the other operations update; the tests poll it because an
     * update may land after its listener event.
     */
    void queryCachedFilesById(List<String> fileIds, CubeCallback<List<FileInfo>> callback);

    void uploadFile(FileInfo fileInfo, String parentId);

    void pauseUpload(FileInfo fileInfo, String parentId);

    void resumeUpload(FileInfo fileInfo, String parentId);

    void cancelUpload(FileInfo fileInfo);

    void startDownload(FileInfo fileInfo);

    void pauseDownload(FileInfo fileInfo);

    void resumeDownload(FileInfo fileInfo);

    void cancelDownload(FileInfo fileInfo);
}
