/*
 * Receives the file service's results: changes to files and folders, transfer progress, pauses,
 * cancels and failures. progress and size are byte counts; the tests compare a pause's progress
 * with the bytes actually kept. Uploads and downloads share the paused, canceled and failed
 * methods.
 */
package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * Outcomes of the file service. The folder arguments are cached records and may be null.
 */
public interface FileManagerListener {

    void onFileAdded(FileInfo fileInfo, FileInfo parent);

    void onFileDeleted(List<FileInfo> fileInfos, FileInfo parent);

    void onFileRenamed(FileInfo oldInfo, FileInfo newInfo);

    /**
     * Copies also arrive here; the tests expect the new records with a null folder.
     */
    void onFileMoved(List<FileInfo> fileInfos, FileInfo folder);

    void onFileUploading(FileInfo fileInfo, long progress, long size);

    void onFileUploadCompleted(FileInfo fileInfo);

    void onFileDownloading(FileInfo fileInfo, long progress, long size);

    void onFileDownloadCompleted(FileInfo fileInfo);

    void onFilePaused(FileInfo fileInfo, long progress, long size);

    void onFileCanceled(FileInfo fileInfo);

    void onFileManagerFailed(FileInfo fileInfo, CubeError error);
}
