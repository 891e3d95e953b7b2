/*
 * Runs each FileManagerService operation end to end against FileServerStub, a local HTTPS server
 * started fresh for every test, and checks the listener's events, the server's records and bytes,
 * and the device cache. Recorder stores every listener call as an array, and take waits for one by
 * name and removes it, so each assertion uses up one event. Result turns a query callback into a
 * blocking get. Both wait through await, which drains Robolectric's main looper so work posted
 * there runs while the test thread waits. Transfers are paused or canceled mid-way by a hook run
 * on the first progress report.
 */
package cube.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cube.core.CubeService;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.model.FileInfo;
import cube.stub.FileServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job from the engine's start-up, against the stand-in file server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerServiceTest {

    /**
     * Holds the local files to upload and the folders downloads write into; JUnit gives each test
     * a new one and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A field, so JUnit's new instance per test gives every test an empty server whose ids
     * restart; f404 stays unknown because no test creates anywhere near that many records.
     */
    private final FileServerStub stub = new FileServerStub();

    private final Recorder recorder = new Recorder();

    /**
     * The server's host:port as returned by start; download urls are built from it.
     */
    private String host;

    private FileManagerService service;

    /**
     * The server must start first because its host:port goes into the CubeLicense handed to
     * startup, and the listener is added before any call so no event is missed.
     */
    @Before
    public void setUp() throws Exception {
        host = stub.start();
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), new CubeLicense(host));
        service = CubeEngine.getInstance().getService(FileManagerService.class);
        service.addListener(recorder);
    }

    /**
     * Stops only the server; the engine and the listener are left as they are.
     */
    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Checks that a listener added twice is kept once, and that after stop the service reports
     * nothing more.
     */
    @Test
    public void startGivesStartedServiceAndStopDropsListeners() {
        assertTrue(((CubeService) service).isStarted());
        service.addListener(recorder);
        // An empty name is refused by the service itself, because the server's own refusal would
        // read "name is empty".
        service.createFolder2("", null);
        assertEquals("dirName不能为空", error(recorder.take("failed")).desc);
        // take has already removed the one failed event; a second registration of the same
        // Recorder would have left another.
        assertNull("a listener added twice hears once", recorder.find("failed"));
        ((CubeService) service).stop();
        assertFalse(((CubeService) service).isStarted());
        service.createFolder2("", null);
        // find does not wait, so the looper is drained first to let any posted event arrive before
        // checking that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder.find("failed"));
    }

    /**
     * The added event carries the new record and the cached parent, and the new folder can then be
     * read from the cache by its id.
     */
    @Test
    public void createFolderReportsCachedParentAndCachesFolder() {
        FileInfo parent = folder("docs", null);
        service.createFolder2("2026", parent.fileId);
        Object[] added = recorder.take("added");
        assertEquals(parent.fileId, ((FileInfo) added[2]).fileId);
        assertEquals("2026", cached(((FileInfo) added[1]).fileId).get(0).name);
    }

    @Test
    public void refusalsAndEmptyInputReachListeners() {
        // The server refuses an unknown parent with code 404 and its own text, and the service
        // passes both to onFileManagerFailed unchanged.
        service.createFolder2("x", "f404");
        CubeError error = error(recorder.take("failed"));
        assertEquals(404, error.code);
        assertEquals("no such file: f404", error.desc);
        // Empty and null id lists are refused before any request, since the server's wording for
        // them would differ.
        service.deleteFiles(Collections.emptyList());
        assertEquals("fileIds不能为空", error(recorder.take("failed")).desc);
        // Even with a null callback, the refusal of a query still reaches the listener.
        service.queryFilesById(null, null);
        assertEquals("fileIds不能为空", error(recorder.take("failed")).desc);
    }

    @Test
    public void deleteFilesReportsParentAndDropsRows() {
        FileInfo parent = folder("a", null);
        FileInfo child = folder("b", parent.fileId);
        // Deleting the child reports its parent folder alongside; afterwards both the server and
        // the cache have lost the record.
        service.deleteFiles(Collections.singletonList(child.fileId));
        Object[] deleted = recorder.take("deleted");
        assertEquals(child.fileId, files(deleted).get(0).fileId);
        assertEquals(parent.fileId, ((FileInfo) deleted[2]).fileId);
        assertNull(stub.file(child.fileId));
        assertTrue(cached(child.fileId).isEmpty());
    }

    @Test
    public void renameReportsOldCachedRecordAndCachesNewName() {
        FileInfo file = folder("old", null);
        service.renameFile2(file.fileId, "new");
        // renamed[1] is the record as cached before the call, so it still has the old name, while
        // renamed[2] carries the new one.
        Object[] renamed = recorder.take("renamed");
        assertEquals("old", ((FileInfo) renamed[1]).name);
        assertEquals("new", ((FileInfo) renamed[2]).name);
        // The save is queued after the lookup that told the listener, so it may land a moment later.
        await(() -> "new".equals(cached(file.fileId).get(0).name));
    }

    @Test
    public void moveReportsDestinationFolder() {
        FileInfo folder = folder("to", null);
        FileInfo file = folder("moving", null);
        // The moved event names the destination folder, the records already carry it as parentId,
        // and the cache follows.
        service.moveFiles(Collections.singletonList(file.fileId), folder.fileId);
        Object[] moved = recorder.take("moved");
        assertEquals(folder.fileId, files(moved).get(0).parentId);
        assertEquals(folder.fileId, ((FileInfo) moved[2]).fileId);
        assertEquals(folder.fileId, cached(file.fileId).get(0).parentId);
    }

    @Test
    public void copyReportsNewRecordsAsMovedWithoutFolder() {
        FileInfo folder = folder("to", null);
        FileInfo file = folder("copied", null);
        // A copy is reported through onFileMoved with a null folder; the server gives every copy a
        // new id, so the reported id differs from the source's.
        service.copyFiles(Collections.singletonList(file.fileId), folder.fileId);
        Object[] copied = recorder.take("moved");
        assertNull(copied[2]);
        assertNotEquals(file.fileId, files(copied).get(0).fileId);
        assertEquals(folder.fileId, files(copied).get(0).parentId);
    }

    @Test
    public void queryFilesListsFolder() {
        // Only direct children of parent are listed; parent itself sits at the root and is not
        // counted.
        FileInfo parent = folder("p", null);
        folder("c1", parent.fileId);
        folder("c2", parent.fileId);
        Result<List<FileInfo>> result = new Result<>();
        service.queryFiles(parent.fileId, result);
        assertEquals(2, result.get().size());
    }

    @Test
    public void searchFilesMatchesKeyword() {
        folder("report-2026", null);
        folder("photos", null);
        Result<List<FileInfo>> result = new Result<>();
        // The server matches names that contain the keyword, so "report" finds one of the two
        // folders.
        service.searchFiles("report", result);
        assertEquals("report-2026", result.get().get(0).name);
        assertEquals(1, result.get().size());
    }

    @Test
    public void queryFilesByIdAsksServer() {
        FileInfo file = folder("byId", null);
        Result<List<FileInfo>> result = new Result<>();
        service.queryFilesById(Collections.singletonList(file.fileId), result);
        assertEquals("byId", result.get().get(0).name);
        Result<List<FileInfo>> unknown = new Result<>();
        // An unknown id fails the whole query with 404: get returns null data, and the code is
        // read from error.
        service.queryFilesById(Collections.singletonList("f404"), unknown);
        assertNull(unknown.get());
        assertEquals(404, unknown.error.code);
    }

    @Test
    public void uploadStoresFileAndSameContentIsSecondUpload() throws Exception {
        byte[] content = bytes(300_000);
        FileInfo file = upload("a.bin", content);
        // The first upload of this content did report progress; take waited only for completion,
        // and progress events were recorded before it.
        assertTrue(recorder.find("uploading") != null);
        assertArrayEquals(content, stub.content(file.fileId));
        Result<List<FileInfo>> root = new Result<>();
        // The root lists only finished uploads, so its one entry is a.bin with its full byte size.
        service.queryFiles(null, root);
        assertEquals(content.length, root.get().get(0).size);
        // Clears the first upload's progress events so the find below can see only those from the
        // second.
        recorder.events.clear();
        // Same bytes under another name: the server finds a finished upload with the same MD5 and
        // reuses its content, so secondUpload is set and no progress is reported.
        FileInfo again = upload("b.bin", content);
        assertTrue(again.secondUpload);
        assertNull("no content sent", recorder.find("uploading"));
    }

    /**
     * Pauses from inside the first progress report, then checks that resuming sends only the bytes
     * the server lacks.
     */
    @Test
    public void pausedUploadResumesFromServersOffset() throws Exception {
        byte[] content = bytes(1_000_000);
        FileInfo file = local("big.bin", content);
        // Holds the transfer's thread until the server has recorded the pause, so the pause is in
        // place while the body is still arriving; uploadFile must have filled in file.fileId by
        // the first report.
        recorder.onFirstProgress = () -> {
            service.pauseUpload(file, null);
            while (!stub.file(file.fileId).pause) {
                Thread.yield();
            }
        };
        service.uploadFile(file, null);
        // Index 2 is the progress argument, the bytes the server kept, which must be more than 0
        // and fewer than the 1_000_000 sent.
        long kept = (long) recorder.take("paused")[2];
        assertTrue(kept > 0 && kept < content.length);
        assertEquals(kept, stub.content(file.fileId).length);
        service.resumeUpload(file, null);
        recorder.take("uploaded");
        // The server appends each upload body to what it kept, so resending from byte 0 would
        // leave more bytes than content and fail this comparison.
        assertArrayEquals(content, stub.content(file.fileId));
    }

    @Test
    public void cancelUploadForgetsUpload() throws Exception {
        FileInfo file = local("c.bin", bytes(1_000_000));
        // Cancels at the first progress report, while the upload is still open on the server.
        recorder.onFirstProgress = () -> service.cancelUpload(file);
        service.uploadFile(file, null);
        // The canceled event carries a record whose id matches the FileInfo the upload was started
        // with.
        FileInfo canceled = (FileInfo) recorder.take("canceled")[1];
        assertEquals(file.fileId, canceled.fileId);
        // The server dropped the record at once; the cache is cleared later, so it is polled.
        assertNull(stub.file(file.fileId));
        await(() -> cached(file.fileId).isEmpty());
    }

    @Test
    public void uploadErrorsReachListeners() {
        FileInfo missing = new FileInfo();
        missing.name = "none";
        missing.path = new File(temp.getRoot(), "none").getPath();
        // A path with no file behind it is refused as incomplete information.
        service.uploadFile(missing, null);
        assertEquals("fileInfo信息不完整", error(recorder.take("failed")).desc);
        // A FileInfo without fileId cannot be canceled, and that refusal goes to the listener.
        service.cancelUpload(new FileInfo());
        assertEquals("取消上传失败，fileId不能为空", error(recorder.take("failed")).desc);
    }

    @Test
    public void downloadWritesServersFileAndCachesIt() throws Exception {
        byte[] content = bytes(300_000);
        // target keeps only the uploaded fileId and url and gives a fresh folder as path.
        FileInfo item = target(upload("d.bin", content));
        service.startDownload(item);
        recorder.take("downloaded");
        // After completion, path names the written file itself rather than the folder it was
        // given.
        assertArrayEquals(content, Files.readAllBytes(new File(item.path).toPath()));
        // The cached record gets that same path, possibly after the event.
        await(() -> item.path.equals(cached(item.fileId).get(0).path));
    }

    /**
     * Pauses the download at its first progress report, then checks that resuming continues from
     * the partial file.
     */
    @Test
    public void pausedDownloadResumesFromDisk() throws Exception {
        byte[] content = bytes(1_000_000);
        FileInfo item = target(upload("e.bin", content));
        recorder.onFirstProgress = () -> service.pauseDownload(item);
        service.startDownload(item);
        long kept = (long) recorder.take("paused")[2];
        assertTrue(kept < content.length);
        // While paused, the bytes so far sit in the folder under item.name, and their count equals
        // the reported progress.
        assertEquals(kept, new File(item.path, item.name).length());
        // Drops earlier downloading events so the take below sees only reports made after the
        // resume.
        recorder.events.clear();
        service.resumeDownload(item);
        // The first report after resuming is already above kept, so the download went on from kept
        // instead of restarting at 0; the server answers a Range request from the offset asked
        // for.
        assertTrue((long) recorder.take("downloading")[2] > kept);
        recorder.take("downloaded");
        assertArrayEquals(content, Files.readAllBytes(new File(item.path).toPath()));
    }

    /**
     * A cancel during the first progress report must leave no partial file in the target folder.
     */
    @Test
    public void cancelDownloadDeletesPartialFile() throws Exception {
        FileInfo item = target(upload("g.bin", bytes(1_000_000)));
        File partial = new File(item.path, item.name);
        recorder.onFirstProgress = () -> service.cancelDownload(item);
        service.startDownload(item);
        recorder.take("canceled");
        assertFalse(partial.exists());
    }

    @Test
    public void downloadErrorsReachListeners() throws Exception {
        // An empty FileInfo is refused before any request is made.
        service.startDownload(new FileInfo());
        assertEquals("信息不完整，请补全包括fileId、url、name和path", error(recorder.take("failed")).desc);
        FileInfo unknown = target(new FileInfo());
        // A url in the server's download form for an id it never issued; the server answers 404
        // with no body, and the failure text must carry that status.
        unknown.url = "https://" + host + "/v3/file/download/f404";
        service.startDownload(unknown);
        assertTrue(error(recorder.take("failed")).desc.contains("404"));
    }

    /**
     * Creates a folder and returns the new record from the added event, using the event up so
     * later takes see only newer ones.
     */
    private FileInfo folder(String name, String parentId) {
        service.createFolder2(name, parentId);
        return (FileInfo) recorder.take("added")[1];
    }

    /**
     * A FileInfo with only name and path set; uploadFile fills in the rest, fileId included.
     */
    private FileInfo local(String name, byte[] content) throws Exception {
        FileInfo file = new FileInfo();
        file.name = name;
        file.path = Files.write(new File(temp.getRoot(), name).toPath(), content).toString();
        return file;
    }

    /**
     * Waits for completion, so the returned FileInfo carries the fileId and url that later steps
     * read.
     */
    private FileInfo upload(String name, byte[] content) throws Exception {
        FileInfo file = local(name, content);
        service.uploadFile(file, null);
        recorder.take("uploaded");
        return file;
    }

    /**
     * A new download request for an uploaded file: path is an empty new folder and the name is
     * got.bin, so the partial and the finished file are easy to locate.
     */
    private FileInfo target(FileInfo uploaded) throws Exception {
        FileInfo item = new FileInfo();
        item.fileId = uploaded.fileId;
        item.url = uploaded.url;
        item.name = "got.bin";
        item.path = temp.newFolder().getPath();
        return item;
    }

    /**
     * Blocking read of the cached record for one id; an empty list means it is not cached.
     */
    private List<FileInfo> cached(String fileId) {
        Result<List<FileInfo>> result = new Result<>();
        service.queryCachedFilesById(Collections.singletonList(fileId), result);
        return result.get();
    }

    /**
     * Seeded with the length, so equal lengths give equal bytes and so an equal MD5, which the
     * server treats as a second upload within one test.
     */
    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /**
     * In deleted and moved events, index 1 is the list of records.
     */
    @SuppressWarnings("unchecked")
    private static List<FileInfo> files(Object[] event) {
        return (List<FileInfo>) event[1];
    }

    /**
     * Failed events are {"failed", fileInfo, error}, so the error is at index 2.
     */
    private static CubeError error(Object[] event) {
        return (CubeError) event[2];
    }

    /**
     * Drains the main looper until done, for at most 20 seconds.
     */
    static void await(BooleanSupplier done) {
        // The deadline is checked only while the condition is still false, so a slow pass that
        // ends true still succeeds.
        long end = System.currentTimeMillis() + 20_000;
        // The condition is tested before each drain, so one already true returns at once; yield
        // lets the service's and the server's threads progress between checks.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * A Result is never reset, so each query needs a new one.
     */
    static class Result<T> implements CubeCallback<T> {

        /**
         * Both fields are volatile because callbacks set them on other threads while get polls
         * from the test thread.
         */
        volatile T data;

        volatile CubeError error;

        @Override
        public void onSucceed(T data) {
            this.data = data;
        }

        @Override
        public void onFailed(CubeError error) {
            this.error = error;
        }

        /**
         * Returns null when the query failed; callers then read error.
         */
        T get() {
            await(() -> data != null || error != null);
            return data;
        }
    }

    /**
     * Keeps each event as {name, arguments...}; onFirstProgress runs once, on the transfer's thread.
     */
    static class Recorder implements FileManagerListener {

        /**
         * Copy-on-write because listener calls add from other threads while the test thread
         * iterates in find.
         */
        final List<Object[]> events = new CopyOnWriteArrayList<>();

        /**
         * Set by a test before it starts a transfer, and cleared by the first progress report.
         */
        volatile Runnable onFirstProgress;

        private void on(Object... event) {
            events.add(event);
        }

        /**
         * Returns the oldest event with that name, or null at once without waiting.
         */
        Object[] find(String name) {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    return event;
                }
            }
            return null;
        }

        /**
         * Waits up to await's limit, then removes that very array; arrays compare by identity, so
         * an identical-looking event stays in the list.
         */
        Object[] take(String name) {
            await(() -> find(name) != null);
            Object[] event = find(name);
            events.remove(event);
            return event;
        }

        /**
         * Clears the hook before running it, so later progress reports, including any the hook
         * itself causes, don't run it again.
         */
        private void progress() {
            Runnable hook = onFirstProgress;
            onFirstProgress = null;
            if (hook != null) {
                hook.run();
            }
        }

        @Override
        public void onFileAdded(FileInfo fileInfo, FileInfo parent) {
            on("added", fileInfo, parent);
        }

        @Override
        public void onFileDeleted(List<FileInfo> fileInfos, FileInfo parent) {
            on("deleted", fileInfos, parent);
        }

        @Override
        public void onFileRenamed(FileInfo oldInfo, FileInfo newInfo) {
            on("renamed", oldInfo, newInfo);
        }

        @Override
        public void onFileMoved(List<FileInfo> fileInfos, FileInfo folder) {
            on("moved", fileInfos, folder);
        }

        @Override
        public void onFileUploading(FileInfo fileInfo, long progress, long size) {
            // Recorded before the hook runs, so the event is visible even while the hook blocks
            // the transfer.
            on("uploading", fileInfo, progress, size);
            progress();
        }

        @Override
        public void onFileUploadCompleted(FileInfo fileInfo) {
            on("uploaded", fileInfo);
        }

        @Override
        public void onFileDownloading(FileInfo fileInfo, long progress, long size) {
            on("downloading", fileInfo, progress, size);
            progress();
        }

        @Override
        public void onFileDownloadCompleted(FileInfo fileInfo) {
            on("downloaded", fileInfo);
        }

        @Override
        public void onFilePaused(FileInfo fileInfo, long progress, long size) {
            on("paused", fileInfo, progress, size);
        }

        @Override
        public void onFileCanceled(FileInfo fileInfo) {
            on("canceled", fileInfo);
        }

        @Override
        public void onFileManagerFailed(FileInfo fileInfo, CubeError error) {
            on("failed", fileInfo, error);
        }
    }
}
