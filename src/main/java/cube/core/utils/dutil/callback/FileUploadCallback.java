/*
 * Callbacks of DUtil.FormUpload: onStart once, onProgress for each chunk sent, then one of
 * onUploadPause, onFinish or onError.
 */
package cube.core.utils.dutil.callback;

import cube.service.file.model.FileInfo;

/**
 * What a form upload reports: its start, the bytes sent, then the server's answer.
 */
public interface FileUploadCallback {

    void onStart();

    void onProgress(long progress, long total, float speed);

    void onUploadPause(FileInfo fileInfo);

    void onFinish(FileInfo fileInfo);

    void onError(int code, String message);
}
