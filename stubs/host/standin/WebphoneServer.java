/* Stand-in for the webphone server, which cannot be had here: a small working replacement with only
 * what the app calls (ServerCommunicator's endpoints, the bootstrap file and the avatars), on the
 * JDK's HTTP server. HTTPS on 443 and HTTP on 80; runs and tests make the JVM resolve the app's
 * server names to 127.0.0.1 and trust this server's certificate (pom.xml, README).
 *
 * Its data folder holds app-bootstrap-android.json (served as it is, so a run edits it to show a
 * message or ask for an update), avatar/<companyId>/<icon> and directory.json (users with login,
 * password, name, contacts and starred contacts; groups with kind and members). Users are checked
 * from the Basic header. Messages, uploads and unread counts live in memory; every request it
 * received is kept in received(). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebphoneServer {
  static final String API = "/comet-server/ctrl/restGw/ect/CWP/PushNotificationRestApi/1/";
  static final String PRESENCE = "/comet-server/ctrl/restGw/ect/CWP/PresenceStatusPingRestApi/1/";

  /** A request as received: endpoint (the last path segment, or the whole path), user, body. */
  public static class Received {
    public final String path;
    public final String user;
    public final JSONObject body;

    Received(String path, String user, JSONObject body) {
      this.path = path;
      this.user = user;
      this.body = body;
    }

    @Override public String toString() {
      return path + " by " + user + " " + body;
    }
  }

  /** A kept message: from one user to a user's space, or to a group's thread. */
  public static class Message {
    public final int from;
    public final Integer toUser;
    public final Integer toGroup;
    public final String text;
    public final Integer attachmentId;
    public final long seq;
    final List<Integer> unreadBy = new CopyOnWriteArrayList<>();

    Message(int from, Integer toUser, Integer toGroup, String text, Integer attachmentId, long seq) {
      this.from = from;
      this.toUser = toUser;
      this.toGroup = toGroup;
      this.text = text;
      this.attachmentId = attachmentId;
      this.seq = seq;
    }
  }

  private final Path data;
  private final JSONObject directory;
  private final List<HttpServer> servers = new ArrayList<>();
  private final List<Received> received = new CopyOnWriteArrayList<>();
  private final List<Message> messages = new CopyOnWriteArrayList<>();
  private final Map<Integer, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
  private long sequence;

  public WebphoneServer(Path data) throws IOException, JSONException {
    this.data = data;
    this.directory = new JSONObject(new String(Files.readAllBytes(data.resolve("directory.json")), StandardCharsets.UTF_8));
  }

  /** Listens with HTTPS on httpsPort and HTTP on httpPort (443 and 80 for the app). */
  public WebphoneServer start(int httpsPort, int httpPort) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server/server.p12"))) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
    for (HttpServer server : new HttpServer[] {https, http}) {
      server.createContext("/", this::handle);
      server.start();
      servers.add(server);
    }
    return this;
  }

  public void stop() {
    for (HttpServer server : servers) server.stop(0);
    servers.clear();
  }

  public List<Received> received() {
    return received;
  }

  /** The bodies received at one endpoint, in order. */
  public List<JSONObject> received(String endpoint) {
    List<JSONObject> bodies = new ArrayList<>();
    for (Received r : received) if (r.path.equals(endpoint)) bodies.add(r.body);
    return bodies;
  }

  public List<Message> messages() {
    return messages;
  }

  /** Forgets what was received and kept, as a fresh server would. */
  public void reset() {
    received.clear();
    messages.clear();
    uploads.clear();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/cwp/javascripts/public/app-bootstrap-android.json")) {
        received.add(new Received(path, null, new JSONObject()));
        sendFile(exchange, data.resolve("app-bootstrap-android.json"), "application/json");
      } else if (path.startsWith("/cwp/avatar/")) {
        received.add(new Received(path, null, new JSONObject()));
        Path file = data.resolve("avatar").resolve(path.substring("/cwp/avatar/".length())).normalize();
        sendFile(exchange, file.startsWith(data.resolve("avatar")) ? file : data.resolve("none"), "image/png");
      } else if (path.startsWith(API) || path.startsWith(PRESENCE)) {
        JSONObject user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (user == null) {
          byte[] text = "Unauthorized".getBytes(StandardCharsets.UTF_8);
          exchange.sendResponseHeaders(401, text.length);
          exchange.getResponseBody().write(text);
          return;
        }
        String endpoint = path.startsWith(PRESENCE) ? "presence/ack" : path.substring(API.length());
        JSONObject params = endpoint.equals("uploadAttachment") ? new JSONObject()
            : body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        received.add(new Received(endpoint, user.getString("login"), params));
        send(exchange, 200, answer(endpoint, user.getInt("id"), params, exchange, body));
      } else {
        send(exchange, 404, new JSONObject().put("error", "not found"));
      }
    } catch (JSONException e) {
      send(exchange, 400, new JSONObject());
    } finally {
      exchange.close();
    }
  }

  private JSONObject answer(String endpoint, int me, JSONObject params, HttpExchange exchange, byte[] body)
      throws JSONException {
    switch (endpoint) {
      case "sendTextMessage":
      case "sendTextMessageBroadcast":
        return keep(me, params.getInt("participantId"), null, params);
      case "sendTextMessageToThread":
      case "sendTextMessageToThreadBroadcast":
        return keep(me, null, params.getInt("threadId"), params);
      case "countActivities": {
        int badge = 0;
        for (Message m : messages) if (m.unreadBy.contains(me)) badge++;
        return new JSONObject().put("badge", badge);
      }
      case "markNotificationAsRead": {
        int from = params.getInt("targetUserId");
        Integer space = params.has("spaceId") ? params.getInt("spaceId") : null;
        for (Message m : messages) {
          if (m.from == from && (space == null || space.equals(m.toGroup))) m.unreadBy.remove((Integer) me);
        }
        return new JSONObject().put("status", "OK");
      }
      case "uploadAttachment": {
        int id;
        synchronized (this) {
          id = 9000 + uploads.size() + 1;
        }
        uploads.put(id, multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"), body));
        return new JSONObject().put("id", id);
      }
      case "searchToForward":
        return page(params, params.has("keyword") ? matching(params.getString("keyword")) : recents(me));
      case "getMobileContactList":
        return page(params, contacts(me));
      default: // reject, ack, presence/ack: recorded
        return new JSONObject().put("status", "OK");
    }
  }

  private JSONObject keep(int me, Integer toUser, Integer toGroup, JSONObject params) throws JSONException {
    Integer attachment = params.has("attachmentId") ? params.getInt("attachmentId") : null;
    if (attachment != null && !uploads.containsKey(attachment)) {
      return new JSONObject().put("status", "ERROR").put("error", "unknown attachment " + attachment);
    }
    Message message;
    synchronized (this) {
      message = new Message(me, toUser, toGroup, params.getString("message"), attachment, ++sequence);
    }
    if (toUser != null) {
      message.unreadBy.add(toUser);
    } else {
      JSONArray members = group(toGroup).getJSONArray("members");
      for (int i = 0; i < members.length(); i++) if (members.getInt(i) != me) message.unreadBy.add(members.getInt(i));
    }
    messages.add(message);
    return new JSONObject().put("status", "OK").put("id", message.seq);
  }

  private JSONObject authenticate(String header) throws JSONException {
    if (header == null || !header.startsWith("Basic ")) return null;
    String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = decoded.indexOf(':');
    if (colon < 0) return null;
    JSONArray users = directory.getJSONArray("users");
    for (int i = 0; i < users.length(); i++) {
      JSONObject user = users.getJSONObject(i);
      if (user.getString("login").equals(decoded.substring(0, colon))
          && user.getString("password").equals(decoded.substring(colon + 1))) {
        return user;
      }
    }
    return null;
  }

  private JSONObject user(int id) throws JSONException {
    JSONArray users = directory.getJSONArray("users");
    for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getInt("id") == id) return users.getJSONObject(i);
    throw new JSONException("no user " + id);
  }

  private JSONObject group(int id) throws JSONException {
    JSONArray groups = directory.getJSONArray("groups");
    for (int i = 0; i < groups.length(); i++) if (groups.getJSONObject(i).getInt("id") == id) return groups.getJSONObject(i);
    throw new JSONException("no group " + id);
  }

  private static JSONObject entry(String element, int id, String name, boolean starred) throws JSONException {
    return new JSONObject().put("element", element).put("id", id).put("name", name).put("starred", starred)
        .put("subType", element.equals("USER") ? "" : element);
  }

  /** The caller's conversations, newest first. */
  private List<JSONObject> recents(int me) throws JSONException {
    Map<String, JSONObject> seen = new LinkedHashMap<>();
    for (int i = messages.size() - 1; i >= 0; i--) {
      Message m = messages.get(i);
      if (m.toGroup != null) {
        JSONObject g = group(m.toGroup);
        if (contains(g.getJSONArray("members"), me)) {
          seen.putIfAbsent("G" + m.toGroup, entry(g.getString("kind"), m.toGroup, g.getString("name"), false));
        }
      } else if (m.from == me || m.toUser == me) {
        int other = m.from == me ? m.toUser : m.from;
        seen.putIfAbsent("U" + other, entry("USER", other, user(other).getString("name"), false));
      }
    }
    return new ArrayList<>(seen.values());
  }

  private static boolean contains(JSONArray ids, int id) throws JSONException {
    for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
    return false;
  }

  private List<JSONObject> matching(String keyword) throws JSONException {
    List<JSONObject> found = new ArrayList<>();
    String k = keyword.toLowerCase();
    JSONArray users = directory.getJSONArray("users");
    for (int i = 0; i < users.length(); i++) {
      JSONObject u = users.getJSONObject(i);
      if (u.getString("name").toLowerCase().contains(k)) found.add(entry("USER", u.getInt("id"), u.getString("name"), false));
    }
    JSONArray groups = directory.getJSONArray("groups");
    for (int i = 0; i < groups.length(); i++) {
      JSONObject g = groups.getJSONObject(i);
      if (g.getString("name").toLowerCase().contains(k)) found.add(entry(g.getString("kind"), g.getInt("id"), g.getString("name"), false));
    }
    return found;
  }

  /** The caller's contacts, the starred ones first, then by name. */
  private List<JSONObject> contacts(int me) throws JSONException {
    JSONObject self = user(me);
    List<JSONObject> starred = new ArrayList<>();
    List<JSONObject> others = new ArrayList<>();
    JSONArray ids = self.getJSONArray("contacts");
    for (int i = 0; i < ids.length(); i++) {
      int id = ids.getInt(i);
      boolean star = contains(self.getJSONArray("starred"), id);
      (star ? starred : others).add(entry("USER", id, user(id).getString("name"), star));
    }
    others.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
    starred.addAll(others);
    return starred;
  }

  private static JSONObject page(JSONObject params, List<JSONObject> all) throws JSONException {
    int from = Math.max(0, params.optInt("pageFrom", 0));
    int to = Math.min(all.size() - 1, params.optInt("pageTo", all.size() - 1));
    JSONArray result = new JSONArray();
    for (int i = from; i <= to; i++) result.put(all.get(i));
    return new JSONObject().put("result", result);
  }

  /** The first part's content of a multipart/form-data body. */
  private static byte[] multipartFile(String contentType, byte[] body) {
    String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
    int end = text.indexOf("\r\n" + boundary, start);
    return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
  }

  private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
    if (!Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    byte[] bytes = Files.readAllBytes(file);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Uploaded file by id. */
  public byte[] upload(int id) {
    return uploads.get(id);
  }

  /** Runs the server alone: java -cp ... standin.WebphoneServer [data folder]. */
  public static void main(String[] args) throws Exception {
    WebphoneServer server = new WebphoneServer(Path.of(args.length > 0 ? args[0] : "stubs/data")).start(443, 80);
    System.out.println("stand-in webphone server on https://127.0.0.1:443 and http://127.0.0.1:80");
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      for (Received r : server.received()) System.out.println(r);
    }));
    Thread.currentThread().join();
  }
}
