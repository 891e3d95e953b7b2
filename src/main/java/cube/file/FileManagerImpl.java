/*
 * Implements the file service: folder creation, delete, rename, move, copy and id lookups go to a
 * remote API through ApiFactory, successful results are mirrored into a local Room file table, and
 * registered FileManagerListener objects are told of each outcome. An upload first registers the
 * file with the server through createFileUpload and then streams it with a DUtil form upload.
 * Resuming an upload asks the server for its progress and sends only the remaining bytes from a
 * temporary copy. Downloads are handed to DownloadUtil. In-flight items are tracked in
 * uploadingFiles by fileId and in downloadingFiles by url. setLicense must run before uploadFile,
 * because the upload URL is built from storageUrl.
 */
package cube.file;

import android.content.Context;
import android.support.annotation.NonNull;

import cube.core.CubeService;
import cube.core.utils.DUtil;
import cube.core.utils.dutil.callback.FileUploadCallback;
import cube.core.utils.dutil.download.DownloadUtil;
import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.FileDBData;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.mapper.FileMapper;
import cube.data.model.reponse.FileInfoData;
import cube.data.model.reponse.FileInfoListData;
import cube.data.repository.CubeRepository;
import cube.impl.license.CubeLicense;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.FileServiceStateListener;
import cube.service.file.model.FileInfo;
import cube.utils.EmptyUtil;
import cube.utils.FileUtil;
import cube.utils.MD5Util;
import cube.utils.SpUtil;
import cube.utils.ThreadUtil;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class FileManagerImpl implements CubeService, FileManagerService {

    /**
     * Log tag passed to LogUtil by the lifecycle methods, the listener methods and notifyFailed;
     * the upload and download callbacks log without it.
     */
    private static final String TAG = "fldyFileManagerService";

    private Context context;

    private String storageUrl;

    /**
     * Written only by start and stop and read only by isStarted; no file operation here checks it
     * before running.
     */
    private boolean started;

    /**
     * Listeners are iterated from network, upload and download callbacks as well as from the
     * UIHandler, so they are kept in a copy-on-write list and the maps are synchronized.
     */
    private List<FileManagerListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Keyed by server fileId. An entry is added when an upload starts or pauses and removed on
     * finish, on error, and on a successful cancel response.
     */
    private Map<String, FileInfo> uploadingFiles = Collections.synchronizedMap(new HashMap<>());

    /**
     * Keyed by download url, so two FileInfo objects with the same url share one entry and the
     * later put replaces the earlier one.
     */
    private Map<String, FileInfo> downloadingFiles = Collections.synchronizedMap(new HashMap<>());

    private List<FileServiceStateListener> stateListeners = new ArrayList<>();

    /**
     * Only keeps the context; no network or database work happens until a method is called.
     */
    public FileManagerImpl(Context context) {
        this.context = context;
        LogUtil.i(TAG, "FileManagerService:new");
    }

    @Override
    public void setLicense(CubeLicense license) {
        storageUrl = "https://" + license.getStorageServer().getHost();
    }

    @Override
    public void start() {
        this.started = true;
        LogUtil.i(TAG, "FileManagerService:start");
        LogUtil.i(TAG, "start:" + this.listeners.size());
    }

    @Override
    public void stop() {
        this.started = false;
        // Listeners are dropped as well, so after a later start callers must register again, and
        // callbacks still in flight reach no one.
        this.listeners.clear();
    }

    @Override
    public void addListener(FileManagerListener l) {
        // Null and already-registered listeners are ignored; contains uses equals, so two
        // listeners that compare equal are kept only once.
        if (l != null && !this.listeners.contains(l)) {
            LogUtil.i(TAG, "addFileManagerListener");
            this.listeners.add(l);
        }
        LogUtil.i(TAG, "add:" + this.listeners.size());
    }

    @Override
    public void removeListener(FileManagerListener l) {
        if (null != l) {
            listeners.remove(l);
        }
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void createFolder2(String dirName, String parentId) {
        if (EmptyUtil.isEmpty(dirName)) {
            notifyFailed(null, 0, "dirName不能为空");
            return;
        }
        queryFile(parentId, new CubeCallback<FileInfo>() {
            @Override
            public void onSucceed(FileInfo parent) {
                ApiFactory.getInstance().createFolder(dirName, parentId, null, new DataCallback<ResultData<FileInfoData>>() {
                    @Override
                    public void onResponse(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Response<ResultData<FileInfoData>> response) {
                        ResultData<FileInfoData> body = response.body();
                        if (null != body && null != body.state) {
                            // A body state code of 200 means success. Any other code and its desc
                            // go to notifyFailed, with the cached parent as the subject.
                            if (body.state.code == 200) {
                                FileInfo fileInfo = FileMapper.changeTo(body.data.fileInfo);
                                saveFileToDb(fileInfo);
                                if (!listeners.isEmpty()) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileAdded(fileInfo, parent);
                                    }
                                }
                            } else {
                                notifyFailed(parent, body.state.code, body.state.desc);
                            }
                        } else {
                            notifyFailed(parent, 0, "创建文件夹失败,无响应数据");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Throwable t) {
                        LogUtil.i(TAG, "创建文件夹失败:" + t.getMessage());
                        // A retrofit HttpException supplies the HTTP status as the error code; any
                        // other throwable is reported with code 0 and its message.
                        if (t instanceof HttpException) {
                            HttpException exception = (HttpException) t;
                            notifyFailed(parent, exception.code(), exception.message());
                        } else {
                            notifyFailed(parent, 0, t.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onFailed(CubeError error) {

            }
        });
    }

    @Override
    public void deleteFiles(List<String> fileIds) {
        if (EmptyUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "fileIds不能为空");
            return;
        }
        ApiFactory.getInstance().deleteFile(fileIds, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        List<FileInfo> deletedFiles = FileMapper.changeTo(body.data.fileInfos);
                        deleteFilesFromDb(deletedFiles);
                        // The parent lookup uses the first returned file's parentId, and that one
                        // parent is passed to listeners for the whole deleted list.
                        queryFile(deletedFiles.get(0).parentId, new CubeCallback<FileInfo>() {
                            @Override
                            public void onSucceed(FileInfo parent) {
                                if (!listeners.isEmpty()) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileDeleted(deletedFiles, parent);
                                    }
                                }
                            }

                            @Override
                            public void onFailed(CubeError error) {

                            }
                        });
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "删除文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException exception = (HttpException) t;
                    notifyFailed(null, exception.code(), exception.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void renameFile2(String fileId, String newName) {
        if (fileId == null || newName == null) {
            return;
        }
        // This stub, holding only the id and the new name, is the subject of failure notices when
        // the server answers with an error state. Transport failures pass null instead.
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileId = fileId;
        fileInfo.name = newName;
        ApiFactory.getInstance().renameFile(fileId, newName, new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoData>> call, Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        FileInfoData fileInfoData = body.data;
                        // The cached entry is looked up only when someone is listening, so
                        // listeners receive the old record alongside the new one mapped from the
                        // response.
                        if (!listeners.isEmpty()) {
                            queryFile(fileId, new CubeCallback<FileInfo>() {
                                @Override
                                public void onSucceed(FileInfo oldInfo) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileRenamed(oldInfo, FileMapper.changeTo(fileInfoData.fileInfo));
                                    }
                                }

                                @Override
                                public void onFailed(CubeError error) {

                                }
                            });
                        }
                        // The renamed record is saved whether or not any listener exists.
                        saveFileToDb(FileMapper.changeTo(fileInfoData.fileInfo));
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "重命名文件或文件夹失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException exception = (HttpException) t;
                    notifyFailed(null, exception.code(), exception.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void moveFiles(List<String> fileIds, String toDirId) {
        if (EmptyUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "移动文件不能为空");
            return;
        }
        ApiFactory.getInstance().moveFile(fileIds, toDirId, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        List<FileInfo> movedFiles = FileMapper.changeTo(body.data.fileInfos);
                        saveFilesToDb(movedFiles);
                        if (!listeners.isEmpty()) {
                            queryFile(toDirId, new CubeCallback<FileInfo>() {
                                @Override
                                public void onSucceed(FileInfo fileInfo) {
                                    for (FileManagerListener listener : listeners) {
                                        listener.onFileMoved(movedFiles, fileInfo);
                                    }
                                }

                                @Override
                                public void onFailed(CubeError error) {

                                }
                            });
                        }
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "移动文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException exception = (HttpException) t;
                    notifyFailed(null, exception.code(), exception.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void copyFiles(List<String> fileIds, String toDirId) {
        if (EmptyUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "复制文件不能为空");
            return;
        }
        ApiFactory.getInstance().copyFile(fileIds, toDirId, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        List<FileInfo> copiedFiles = FileMapper.changeTo(body.data.fileInfos);
                        saveFilesToDb(copiedFiles);
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFileMoved(copiedFiles, null);
                            }
                        }
                    } else {
                        notifyFailed(null, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(null, 0, "拷贝文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                if (t instanceof HttpException) {
                    HttpException exception = (HttpException) t;
                    notifyFailed(null, exception.code(), exception.message());
                } else {
                    notifyFailed(null, 0, t.getMessage());
                }
            }
        });
    }

    @Override
    public void queryFiles(String parentId, CubeCallback<List<FileInfo>> callback) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FileInfo> files = FileMapper.changeTo(CubeRepository.getInstance().queryListFile(parentId, 50));
                    callback.onSucceed(files);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(new CubeError(0, e.getMessage()));
                }
            }
        });
    }

    @Override
    public void searchFiles(String keyword, CubeCallback<List<FileInfo>> callback) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FileInfo> files = FileMapper.changeTo(CubeRepository.getInstance().queryFileByKey(keyword, 50));
                    callback.onSucceed(files);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(new CubeError(0, e.getMessage()));
                }
            }
        });
    }

    @Override
    public void queryFilesById(List<String> fileIds, CubeCallback<List<FileInfo>> callback) {
        if (EmptyUtil.isEmpty(fileIds)) {
            notifyFailed(null, 0, "fileIds不能为空");
            return;
        }
        ApiFactory.getInstance().queryFileById(fileIds, new DataCallback<ResultData<FileInfoListData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoListData>> call, Response<ResultData<FileInfoListData>> response) {
                ResultData<FileInfoListData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        List<FileInfo> files = FileMapper.changeTo(body.data.fileInfos);
                        callback.onSucceed(files);
                    } else {
                        callback.onFailed(new CubeError(body.state.code, body.state.desc));
                    }
                } else {
                    callback.onFailed(new CubeError(0, "查询文件失败,无响应数据"));
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoListData>> call, Throwable t) {
                callback.onFailed(new CubeError(0, t.getMessage()));
            }
        });
    }

    @Override
    public void uploadFile(FileInfo itemFile, String parentId) {
        if (itemFile == null || itemFile.name == null || itemFile.path == null || !new File(itemFile.path).exists()) {
            notifyFailed(null, 0, "fileInfo信息不完整");
            return;
        }
        File file = new File(itemFile.path);
        String md5 = MD5Util.md5(file);
        // The caller's object is changed in place. For example, sn 7 and name "a.txt" give
        // "7_a.txt", and that prefixed name is used both for registration and for the form file
        // part.
        itemFile.name = itemFile.sn + "_" + itemFile.name;
        itemFile.url = storageUrl + "/v3/file/upload";
        ApiFactory.getInstance().createFileUpload(itemFile.name, parentId, itemFile.permission, md5, file.length(), new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        // Values from the server's record are merged into the caller's itemFile.
                        // That same object then carries fileId, secondUpload and the other
                        // returned fields into startUpload and every later listener call.
                        FileMapper.copyExistValueAToB(FileMapper.changeTo(body.data.fileInfo), itemFile);
                        startUpload(itemFile, file);
                    } else {
                        notifyFailed(itemFile, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(itemFile, 0, "上传文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoData>> call, Throwable t) {
                notifyFailed(itemFile, 0, "创建上传文件失败:" + t.getMessage());
            }
        });
    }

    /**
     * Also reached from resumeUpload with the temp copy, which may be null when copying failed;
     * that case is reported here as incomplete information.
     */
    private void startUpload(FileInfo info, File file) {
        if (info == null || file == null || !file.exists()) {
            notifyFailed(info, 0, "上传文件信息不完整");
            return;
        }

        // Form upload to info.url with the server fileId and the stored token. When
        // info.secondUpload is true, the file part is added with a null body instead of the local
        // file.
        DUtil.initFormUpload()
                .url(info.url)
                .addParam("fileId", info.fileId)
                .addParam("token", SpUtil.getCubeToken())
                .addFile("file", info.name, info.secondUpload ? null : file)
                .fileUploadBuild()
                .upload(new FileUploadCallback() {
                    @Override
                    public void onStart() {
                        LogUtil.i("--onStart---");
                        // Tracking and persisting begin at onStart, so an upload that fails before
                        // starting never enters uploadingFiles.
                        uploadingFiles.put(info.fileId, info);
                        saveFilesToDb(Collections.singletonList(info));
                    }

                    @Override
                    public void onProgress(long progress, long total, float speed) {
                        // Progress and total are written into info so that a later pause notice
                        // and the saved row reflect the latest values.
                        info.progress = progress;
                        info.size = total;
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFileUploading(info, progress, total);
                            }
                        }
                        LogUtil.i("--onProgress---" + progress + "==" + total + "==" + speed);
                    }

                    @Override
                    public void onUploadPause(FileInfo fileInfo) {
                        LogUtil.i("--onUploadPause---" + fileInfo);
                        // The paused state returned by the uploader is merged into info. The entry
                        // stays tracked and is persisted, so resumeUpload can later continue from
                        // a saved FileInfo.
                        FileMapper.copyExistValueAToB(fileInfo, info);
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFilePaused(info, info.progress, info.size);
                            }
                        }
                        uploadingFiles.put(info.fileId, info);
                        saveFilesToDb(Collections.singletonList(info));
                    }

                    @Override
                    public void onFinish(FileInfo fileInfo) {
                        LogUtil.i("--onFinish---" + fileInfo);
                        // Final server values are merged in before listeners see the completed
                        // file. The row is then saved and the tracking entry dropped.
                        FileMapper.copyExistValueAToB(fileInfo, info);
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFileUploadCompleted(info);
                            }
                        }
                        uploadingFiles.remove(info.fileId);
                        saveFilesToDb(Collections.singletonList(info));
                    }

                    @Override
                    public void onError(int code, String message) {
                        LogUtil.e("--onError---" + code + "==" + message);
                        // The entry is untracked and the current state saved before the failure is
                        // posted to the UI thread through notifyFailed.
                        uploadingFiles.remove(info.fileId);
                        saveFilesToDb(Collections.singletonList(info));
                        notifyFailed(info, code, "上传文件失败:" + message);
                    }
                });
    }

    @Override
    public void pauseUpload(FileInfo fileInfo, String parentId) {
        if (fileInfo == null) {
            notifyFailed(fileInfo, 0, "fileInfo不能为空");
            return;
        }
        ApiFactory.getInstance().fileUploadPause(fileInfo.fileId, new DataCallback<ResultData>() {
            @Override
            public void onResponse(Call<ResultData> call, Response<ResultData> response) {
                ResultData body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code != 200) {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultData> call, Throwable t) {
                notifyFailed(fileInfo, 0, "暂停上传文件失败");
            }
        });
    }

    @Override
    public void resumeUpload(FileInfo fileInfo, String parentId) {
        if (null == fileInfo.path || !new File(fileInfo.path).exists()) {
            notifyFailed(fileInfo, 0, "恢复上传文件信息不完整");
            return;
        }
        if (fileInfo.fileId == null) {
            uploadFile(fileInfo, fileInfo.parentId);
            return;
        }
        ApiFactory.getInstance().queryFileUploadProgress(fileInfo.fileId, new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<FileInfoData>> call, @NonNull Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        FileMapper.copyExistValueAToB(FileMapper.changeTo(body.data.fileInfo), fileInfo);
                        // Example: a 10000-byte file with a server progress of 4096 yields a temp
                        // file of 5904 bytes, which startUpload sends as the file part.
                        File file = copyFileFromOffset(fileInfo.progress, new File(fileInfo.path));
                        startUpload(fileInfo, file);
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "恢复上传文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoData>> call, Throwable t) {
                notifyFailed(fileInfo, 0, "查询上传进度失败:" + t.getMessage());
            }
        });
    }

    // Writes the part of the file after the given offset into a ".temp" file next to it, and
    // returns null when that fails, which startUpload reports.
    private File copyFileFromOffset(long offset, File file) {
        // The temp file sits beside the source with ".temp" appended. createNewFile leaves an
        // existing file in place, but FileOutputStream then truncates it, so any leftover copy is
        // overwritten.
        File tempFile = new File(file.getPath() + ".temp");
        try {
            tempFile.createNewFile();
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(tempFile));
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            // Seeking past the end is allowed; the first read then returns -1, so the temp file
            // ends up empty.
            randomAccessFile.seek(offset);
            byte[] bytes = new byte[1024];
            int len;
            // Copies the source in 1024-byte chunks until read returns -1 at the end of the file.
            while ((len = randomAccessFile.read(bytes)) != -1) {
                stream.write(bytes, 0, len);
            }
            randomAccessFile.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return tempFile;
    }

    @Override
    public void cancelUpload(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.fileId == null) {
            notifyFailed(null, 0, "取消上传失败，fileId不能为空");
            return;
        }
        ApiFactory.getInstance().fileUploadCancel(fileInfo.fileId, new DataCallback<ResultData<FileInfoData>>() {
            @Override
            public void onResponse(Call<ResultData<FileInfoData>> call, Response<ResultData<FileInfoData>> response) {
                ResultData<FileInfoData> body = response.body();
                if (null != body && null != body.state) {
                    if (body.state.code == 200) {
                        FileMapper.copyExistValueAToB(FileMapper.changeTo(body.data.fileInfo), fileInfo);
                        fileInfo.isUpload = true;
                        if (!listeners.isEmpty()) {
                            for (FileManagerListener listener : listeners) {
                                listener.onFileCanceled(fileInfo);
                            }
                        }
                        uploadingFiles.remove(fileInfo.fileId);
                        deleteFileFromDbById(fileInfo.fileId);
                    } else {
                        notifyFailed(fileInfo, body.state.code, body.state.desc);
                    }
                } else {
                    notifyFailed(fileInfo, 0, "取消上传文件失败,无响应数据");
                }
            }

            @Override
            public void onFailure(Call<ResultData<FileInfoData>> call, Throwable t) {
                notifyFailed(fileInfo, 0, "取消上传失败:" + t.getMessage());
            }
        });
        // Runs right after the cancel request is queued, not after its response, so the local row
        // is removed whether or not the server accepts the cancel.
        ApiFactory.getInstance().cancel(fileInfo.fileId);
        deleteFileFromDbById(fileInfo.fileId);
    }

    @Override
    public void startDownload(FileInfo itemFile) {
        if (itemFile == null || itemFile.url == null || itemFile.name == null || itemFile.path == null) {
            notifyFailed(itemFile, 0, "信息不完整，请补全包括fileId、url、name和path");
            return;
        }
        DownloadUtil.getInstance().download(itemFile, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onStartDownload() {
                LogUtil.e("--onStartDownload---");
                // Tracked by url, so pauseDownload and cancelDownload, which take only the url,
                // refer to the same entry.
                downloadingFiles.put(itemFile.url, itemFile);
            }

            @Override
            public void onDownloading(long progress, long size) {
                LogUtil.e("--onDownloading---" + progress + "==" + size);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileDownloading(itemFile, progress, size);
                    }
                }
            }

            @Override
            public void onDownloadPause(long progress, long size) {
                // Listeners are told first, and progress and the pause flag are written to
                // itemFile afterwards. The paused item is then persisted so a later resumeDownload
                // can use the saved object.
                LogUtil.e("--onDownloadPause---" + progress + "==" + size);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFilePaused(itemFile, progress, size);
                    }
                }
                itemFile.progress = progress;
                itemFile.pause = true;
                downloadingFiles.put(itemFile.url, itemFile);
                saveFilesToDb(Collections.singletonList(itemFile));
            }

            @Override
            public void onCancel(File file) {
                LogUtil.e("--onCancel---");
                // The partial file, its database row and its tracking entry are removed before
                // listeners hear of the cancel.
                FileUtil.deleteFile(file);
                deleteFilesFromDb(Collections.singletonList(itemFile));
                downloadingFiles.remove(itemFile.url);
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileCanceled(itemFile);
                    }
                }
            }

            @Override
            public void onDownloadSuccess(File file) {
                LogUtil.e("--onDownloadSuccess---" + file.getPath());
                // The finished file's length becomes both progress and size, and name and path are
                // replaced by those of the file actually written, which may differ from the
                // requested ones.
                itemFile.progress = file.length();
                itemFile.size = file.length();
                itemFile.pause = false;
                itemFile.name = file.getName();
                itemFile.path = file.getPath();
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileDownloadCompleted(itemFile);
                    }
                }
                downloadingFiles.remove(itemFile.url);
                saveFilesToDb(Collections.singletonList(itemFile));
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // Download failures go straight to listeners on the callback's thread, not through
                // notifyFailed and UIHandler; the item stays in the database in its current state.
                LogUtil.e("--onDownloadFailed---" + e.getMessage());
                if (!listeners.isEmpty()) {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileManagerFailed(itemFile, new CubeError(0, e.getMessage()));
                    }
                }
                downloadingFiles.remove(itemFile.url);
                saveFilesToDb(Collections.singletonList(itemFile));
            }
        });
    }

    @Override
    public void pauseDownload(FileInfo itemFile) {
        if (itemFile == null || itemFile.url == null) {
            notifyFailed(null, 0, "cancel failed");
            return;
        }
        DownloadUtil.getInstance().pause(itemFile.url);
    }

    @Override
    public void resumeDownload(FileInfo itemFile) {
        if (itemFile == null || itemFile.url == null) {
            notifyFailed(null, 0, "cancel failed");
            return;
        }
        startDownload(itemFile);
    }

    @Override
    public void cancelDownload(FileInfo itemFile) {
        if (itemFile == null || itemFile.url == null) {
            notifyFailed(null, 0, "cancel failed");
            return;
        }
        DownloadUtil.getInstance().cancel(itemFile.url);
    }

    /**
     * Every call is logged. The listener loop is posted to UIHandler only if listeners exist at
     * call time, and the list is read again when the posted task runs. A null fileInfo is passed
     * through as is.
     */
    private void notifyFailed(final FileInfo fileInfo, int code, String msg) {
        final CubeError error = new CubeError(code, msg);
        LogUtil.e(TAG, "===notifyFailed===" + "fileInfo:" + fileInfo + " error:" + error);
        if (!listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (FileManagerListener listener : listeners) {
                        listener.onFileManagerFailed(fileInfo, error);
                    }
                }
            });
        }
    }

    /**
     * Turns the cached list lookup into a single result. An id that is not cached gives
     * onSucceed(null) rather than a failure, so callers must allow a null parent.
     */
    private void queryFile(String fileId, final CubeCallback<FileInfo> callback) {
        queryCachedFilesById(Collections.singletonList(fileId), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    callback.onSucceed(fileInfos.get(0));
                } else {
                    callback.onSucceed(null);
                }
            }

            @Override
            public void onFailed(CubeError error) {
                callback.onFailed(error);
            }
        });
    }

    /**
     * The conversion to the database form runs inside the worker task, so changes made to fileInfo
     * before the task runs are included in the saved row.
     */
    private void saveFileToDb(final FileInfo fileInfo) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getFileDao().saveOrUpdate(FileMapper.changeToDB(fileInfo));
            }
        });
    }

    /**
     * Saves the whole list in one saveOrUpdate call on a worker thread, converting at run time as
     * saveFileToDb does.
     */
    private void saveFilesToDb(final List<FileInfo> fileInfos) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getFileDao().saveOrUpdate(FileMapper.changeToDB(fileInfos));
            }
        });
    }

    /**
     * A null or empty list is skipped without queuing any task.
     */
    private void deleteFilesFromDb(final List<FileInfo> fileInfos) {
        if (EmptyUtil.isNotEmpty(fileInfos)) {
            ThreadUtil.request(new Runnable() {
                @Override
                public void run() {
                    RoomDatabaseFactory.getFileDao().delete(FileMapper.changeToDB(fileInfos));
                }
            });
        }
    }

    /**
     * An empty or null id is skipped; otherwise the row is deleted by id on a worker thread.
     */
    private void deleteFileFromDbById(final String fileId) {
        if (EmptyUtil.isNotEmpty(fileId)) {
            ThreadUtil.request(new Runnable() {
                @Override
                public void run() {
                    RoomDatabaseFactory.getFileDao().deleteFileById(Collections.singletonList(fileId));
                }
            });
        }
    }

    @Override
    public void queryCachedFilesById(List<String> fileIds, CubeCallback<List<FileInfo>> callback) {
        if (EmptyUtil.isNotEmpty(fileIds)) {
            ThreadUtil.request(new Runnable() {
                @Override
                public void run() {
                    final List<FileDBData> fileDBDataList = RoomDatabaseFactory.getFileDao().queryFileById(fileIds);
                    UIHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(FileMapper.changeTo(fileDBDataList));
                        }
                    });
                }
            });
        }
    }
}
