// Stand-in for the Dropbox and Google Drive servers (test side). Device.ready registers it once per
// JVM as the https handler. Only the hosts that the served clients call answer, and only the calls
// that the app makes: Dropbox's account lookup and file upload on the folder named by the system
// property dropbox.dir, Drive's folder search, folder creation and resumable upload on drive.dir (both
// by default under java.io.tmpdir; a Drive folder keeps its id in its .id file). Any other host fails
// as it would with no network.
package com.lorletia.shotnote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class CloudServers extends URLStreamHandler {

    private static final String DRIVE_HOST = "www.googleapis.com";
    private static final List<String> DROPBOX_HOSTS = List.of("api.dropboxapi.com", "content.dropboxapi.com");

    // Drive's resumable uploads begun and not yet sent: their metadata by upload id
    private static final Map<String, JsonObject> UPLOADS = new ConcurrentHashMap<String, JsonObject>();

    private static boolean registered;

    static void register() {
        if (!registered) {
            registered = true;
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new CloudServers() : null);
            } catch (Error alreadySet) {
                // An earlier Robolectric sandbox of this JVM registered its own, on the same folders.
            }
        }
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new Exchange(url);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) {
        return new Exchange(url);
    }

    static File folder(String property, String name) {
        return new File(System.getProperty(property, System.getProperty("java.io.tmpdir") + "/" + name));
    }

    private static final class Exchange extends HttpURLConnection {
        private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        private final Map<String, List<String>> mHeaders = new HashMap<String, List<String>>();
        private byte[] mAnswer;

        Exchange(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (!DRIVE_HOST.equals(url.getHost()) && !DROPBOX_HOSTS.contains(url.getHost())) {
                throw new UnknownHostException(url.getHost());
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return mBody;
        }

        @Override
        public int getResponseCode() throws IOException {
            if (mAnswer == null) {
                connect();
                String auth = getRequestProperty("Authorization");
                try {
                    // Any bearer token passes here, whatever its value, unlike Dropbox and Drive,
                    // which reject a token they did not issue with 401.
                    if (auth == null || !auth.startsWith("Bearer ")) {
                        answer(401, "text/plain", "No access token".getBytes(StandardCharsets.UTF_8));
                    } else if (DRIVE_HOST.equals(url.getHost())) {
                        drive();
                    } else {
                        dropbox();
                    }
                } catch (RuntimeException | IOException e) {
                    answer(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            return new ByteArrayInputStream(mAnswer);
        }

        @Override
        public InputStream getErrorStream() {
            return responseCode >= 400 ? new ByteArrayInputStream(mAnswer) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return mHeaders;
        }

        @Override
        public String getHeaderField(String name) {
            for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        private void answer(int code, String type, byte[] body) {
            responseCode = code;
            responseMessage = code < 400 ? "OK" : "Error";
            mHeaders.put("Content-Type", Collections.singletonList(type));
            mHeaders.put("Content-Length", Collections.singletonList(String.valueOf(body.length)));
            mAnswer = body;
        }

        private void answer(JsonObject json) {
            answer(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        private byte[] body() throws IOException {
            byte[] body = mBody.toByteArray();
            if ("gzip".equals(getRequestProperty("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    return in.readAllBytes();
                }
            }
            return body;
        }

        private JsonObject metadata() throws IOException {
            return JsonParser.parseString(new String(body(), StandardCharsets.UTF_8)).getAsJsonObject();
        }

        private String query(String name) {
            for (String pair : Optional.ofNullable(url.getQuery()).orElse("").split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        private void dropbox() throws IOException {
            String user = System.getProperty("user.name");
            String header = getRequestProperty("Dropbox-API-Arg");
            JsonObject arg = header == null ? new JsonObject() : JsonParser.parseString(header).getAsJsonObject();
            if ("/2/users/get_current_account".equals(url.getPath())) {
                String hash = sha1(user);
                JsonObject name = new JsonObject();
                name.addProperty("given_name", user);
                name.addProperty("surname", "");
                name.addProperty("familiar_name", user);
                name.addProperty("display_name", user);
                name.addProperty("abbreviated_name", user.substring(0, 1).toUpperCase(Locale.ROOT));
                JsonObject type = new JsonObject();
                type.addProperty(".tag", "basic");
                JsonObject root = new JsonObject();
                root.addProperty(".tag", "user");
                root.addProperty("root_namespace_id", hash.substring(0, 10));
                root.addProperty("home_namespace_id", hash.substring(0, 10));
                JsonObject account = new JsonObject();
                account.addProperty("account_id", "dbid:" + hash.substring(0, 35));
                account.add("name", name);
                account.addProperty("email", user + "@localhost");
                account.addProperty("email_verified", false);
                account.addProperty("disabled", false);
                account.addProperty("locale", Locale.getDefault().getLanguage());
                account.addProperty("referral_link", "https://www.dropbox.com/referrals/" + hash.substring(0, 10));
                account.addProperty("is_paired", false);
                account.add("account_type", type);
                account.add("root_info", root);
                answer(account);
            } else if ("/2/files/upload".equals(url.getPath()) && "\"overwrite\"".equals(String.valueOf(arg.get("mode")))) {
                // The overwrite mode that the app asks for: the file is written at its path.
                String path = arg.get("path").getAsString();
                File file = new File(folder("dropbox.dir", "dropbox"), path);
                file.getParentFile().mkdirs();
                store(file, body());
                String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
                JsonObject metadata = new JsonObject();
                metadata.addProperty("name", file.getName());
                metadata.addProperty("id", "id:" + sha1(path.toLowerCase(Locale.ROOT)).substring(0, 22));
                metadata.addProperty("client_modified", modified);
                metadata.addProperty("server_modified", modified);
                metadata.addProperty("rev", String.format("%015x", file.lastModified()));
                metadata.addProperty("size", file.length());
                metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
                metadata.addProperty("path_display", path);
                answer(metadata);
            } else {
                answer(400, "text/plain", ("Unknown API function: " + url.getPath()).getBytes(StandardCharsets.UTF_8));
            }
        }

        private void drive() throws IOException {
            File drive = folder("drive.dir", "drive");
            drive.mkdirs();
            String uploadId = query("upload_id");
            if ("GET".equals(method) && "/drive/v3/files".equals(url.getPath())) {
                // The app's search: the folders of the name in the query.
                Matcher name = Pattern.compile("name = '([^']*)'").matcher(query("q"));
                name.find();
                JsonArray files = new JsonArray();
                try (Stream<Path> paths = Files.walk(drive.toPath())) {
                    paths.filter(path -> path.getFileName().toString().equals(name.group(1))
                            && Files.exists(path.resolve(".id"))).forEach(path -> files.add(metadataOf(path.toFile())));
                }
                JsonObject list = new JsonObject();
                list.add("files", files);
                answer(list);
            } else if ("POST".equals(method) && "/drive/v3/files".equals(url.getPath())) {
                // A file without content: the app makes only folders this way.
                JsonObject metadata = metadata();
                File folder = new File(parent(drive, metadata), metadata.get("name").getAsString());
                folder.mkdirs();
                Files.write(new File(folder, ".id").toPath(), newId().getBytes(StandardCharsets.UTF_8));
                answer(metadataOf(folder));
            } else if ("POST".equals(method) && "resumable".equals(query("uploadType"))) {
                // A media upload begins: its metadata is kept until the bytes come to the answered place.
                String id = newId();
                UPLOADS.put(id, metadata());
                answer(200, "text/plain", new byte[0]);
                mHeaders.put("Location", Collections.singletonList("https://" + DRIVE_HOST + url.getPath()
                        + "?uploadType=resumable&upload_id=" + id));
            } else if ("PUT".equals(method) && uploadId != null && UPLOADS.containsKey(uploadId)) {
                // The bytes of a begun upload, sent whole.
                JsonObject metadata = UPLOADS.remove(uploadId);
                File file = new File(parent(drive, metadata), metadata.get("name").getAsString());
                store(file, body());
                metadata.addProperty("id", newId());
                answer(metadata);
            } else {
                answer(404, "text/plain", ("Not found: " + method + " " + url).getBytes(StandardCharsets.UTF_8));
            }
        }

        // the folder whose .id is the first parent in the metadata; "root" is the drive's top
        private File parent(File drive, JsonObject metadata) throws IOException {
            String id = metadata.getAsJsonArray("parents").get(0).getAsString();
            if ("root".equals(id)) {
                return drive;
            }
            try (Stream<Path> paths = Files.walk(drive.toPath())) {
                return paths.filter(path -> path.getFileName().toString().equals(".id") && id.equals(read(path)))
                        .findFirst().orElseThrow(() -> new IOException("No folder " + id)).getParent().toFile();
            }
        }

        private JsonObject metadataOf(File folder) {
            JsonObject json = new JsonObject();
            json.addProperty("name", folder.getName());
            json.addProperty("id", read(new File(folder, ".id").toPath()));
            json.addProperty("mimeType", "application/vnd.google-apps.folder");
            return json;
        }
    }

    static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // An uploaded file shows whole at its path, as on the server, not while its bytes are written.
    static void store(File file, byte[] bytes) throws IOException {
        Path part = new File(file.getParentFile(), "." + file.getName() + ".part").toPath();
        Files.write(part, bytes);
        Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
