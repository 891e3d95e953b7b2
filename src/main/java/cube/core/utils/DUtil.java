/*
 * Builds and sends a multipart form upload on ApiFactory's shared OkHttpClient. FormUpload
 * collects the url, the text params and one file part through chained calls, and upload assembles
 * the body and enqueues it. FileBody streams the file in 8192-byte reads and reports progress to
 * the same FileUploadCallback that later gets the server's JSON answer, mapped to FileInfo by
 * FileMapper. ApiFactory must be initialized first.
 */
package cube.core.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cube.core.utils.dutil.callback.FileUploadCallback;
import cube.data.api.ApiFactory;
import cube.data.model.common.ResultData;
import cube.data.model.mapper.FileMapper;
import cube.data.model.reponse.FileInfoData;
import cube.service.file.model.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Form uploads on the SDK's OkHttpClient.
 */
public class DUtil {

    public static FormUpload initFormUpload() {
        return new FormUpload();
    }

    /**
     * A multipart POST of the params and then the file. The request is tagged with its "fileId"
     * param, so ApiFactory.cancel stops it.
     */
    public static class FormUpload {

        private String url;

        /**
         * Insertion-ordered, so the text parts go out in the order they were added, ahead of the
         * file part; a repeated key keeps its first position with the last value.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        private String fileKey;

        private String fileName;

        private File file;

        public FormUpload url(String url) {
            this.url = url;
            return this;
        }

        public FormUpload addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * A null file sends the part with no content.
         */
        public FormUpload addFile(String key, String fileName, File file) {
            this.fileKey = key;
            this.fileName = fileName;
            this.file = file;
            return this;
        }

        public FormUpload fileUploadBuild() {
            return this;
        }

        /**
         * onStart fires on the caller's thread before the call is queued. Every other callback
         * arrives on an OkHttp thread: onProgress from the body write, the rest from the response.
         */
        public void upload(FileUploadCallback callback) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
            body.addFormDataPart(fileKey, fileName, new FileBody(file, callback));
            // The String tag is the fileId param. With no such param the request carries no String
            // tag, and ApiFactory.cancel cannot match it.
            Request request = new Request.Builder().url(url).tag(String.class, params.get("fileId")).post(body.build()).build();
            callback.onStart();
            ApiFactory.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Also reached when ApiFactory.cancel cancels the call, since OkHttp reports a
                    // cancellation as an IOException; transport failures carry code 0.
                    callback.onError(0, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read in full, which also closes it, before the status is
                    // checked.
                    String json = response.body().string();
                    if (!response.isSuccessful()) {
                        callback.onError(response.code(), response.message());
                        return;
                    }
                    ResultData<FileInfoData> result = new Gson().fromJson(json, new TypeToken<ResultData<FileInfoData>>() {
                    }.getType());
                    // An HTTP success can still carry a state code other than 200, and that code
                    // is reported along with the server's desc.
                    if (result.state.code != 200) {
                        callback.onError(result.state.code, result.state.desc);
                        return;
                    }
                    FileInfo fileInfo = FileMapper.changeTo(result.data.fileInfo);
                    // A record with pause set means the server stopped the upload paused rather
                    // than complete.
                    if (fileInfo.pause) {
                        callback.onUploadPause(fileInfo);
                    } else {
                        callback.onFinish(fileInfo);
                    }
                }
            });
        }
    }

    /**
     * The file's bytes, reporting onProgress as each chunk goes to the connection.
     */
    private static class FileBody extends RequestBody {

        private final File file;

        private final FileUploadCallback callback;

        FileBody(File file, FileUploadCallback callback) {
            this.file = file;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return MediaType.get("application/octet-stream");
        }

        @Override
        public long contentLength() {
            // A null file becomes a zero-length part, matching writeTo, which then writes nothing.
            return file == null ? 0 : file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (file == null) {
                return;
            }
            long total = file.length();
            long start = System.nanoTime();
            long sent = 0;
            try (Source source = Okio.source(file)) {
                Buffer buffer = new Buffer();
                long read;
                // Okio reads at most 8192 bytes per pass, and each pass is written to the
                // connection before its progress is reported.
                while ((read = source.read(buffer, 8192)) != -1) {
                    sink.write(buffer, read);
                    sent += read;
                    // Speed is bytes per second since this write began: 8192 bytes after 2,000,000
                    // ns gives 8192 * 1e9 / 2e6 = 4,096,000.
                    callback.onProgress(sent, total, sent * 1e9f / (System.nanoTime() - start));
                }
            }
        }
    }
}
