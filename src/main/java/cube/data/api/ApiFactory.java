/*
 * Holds the SDK's single OkHttpClient and a Retrofit FileApi built on it, with Gson conversion and
 * an https base url from the licence's storage host. init must run before getInstance; each engine
 * startup runs it again and replaces the client. Each wrapper method enqueues one form POST and
 * hands the answer to a DataCallback, which Retrofit on Android delivers on the main thread.
 * cancel reaches into the same client's dispatcher, which DUtil's uploads and DownloadUtil's
 * downloads also go through.
 */
package cube.data.api;

import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.FileInfoData;
import cube.data.model.reponse.FileInfoListData;
import cube.impl.license.CubeLicense;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The file server's API over the SDK's one OkHttpClient, at https://(the licence's storage host)/.
 */
public class ApiFactory {

    /**
     * Null until init runs; every other member is reached through it.
     */
    private static ApiFactory instance;

    /**
     * One client serves Retrofit calls, form uploads and downloads, so one dispatcher sees all of
     * their calls.
     */
    private final OkHttpClient client = new OkHttpClient();

    private final FileApi api;

    private ApiFactory(String baseUrl) {
        api = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(FileApi.class);
    }

    public static void init(CubeLicense license) {
        instance = new ApiFactory("https://" + license.getStorageServer().getHost() + "/");
    }

    public static ApiFactory getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public FileApi getApi() {
        return api;
    }

    /**
     * The wrappers only enqueue; a state code other than 200 arrives as a normal response for the
     * callback to inspect.
     */
    public void createFolder(String name, String parentId, String permission, DataCallback<ResultData<FileInfoData>> callback) {
        api.createFolder(name, parentId, permission).enqueue(callback);
    }

    public void deleteFile(List<String> fileIds, DataCallback<ResultData<FileInfoListData>> callback) {
        api.deleteFile(fileIds).enqueue(callback);
    }

    public void renameFile(String fileId, String name, DataCallback<ResultData<FileInfoData>> callback) {
        api.renameFile(fileId, name).enqueue(callback);
    }

    public void moveFile(List<String> fileIds, String parentId, DataCallback<ResultData<FileInfoListData>> callback) {
        api.moveFile(fileIds, parentId).enqueue(callback);
    }

    public void copyFile(List<String> fileIds, String parentId, DataCallback<ResultData<FileInfoListData>> callback) {
        api.copyFile(fileIds, parentId).enqueue(callback);
    }

    public void queryFileById(List<String> fileIds, DataCallback<ResultData<FileInfoListData>> callback) {
        api.queryFileById(fileIds).enqueue(callback);
    }

    public void createFileUpload(String name, String parentId, String permission, String md5, long size, DataCallback<ResultData<FileInfoData>> callback) {
        api.createFileUpload(name, parentId, permission, md5, size).enqueue(callback);
    }

    /**
     * Typed as a raw ResultData, so the data part is not mapped to a file record.
     */
    public void fileUploadPause(String fileId, DataCallback<ResultData> callback) {
        api.fileUploadPause(fileId).enqueue(callback);
    }

    public void queryFileUploadProgress(String fileId, DataCallback<ResultData<FileInfoData>> callback) {
        api.queryFileUploadProgress(fileId).enqueue(callback);
    }

    public void fileUploadCancel(String fileId, DataCallback<ResultData<FileInfoData>> callback) {
        api.fileUploadCancel(fileId).enqueue(callback);
    }

    /**
     * Cancels the queued and running calls tagged with the given tag: an upload is tagged with its
     * fileId.
     */
    public void cancel(String tag) {
        // Both lists are combined, so a call is found whether or not it has started yet.
        List<okhttp3.Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
        calls.addAll(client.dispatcher().runningCalls());
        for (okhttp3.Call call : calls) {
            // Only requests given a String tag can match, and among the requests built here those
            // are DUtil's uploads. Canceling a running upload makes its onFailure fire.
            if (tag.equals(call.request().tag(String.class))) {
                call.cancel();
            }
        }
    }

    /**
     * Retrofit endpoints, each a form-encoded POST relative to the base url. The wrappers above
     * cover all but queryListFile and queryFileByKey, which CubeRepository runs synchronously.
     */
    public interface FileApi {

        @FormUrlEncoded
        @POST("v3/file/create")
        Call<ResultData<FileInfoData>> createFolder(@Field("name") String name, @Field("parentId") String parentId, @Field("permission") String permission);

        @FormUrlEncoded
        @POST("v3/file/delete")
        Call<ResultData<FileInfoListData>> deleteFile(@Field("fileIds") List<String> fileIds);

        @FormUrlEncoded
        @POST("v3/file/rename")
        Call<ResultData<FileInfoData>> renameFile(@Field("fileId") String fileId, @Field("name") String name);

        @FormUrlEncoded
        @POST("v3/file/move")
        Call<ResultData<FileInfoListData>> moveFile(@Field("fileIds") List<String> fileIds, @Field("parentId") String parentId);

        @FormUrlEncoded
        @POST("v3/file/copy")
        Call<ResultData<FileInfoListData>> copyFile(@Field("fileIds") List<String> fileIds, @Field("parentId") String parentId);

        @FormUrlEncoded
        @POST("v3/file/query")
        Call<ResultData<FileInfoListData>> queryFileById(@Field("fileIds") List<String> fileIds);

        @FormUrlEncoded
        @POST("v3/file/list")
        Call<ResultData<FileInfoListData>> queryListFile(@Field("parentId") String parentId, @Field("count") int count);

        @FormUrlEncoded
        @POST("v3/file/search")
        Call<ResultData<FileInfoListData>> queryFileByKey(@Field("keyword") String keyword, @Field("count") int count);

        @FormUrlEncoded
        @POST("v3/file/upload/create")
        Call<ResultData<FileInfoData>> createFileUpload(@Field("name") String name, @Field("parentId") String parentId, @Field("permission") String permission, @Field("md5") String md5, @Field("size") long size);

        @FormUrlEncoded
        @POST("v3/file/upload/pause")
        Call<ResultData> fileUploadPause(@Field("fileId") String fileId);

        @FormUrlEncoded
        @POST("v3/file/upload/progress")
        Call<ResultData<FileInfoData>> queryFileUploadProgress(@Field("fileId") String fileId);

        @FormUrlEncoded
        @POST("v3/file/upload/cancel")
        Call<ResultData<FileInfoData>> fileUploadCancel(@Field("fileId") String fileId);
    }
}
