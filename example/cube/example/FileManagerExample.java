/*
 * Drives the file service end to end against FileServerStub under Robolectric. It creates two
 * folders, then lists, renames, moves, copies, searches and queries them. A 1,000,000-byte file is
 * uploaded with a pause and a resume, uploaded again under another name, and a zero-filled upload
 * is canceled. The first upload's url is then downloaded with a pause and a resume, and a second
 * download is canceled. Every listener call and callback result is printed as JSON and queued in
 * events, and take waits for the next one by name, so each step has its answer before the next
 * call.
 */
package cube.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.model.FileInfo;
import cube.stub.FileServerStub;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The file service as an app uses it, against the stand-in server, printing what the listener and
 * the callbacks get. Run: mvn -q test -Dtest=FileManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerExample {

    private final Gson gson = new Gson();

    /**
     * Written from whatever threads the service calls back on, and scanned and trimmed by take on
     * the test thread; the copy-on-write list lets take iterate a snapshot while removing from it.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    /**
     * One-shot action for the next listener call whose name ends in "ing". It is volatile because
     * the test thread sets it while the callback thread reads and clears it.
     */
    private volatile Runnable onFirstProgress;

    private FileManagerService service;

    @Test
    public void run() throws Exception {
        FileServerStub stub = new FileServerStub();
        // stub.start() returns the host:port the licence points ApiFactory at. startup must finish
        // before getService, which hands out only services it has started.
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), new CubeLicense(stub.start()));
        service = CubeEngine.getInstance().getService(FileManagerService.class);
        // A dynamic proxy implements every FileManagerListener method without naming them. Names
        // ending in "ing" only fire the hook; every other call becomes an event.
        service.addListener((FileManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FileManagerListener.class}, (proxy, method, args) -> {
            if (method.getName().endsWith("ing")) {
                // Read and cleared before it runs, so the hook fires on the first such call only,
                // even if running it triggers more of them.
                Runnable hook = onFirstProgress;
                onFirstProgress = null;
                if (hook != null) {
                    hook.run();
                }
            } else {
                event(method.getName(), args);
            }
            // null serves as the return value of the listener's void methods.
            return null;
        }));

        service.createFolder2("docs", null);
        // The created folder's FileInfo is the first argument of onFileAdded; its fileId parents
        // the next folder and receives the upload.
        FileInfo docs = (FileInfo) take("onFileAdded")[0];
        service.createFolder2("photos", docs.fileId);
        FileInfo photos = (FileInfo) take("onFileAdded")[0];
        service.queryFiles(null, print("queryFiles"));
        // Each take consumes one matching event, so a later event of the same name is not mistaken
        // for this one.
        take("queryFiles");
        service.renameFile2(photos.fileId, "pictures");
        take("onFileRenamed");
        service.moveFiles(Collections.singletonList(photos.fileId), null);
        take("onFileMoved");
        service.copyFiles(Collections.singletonList(photos.fileId), docs.fileId);
        take("onFileMoved");
        service.searchFiles("pic", print("searchFiles"));
        take("searchFiles");
        service.queryFilesById(Arrays.asList(docs.fileId, photos.fileId), print("queryFilesById"));
        take("queryFilesById");
        service.queryCachedFilesById(Collections.singletonList(photos.fileId), print("queryCachedFilesById"));
        take("queryCachedFilesById");

        // Random content makes the byte comparisons after the upload and the download meaningful.
        byte[] content = new byte[1_000_000];
        new Random().nextBytes(content);
        File local = new File(Files.createTempDirectory("cube").toFile(), "video.bin");
        Files.write(local.toPath(), content);
        FileInfo upload = fileInfo("video.bin", local.getPath());
        // Pauses from inside the first progress report, then spins until the stub's record of the
        // file shows pause, holding the reporting thread meanwhile.
        onFirstProgress = () -> {
            service.pauseUpload(upload, docs.fileId);
            while (!stub.file(upload.fileId).pause) {
                Thread.yield();
            }
        };
        service.uploadFile(upload, docs.fileId);
        // The pause ends this upload with onFilePaused; resumeUpload then carries it on to
        // onFileUploadCompleted.
        take("onFilePaused");
        service.resumeUpload(upload, docs.fileId);
        take("onFileUploadCompleted");
        System.out.println("server holds the same bytes: " + Arrays.equals(content, stub.content(upload.fileId)));
        // The same local file under another name, uploaded with a null parent and no pause.
        FileInfo again = fileInfo("copy.bin", local.getPath());
        service.uploadFile(again, null);
        take("onFileUploadCompleted");
        File other = new File(local.getParent(), "zeros.bin");
        // A zero-filled file of the same size, canceled from its first progress report.
        Files.write(other.toPath(), new byte[1_000_000]);
        FileInfo canceled = fileInfo("zeros.bin", other.getPath());
        onFirstProgress = () -> service.cancelUpload(canceled);
        service.uploadFile(canceled, null);
        take("onFileCanceled");

        // For a download, path names the target folder and name the file DownloadUtil writes
        // there; url is the one the completed upload received.
        FileInfo download = fileInfo("downloaded.bin", local.getParent());
        download.url = upload.url;
        // Pausing from the first downloading report leaves a partial file, which resumeDownload
        // continues with a Range request.
        onFirstProgress = () -> service.pauseDownload(download);
        service.startDownload(download);
        take("onFilePaused");
        service.resumeDownload(download);
        take("onFileDownloadCompleted");
        // Reads download.path as the finished file, so the service must have pointed it at the
        // file by the time it completes.
        System.out.println("downloaded the same bytes: " + Arrays.equals(content, Files.readAllBytes(new File(download.path).toPath())));
        FileInfo dropped = fileInfo("dropped.bin", local.getParent());
        dropped.url = upload.url;
        onFirstProgress = () -> service.cancelDownload(dropped);
        service.startDownload(dropped);
        take("onFileCanceled");
        // Checks that the canceled download's partial file is gone from the folder.
        System.out.println("partial download deleted: " + !new File(local.getParent(), "dropped.bin").exists());

        service.deleteFiles(Collections.singletonList(docs.fileId));
        take("onFileDeleted");
        stub.stop();
    }

    private FileInfo fileInfo(String name, String path) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.name = name;
        fileInfo.path = path;
        return fileInfo;
    }

    /**
     * Turns either outcome of the named call, a success or a failure, into an event, so take can
     * wait on whichever one arrives.
     */
    private <T> CubeCallback<T> print(String call) {
        return new CubeCallback<T>() {
            @Override
            public void onSucceed(T data) {
                // The single result is wrapped in a one-element varargs array, so take(...)[0] is
                // the result.
                event(call, data);
            }

            @Override
            public void onFailed(CubeError error) {
                event(call, error);
            }
        };
    }

    private void event(String name, Object... args) {
        // Gson prints the arguments, and the event is queued as a name plus its argument array.
        System.out.println(name + " " + gson.toJson(args));
        events.add(new Object[]{name, args});
    }

    /**
     * Waits, draining the main looper, for the first event of that name, and returns its arguments.
     */
    private Object[] take(String name) throws InterruptedException {
        // Gives up with an AssertionError after 20 seconds. Each pass idles the Robolectric main
        // looper so callbacks posted to the main thread run, then rescans the events and sleeps 5
        // ms.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    events.remove(event);
                    return (Object[]) event[1];
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + name);
    }
}
