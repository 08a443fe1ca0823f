// Stand-in for the app's cloud servers (https://cloud-store.example and https://updates.example),
// which can't be had here: for local runs and tests it answers the same routes on port 443 of the
// address the hosts file gives those names (127.0.0.1 in stubs/hosts, 127.0.0.2 for the tests).
// The app is pointed at it by settings alone: -Djdk.net.hosts.file maps the names, and the JVM
// trusts the trust store named by -Djavax.net.ssl.trustStore, which this server writes with a
// fresh certificate on its first start in a process (a JVM reads its trust store once).
package org.vellalix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {
  public static final File CERT_DIR = new File(
      System.getProperty("javax.net.ssl.trustStore", "target/stand-in/trust.p12")).getParentFile();
  private static final String PASS = "changeit";
  private static SSLContext ssl;

  /** Each request handled, as "METHOD /path", in the order they arrived. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private record Multipart(File target, int parts, Map<Integer, String> etags) {}

  private final File store;
  private final File updates;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final HttpsServer server;
  private final Map<String, File> uploads = new ConcurrentHashMap<>(); // token -> target file
  private final Map<String, Multipart> multiparts = new ConcurrentHashMap<>(); // upload id -> upload
  private final Map<String, int[]> failures = new LinkedHashMap<>(); // suffix -> {status, times}

  private CloudServer(File store, File updates, SSLContext ssl) throws IOException {
    this.store = store;
    this.updates = updates;
    server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getByName("cloud-store.example"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(executor);
    server.createContext("/", this::handle);
  }

  public static CloudServer start(File store, File updates) throws Exception {
    synchronized (CloudServer.class) {
      if (ssl == null) ssl = makeSslContext();
    }
    CloudServer cs = new CloudServer(store, updates, ssl);
    cs.server.start();
    return cs;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** The next {@code times} requests whose path ends with pathSuffix are answered with status. */
  public void fail(String pathSuffix, int status, int times) {
    synchronized (failures) {
      failures.put(pathSuffix, new int[] {status, times});
    }
  }

  public static void main(String[] args) throws Exception {
    File store = new File(args[0]);
    File updates = new File(args[1]);
    store.mkdirs();
    updates.mkdirs();
    start(store, updates);
    System.out.println("stand-in server on https://cloud-store.example and https://updates.example"
        + " (" + InetAddress.getByName("cloud-store.example") + ":443), files in " + store);
    Thread.currentThread().join(); // keep running until killed
  }

  // --- certificate ---

  private static SSLContext makeSslContext() throws Exception {
    deleteTree(CERT_DIR);
    CERT_DIR.mkdirs();
    String dir = CERT_DIR.getAbsolutePath() + File.separator;
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=cloud-store.example", "-ext", "SAN=dns:cloud-store.example,dns:updates.example",
        "-keystore", dir + "server.p12", "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
    keytool("-exportcert", "-rfc", "-alias", "server", "-file", dir + "server.pem",
        "-keystore", dir + "server.p12", "-storetype", "PKCS12", "-storepass", PASS);
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", dir + "server.pem",
        "-keystore", dir + "trust.p12", "-storetype", "PKCS12", "-storepass", PASS);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(dir + "server.p12")) {
      keys.load(in, PASS.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    return ssl;
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + "/bin/keytool");
    Collections.addAll(command, args);
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      throw new IOException("keytool " + args[0] + " failed: " + output);
    }
  }

  private static void deleteTree(File f) {
    for (File child : f.isDirectory() ? f.listFiles() : new File[0]) {
      deleteTree(child);
    }
    f.delete();
  }

  // --- requests ---

  /** Ends a request early with an error answer {"error": message}. */
  private static class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private void handle(HttpExchange ex) {
    try {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      requests.add(method + " " + path);
      Integer injected = takeFailure(path);
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      if (injected != null) {
        throw new Failure(injected, "Injected failure");
      } else if (host.equals("updates.example")) {
        serveUpdate(ex, method, path);
      } else if (host.equals("cloud-store.example")) {
        cloudStore(ex, method, path);
      } else {
        throw new Failure(404, "Not found");
      }
    } catch (Exception e) {
      try {
        int status = e instanceof Failure ? ((Failure) e).status : 500;
        send(ex, status, json().put("error", String.valueOf(e.getMessage())));
      } catch (Exception ignored) {
        // the answer was already under way; nothing more can be sent
      }
    } finally {
      ex.close();
    }
  }

  private Integer takeFailure(String path) {
    synchronized (failures) {
      for (Map.Entry<String, int[]> f : failures.entrySet()) {
        if (path.endsWith(f.getKey()) && f.getValue()[1] > 0) {
          f.getValue()[1]--;
          return f.getValue()[0];
        }
      }
    }
    return null;
  }

  private void serveUpdate(HttpExchange ex, String method, String path) throws Exception {
    String name = path.substring(1);
    File file = new File(updates, name);
    if (!method.equals("GET") || name.contains("/") || name.contains("..") || !file.isFile()) {
      throw new Failure(404, "Not found");
    }
    ex.getResponseHeaders().set("Content-Type", name.endsWith(".apk")
        ? "application/vnd.android.package-archive" : DocumentStorage.mime(file));
    ex.sendResponseHeaders(200, file.length());
    try (OutputStream out = ex.getResponseBody()) {
      Files.copy(file.toPath(), out);
    }
  }

  private void cloudStore(HttpExchange ex, String method, String path) throws Exception {
    String[] p = path.split("/"); // "/u/<id>/parts/3" -> "", "u", "<id>", "parts", "3"
    boolean u = p.length >= 3 && p[1].equals("u");
    if (method.equals("POST") && (path.equals("/api/files") || path.equals("/api/folders"))) {
      create(ex, path.equals("/api/folders"));
    } else if (u && p.length == 3 && method.equals("PUT")) {
      putFile(ex, upload(p[2]));
    } else if (u && p.length == 4 && method.equals("POST") && p[3].equals("init")) {
      initMultipart(ex, upload(p[2]));
    } else if (u && p.length == 5 && method.equals("PUT") && p[3].equals("parts")) {
      putPart(ex, p[2], p[4]);
    } else if (u && p.length == 4 && method.equals("POST") && p[3].equals("complete")) {
      complete(ex, p[2]);
    } else {
      throw new Failure(404, "Not found");
    }
  }

  /** POST /api/files (folder false) or /api/folders (folder true). */
  private void create(HttpExchange ex, boolean folder) throws Exception {
    JSONObject body = readJson(ex);
    if (!signedIn(ex)) {
      throw new Failure(401, "Not signed in");
    }
    String key = body.getString(folder ? "path" : "key").replaceFirst("^/+", "");
    String owner = body.optString("owner_id"); // "" when absent, "null" when null
    String relative = owner.isEmpty() || owner.equals("null") ? key : owner + "/" + key;
    if (key.isEmpty() || List.of(relative.split("/")).contains("..")) {
      throw new Failure(400, "Invalid key: " + key);
    }
    File target = new File(store, relative);
    if (folder) {
      target.mkdirs();
      send(ex, 200, json());
    } else {
      String token = UUID.randomUUID().toString();
      uploads.put(token, target);
      JSONObject data = json().put("url", "https://cloud-store.example/u/" + token);
      send(ex, 200, json().put("data", data));
    }
  }

  private void putFile(HttpExchange ex, File target) throws Exception {
    target.getParentFile().mkdirs();
    File tmp = File.createTempFile(".upload", ".tmp", target.getParentFile());
    try {
      Files.copy(ex.getRequestBody(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      tmp.delete();
    }
    send(ex, 200, json());
  }

  private void initMultipart(HttpExchange ex, File target) throws Exception {
    int parts = readJson(ex).getInt("parts");
    if (parts < 1) {
      throw new Failure(400, "parts must be at least 1");
    }
    String id = UUID.randomUUID().toString();
    multiparts.put(id, new Multipart(target, parts, new ConcurrentHashMap<>()));
    send(ex, 200, json().put("upload_id", id));
  }

  private void putPart(HttpExchange ex, String id, String number) throws Exception {
    Multipart mp = multipart(id);
    int n = number.matches("\\d{1,9}") ? Integer.parseInt(number) : 0;
    if (n < 1 || n > mp.parts()) {
      throw new Failure(400, "Invalid part number: " + number);
    }
    File partFile = partFile(id, n);
    partFile.getParentFile().mkdirs();
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    InputStream in = new DigestInputStream(ex.getRequestBody(), md5);
    Files.copy(in, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    String etag = HexFormat.of().formatHex(md5.digest());
    mp.etags().put(n, etag);
    send(ex, 200, json().put("part_number", n).put("etag", etag));
  }

  private void complete(HttpExchange ex, String id) throws Exception {
    Multipart mp = multipart(id);
    JSONArray list = readJson(ex).getJSONArray("parts");
    Map<Integer, String> given = new HashMap<>();
    for (int i = 0; i < list.length(); i++) {
      JSONObject part = list.getJSONObject(i);
      int n = part.getInt("part_number");
      if (n < 1 || n > mp.parts() || given.put(n, part.getString("etag")) != null) {
        throw new Failure(400, "Invalid or repeated part number: " + n);
      }
    }
    for (int n = 1; n <= mp.parts(); n++) {
      if (!given.containsKey(n) || !given.get(n).equals(mp.etags().get(n))) {
        throw new Failure(400, "Part " + n + " is missing or its etag does not match");
      }
    }
    File target = mp.target();
    target.getParentFile().mkdirs();
    File tmp = File.createTempFile(".upload", ".tmp", target.getParentFile());
    try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
      for (int n = 1; n <= mp.parts(); n++) {
        Files.copy(partFile(id, n).toPath(), out);
      }
    }
    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    multiparts.remove(id);
    deleteTree(partFile(id, 1).getParentFile());
    new File(store, ".parts").delete(); // only if now empty
    send(ex, 200, json());
  }

  // --- helpers ---

  private File upload(String token) throws Failure {
    File target = uploads.get(token);
    if (target == null) {
      throw new Failure(404, "Unknown upload: " + token);
    }
    return target;
  }

  private Multipart multipart(String id) throws Failure {
    Multipart mp = multiparts.get(id);
    if (mp == null) {
      throw new Failure(404, "Unknown upload id: " + id);
    }
    return mp;
  }

  private File partFile(String id, int n) {
    return new File(store, ".parts/" + id + "/" + n);
  }

  private static boolean signedIn(HttpExchange ex) {
    List<String> cookies = ex.getRequestHeaders().get("Cookie");
    return cookies != null && cookies.stream().anyMatch(c -> c.contains("session_token="));
  }

  private static JSONObject readJson(HttpExchange ex) throws Exception {
    return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static JSONObject json() throws Exception {
    return new JSONObject();
  }

  /** Sends a JSON answer, after reading whatever is left of the request body. */
  private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
    try {
      ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
    } catch (IOException e) {
      // the body could not be read to its end; answer anyway
    }
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
