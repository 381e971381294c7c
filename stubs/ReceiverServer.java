// Stand-in for the receiver backend that the watchdog calls: Transfer Code claims, the update manifest
// and its downloads, and the licence check, which this stand-in always refuses.
// Run: java stubs/ReceiverServer.java PORT DATA_DIR   (bound to 127.0.0.1; start the watchdog with
// -Dwatchdog.server=http://127.0.0.1:PORT)
//   DATA_DIR/transfers/ABCD-EFGH.json  the settings package for code ABCD-EFGH, handed out once, encrypted
//   DATA_DIR/updates/*-X.Y.Z*.zip      update zips; the manifest names the one with the highest version, and its SHA-256
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReceiverServer {
  static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([A-Z0-9]{4}-[A-Z0-9]{4})\"");
  static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    File data = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/watchdog/transfer/claim", ex -> claim(ex, new File(data, "transfers")));
    server.createContext("/watchdog/latest.json", ex -> manifest(ex, new File(data, "updates"), port));
    server.createContext("/watchdog/files/", ex -> download(ex, new File(data, "updates")));
    server.createContext("/api/license/verify", ex -> send(ex, 403, "{\"error\":\"License refused: this is the stand-in licence server\"}"));
    server.start();
    System.out.println("Receiver backend stand-in on http://127.0.0.1:" + port + " serving " + data.getAbsolutePath());
  }

  static synchronized void claim(HttpExchange ex, File transfers) {
    try {
      Matcher m = CODE.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      File file = m.find() ? new File(transfers, m.group(1) + ".json") : null;
      if (file == null || !file.isFile()) {
        send(ex, 404, "{\"error\":\"Transfer Code not found or already used\"}");
        return;
      }
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      byte[] key = MessageDigest.getInstance("SHA-256").digest(("garleno-watchdog-transfer|" + m.group(1)).getBytes(StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      byte[] sealed = cipher.doFinal(Files.readAllBytes(file.toPath()));
      byte[] payload = new byte[iv.length + sealed.length];
      System.arraycopy(iv, 0, payload, 0, iv.length);
      System.arraycopy(sealed, 0, payload, iv.length, sealed.length);
      Files.delete(file.toPath());
      send(ex, 200, "{\"package\":{\"encrypted\":true,\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\"}}");
    } catch (Exception e) {
      send(ex, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
    }
  }

  static void manifest(HttpExchange ex, File updates, int port) throws IOException {
    File newest = null;
    File[] zips = updates.listFiles((dir, name) -> name.endsWith(".zip") && VERSION.matcher(name).find());
    for (File zip : zips == null ? new File[0] : zips) {
      if (newest == null || compare(version(zip), version(newest)) > 0) newest = zip;
    }
    if (newest == null) {
      send(ex, 404, "{\"error\":\"No update published\"}");
      return;
    }
    send(ex, 200, "{\"version\":\"" + version(newest) + "\",\"downloadUrl\":\"http://127.0.0.1:" + port
        + "/watchdog/files/" + newest.getName() + "\",\"sha256\":\"" + sha256(newest) + "\"}");
  }

  static void download(HttpExchange ex, File updates) {
    String name = ex.getRequestURI().getPath().substring("/watchdog/files/".length());
    File zip = new File(updates, name);
    try {
      if (name.contains("/") || name.contains("\\") || !name.endsWith(".zip") || !zip.isFile()) {
        send(ex, 404, "{\"error\":\"No such update\"}");
        return;
      }
      byte[] body = Files.readAllBytes(zip.toPath());
      ex.getResponseHeaders().set("Content-Type", "application/zip");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
    } catch (Exception e) {
      System.err.println("Download failed: " + e);
    }
    ex.close();
  }

  static String sha256(File zip) throws IOException {
    try {
      return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath()))));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  static String version(File zip) {
    Matcher m = VERSION.matcher(zip.getName());
    m.find();
    return m.group();
  }

  static int compare(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
      if (d != 0) return d;
    }
    return 0;
  }

  static void send(HttpExchange ex, int status, String json) {
    try {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
    } catch (Exception e) {
      System.err.println("Reply failed: " + e);
    }
    ex.close();
  }
}
