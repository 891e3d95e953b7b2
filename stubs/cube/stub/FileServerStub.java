/*
 * Stand-in for the Cube file server, for the tests and the example only. It is not the real
 * server: an HTTPS server on localhost that keeps folders and files in memory and computes every
 * answer from the requests it gets. Its certificate is the build's keystore, which the test JVM
 * trusts (see pom.xml).
 */
package cube.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cube.data.model.FileDBData;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.FileInfoData;
import cube.data.model.reponse.FileInfoListData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves file calls over HTTPS on a free localhost port, using the keystore named by the
 * trustStore system properties, and keeps records, file bytes and MD5 values in concurrent maps;
 * start must run before any request, url or stop, since they read server. handle streams download
 * paths with Range support, parses the multipart body for the upload path, and sends every other
 * path a url-encoded form that answer handles. Every reply is JSON in a ResultData whose state
 * carries the code and desc, but the HTTP status is always 200, even when a Refusal carries 400,
 * 404 or 409. upload/create registers a record as uploading, and marks it secondUpload with the
 * bytes already copied when a finished file has the same MD5. Each upload body appends to the
 * stored bytes; a pause asked for mid-body keeps only the bytes read so far, and the url is set
 * once progress reaches size without a pause. Files still uploading are left out of list, search
 * and download.
 */
public class FileServerStub {

    private static final Pattern FILE_ID = Pattern.compile("name=\"fileId\".*?\r\n\r\n(.*?)\r\n", Pattern.DOTALL);

    private final Map<String, FileDBData> files = new ConcurrentHashMap<>();

    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    private final Map<String, String> md5s = new ConcurrentHashMap<>();

    /** Uploads not finished yet, and those of them asked to pause. */
    private final Set<String> uploading = ConcurrentHashMap.newKeySet();

    private final Set<String> pausing = ConcurrentHashMap.newKeySet();

    private final AtomicInteger ids = new AtomicInteger();

    private final Gson gson = new Gson();

    private HttpsServer server;

    /**
     * Starts on a free port of localhost and returns its host:port.
     */
    public String start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public FileDBData file(String fileId) {
        return files.get(fileId);
    }

    public byte[] content(String fileId) {
        return contents.get(fileId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/v3/file/download/")) {
                download(exchange, path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            Object data = path.equals("/v3/file/upload") ? upload(exchange) : answer(path, form(exchange));
            respond(exchange, 200, "OK", data);
        } catch (Refusal refusal) {
            respond(exchange, refusal.code, refusal.getMessage(), null);
        } catch (IOException e) {
            exchange.close();
        }
    }

    private Object answer(String path, Map<String, List<String>> form) {
        String fileId = param(form, "fileId");
        String parentId = param(form, "parentId");
        List<FileDBData> list = new ArrayList<>();
        switch (path) {
            case "/v3/file/create":
                return one(newRecord(param(form, "name"), folder(parentId), param(form, "permission")));
            case "/v3/file/rename":
                FileDBData renamed = record(fileId);
                renamed.name = name(param(form, "name"));
                return one(renamed);
            case "/v3/file/delete":
                for (String id : ids(form)) {
                    list.add(record(id));
                }
                for (FileDBData data : list) {
                    files.remove(data.fileId);
                    contents.remove(data.fileId);
                }
                return list(list);
            case "/v3/file/move":
            case "/v3/file/copy":
                folder(parentId);
                for (String id : ids(form)) {
                    list.add(record(id));
                }
                for (int i = 0; i < list.size(); i++) {
                    FileDBData data = list.get(i);
                    if (path.endsWith("copy")) {
                        data = gson.fromJson(gson.toJson(data), FileDBData.class);
                        data.fileId = "f" + ids.incrementAndGet();
                        files.put(data.fileId, data);
                        if (data.url != null) {
                            contents.put(data.fileId, contents.get(list.get(i).fileId));
                            data.url = url(data.fileId);
                        }
                        list.set(i, data);
                    }
                    data.parentId = parentId;
                }
                return list(list);
            case "/v3/file/query":
                for (String id : ids(form)) {
                    list.add(record(id));
                }
                return list(list);
            case "/v3/file/list":
            case "/v3/file/search":
                for (FileDBData data : files.values()) {
                    boolean match = path.endsWith("list") ? Objects.equals(parentId, data.parentId) : data.name.contains(param(form, "keyword"));
                    if (match && !uploading.contains(data.fileId) && list.size() < Integer.parseInt(param(form, "count"))) {
                        list.add(data);
                    }
                }
                return list(list);
            case "/v3/file/upload/create":
                FileDBData upload = newRecord(param(form, "name"), folder(parentId), param(form, "permission"));
                upload.size = Long.parseLong(param(form, "size"));
                for (Map.Entry<String, String> md5 : md5s.entrySet()) {
                    if (md5.getValue().equals(param(form, "md5")) && !uploading.contains(md5.getKey()) && contents.containsKey(md5.getKey())) {
                        upload.secondUpload = true;
                        contents.put(upload.fileId, contents.get(md5.getKey()));
                    }
                }
                md5s.put(upload.fileId, param(form, "md5"));
                uploading.add(upload.fileId);
                return one(upload);
            case "/v3/file/upload/pause":
                record(fileId).pause = true;
                pausing.add(fileId);
                return one(record(fileId));
            case "/v3/file/upload/progress":
                return one(record(fileId));
            case "/v3/file/upload/cancel":
                FileDBData canceled = record(fileId);
                files.remove(fileId);
                contents.remove(fileId);
                uploading.remove(fileId);
                return one(canceled);
            default:
                throw new Refusal(404, "no such call: " + path);
        }
    }

    /**
     * Reads the whole multipart body. A pause asked for while it arrives keeps the file's bytes
     * that had come by then; the rest of the body is read and dropped.
     */
    private FileInfoData upload(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] bytes = new byte[8192];
        String fileId = null;
        int pauseAt = -1;
        int len;
        while ((len = in.read(bytes)) != -1) {
            body.write(bytes, 0, len);
            Matcher matcher = FILE_ID.matcher(fileId == null ? body.toString(StandardCharsets.ISO_8859_1) : "");
            fileId = matcher.find() ? matcher.group(1) : fileId;
            if (pauseAt < 0 && pausing.contains(String.valueOf(fileId))) {
                pauseAt = body.size();
            }
        }
        FileDBData data = record(fileId);
        if (!uploading.contains(fileId)) {
            throw new Refusal(409, "upload already finished: " + fileId);
        }
        String text = body.toString(StandardCharsets.ISO_8859_1);
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        int end = text.lastIndexOf("\r\n--" + boundary);
        if (pauseAt >= 0) {
            end = Math.max(start, Math.min(end, pauseAt));
        }
        byte[] received = Arrays.copyOfRange(body.toByteArray(), start, end);
        contents.merge(fileId, received, (old, added) -> {
            byte[] joined = Arrays.copyOf(old, old.length + added.length);
            System.arraycopy(added, 0, joined, old.length, added.length);
            return joined;
        });
        data.progress = contents.get(fileId).length;
        data.pause = pausing.remove(fileId);
        if (!data.pause && data.progress >= data.size) {
            data.url = url(fileId);
            uploading.remove(fileId);
        }
        return one(data);
    }

    private void download(HttpExchange exchange, String fileId) throws IOException {
        byte[] content = uploading.contains(fileId) ? null : contents.get(fileId);
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, from, content.length - from);
        }
    }

    private String url(String fileId) {
        return "https://localhost:" + server.getAddress().getPort() + "/v3/file/download/" + fileId;
    }

    private FileDBData newRecord(String name, String parentId, String permission) {
        FileDBData data = new FileDBData();
        data.fileId = "f" + ids.incrementAndGet();
        data.name = name(name);
        data.parentId = parentId;
        data.permission = permission;
        files.put(data.fileId, data);
        return data;
    }

    private FileDBData record(String fileId) {
        FileDBData data = fileId == null ? null : files.get(fileId);
        if (data == null) {
            throw new Refusal(404, "no such file: " + fileId);
        }
        return data;
    }

    private String folder(String parentId) {
        if (parentId != null) {
            record(parentId);
        }
        return parentId;
    }

    private static String name(String name) {
        if (name == null || name.isEmpty()) {
            throw new Refusal(400, "name is empty");
        }
        return name;
    }

    private static List<String> ids(Map<String, List<String>> form) {
        List<String> ids = form.getOrDefault("fileIds", new ArrayList<>());
        if (ids.isEmpty()) {
            throw new Refusal(400, "fileIds is empty");
        }
        return ids;
    }

    private static String param(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                form.computeIfAbsent(key, k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static FileInfoData one(FileDBData data) {
        FileInfoData one = new FileInfoData();
        one.fileInfo = data;
        return one;
    }

    private static FileInfoListData list(List<FileDBData> list) {
        FileInfoListData data = new FileInfoListData();
        data.fileInfos = list;
        return data;
    }

    private void respond(HttpExchange exchange, int code, String desc, Object data) throws IOException {
        ResultData<Object> result = new ResultData<>();
        result.state = new ResultData.State();
        result.state.code = code;
        result.state.desc = desc;
        result.data = data;
        byte[] json = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private static class Refusal extends RuntimeException {

        final int code;

        Refusal(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }
}
