/*
 * Resumable HTTP download. download asks only for the bytes past what is already on disk, then
 * appends to or rewrites the target file on an OkHttp thread. After each 8192-byte chunk it checks
 * for a per-url stop left by pause or cancel. onStartDownload comes first on the caller's thread,
 * then one of pause, cancel, success or failure.
 */
package cube.core.utils.dutil.download;

import cube.data.api.ApiFactory;
import cube.service.file.model.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads on the SDK's OkHttpClient, one a url, into the folder fileInfo.path under
 * fileInfo.name. What is already on disk is kept, and the rest asked for with a Range header.
 */
public class DownloadUtil {

    private static final DownloadUtil instance = new DownloadUtil();

    /**
     * "pause" or "cancel", by url, for the running download to act on after its next chunk.
     */
    private final Map<String, String> stops = new ConcurrentHashMap<>();

    public static DownloadUtil getInstance() {
        return instance;
    }

    public void download(FileInfo fileInfo, OnDownloadListener listener) {
        File file = new File(fileInfo.path, fileInfo.name);
        // length() is 0 for a missing file, so a fresh download asks for bytes=0-, the whole file.
        long onDisk = file.length();
        // Clears any stop left from an earlier run of the same url, so it cannot halt this one at
        // its first chunk.
        stops.remove(fileInfo.url);
        Request request = new Request.Builder().url(fileInfo.url).header("Range", "bytes=" + onDisk + "-").build();
        listener.onStartDownload();
        ApiFactory.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String stop = null;
                // Only a 206 means the server honoured the Range, so progress starts at what is on
                // disk and the file is appended to: 400,000 bytes on disk plus a 600,000-byte body
                // gives a total of 1,000,000. A 200 resends everything, so progress starts at 0
                // and the file is overwritten.
                long progress = response.code() == 206 ? onDisk : 0;
                long total = 0;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    total = progress + body.contentLength();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, progress > 0)) {
                        byte[] bytes = new byte[8192];
                        int len;
                        while (stop == null && (len = in.read(bytes)) != -1) {
                            out.write(bytes, 0, len);
                            progress += len;
                            // The stop is taken after the chunk is written, so a paused file keeps
                            // every byte read, and that last chunk gets no onDownloading. A stop
                            // set after the final chunk stays in the map until the next download
                            // of that url clears it.
                            stop = stops.remove(fileInfo.url);
                            if (stop == null) {
                                listener.onDownloading(progress, total);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Also covers non-success statuses, through the IOException thrown above; no
                    // pause or cancel callback follows.
                    listener.onDownloadFailed(e);
                    return;
                }
                if ("pause".equals(stop)) {
                    listener.onDownloadPause(progress, total);
                } else if ("cancel".equals(stop)) {
                    // The partial file is handed to the listener; nothing is deleted here.
                    listener.onCancel(file);
                } else {
                    listener.onDownloadSuccess(file);
                }
            }
        });
    }

    /**
     * Takes effect only at the next chunk of a running download of that url.
     */
    public void pause(String url) {
        stops.put(url, "pause");
    }

    public void cancel(String url) {
        stops.put(url, "cancel");
    }

    public interface OnDownloadListener {

        void onStartDownload();

        void onDownloading(long progress, long size);

        void onDownloadPause(long progress, long size);

        void onCancel(File file);

        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }
}
