// Stand-in for the servers the code names (crashserver.example:4444, media.example): one small HTTP
// server on this machine. useAsProxy() points the JVM's http.proxyHost/http.proxyPort at it, so
// the code keeps its URLs. GET serves the files under a folder by URL path; POST /crash_upload
// keeps each multipart upload's file name and bytes.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class LocalServer implements Closeable {
  /** One file received by POST /crash_upload. */
  public static final class Upload {
    public final String fileName;
    public final byte[] bytes;

    Upload(String fileName, byte[] bytes) {
      this.fileName = fileName;
      this.bytes = bytes;
    }
  }

  private final HttpServer server;
  private final File root;
  private final List<Upload> uploads = new ArrayList<>();

  public LocalServer(File root) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Sends every plain-HTTP request of this JVM here, whatever host its URL names. */
  public LocalServer useAsProxy() {
    System.setProperty("http.proxyHost", server.getAddress().getHostString());
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    return this;
  }

  public synchronized List<Upload> uploads() {
    return new ArrayList<>(uploads);
  }

  @Override
  public void close() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = readAll(exchange.getRequestBody());
    if (exchange.getRequestMethod().equals("POST") && path.equals("/crash_upload")) {
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      Upload upload = multipartFile(body, contentType.substring(contentType.indexOf("boundary=") + 9));
      if (upload == null) {
        answer(exchange, 400, new byte[0]);
        return;
      }
      synchronized (this) {
        uploads.add(upload);
      }
      answer(exchange, 200, new byte[0]);
      return;
    }
    File file = new File(root, path);
    if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
      answer(exchange, 200, Files.readAllBytes(file.toPath()));
    } else {
      answer(exchange, 404, new byte[0]);
    }
  }

  /** The first file part of a multipart/form-data body, or null when there is none. */
  private static Upload multipartFile(byte[] body, String boundary) {
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int name = text.indexOf("filename=\"");
    if (name < 0) {
      return null;
    }
    name += 10;
    int start = text.indexOf("\r\n\r\n", name) + 4;
    int end = text.indexOf("\r\n--" + boundary, start);
    if (start < 4 || end < 0) {
      return null;
    }
    return new Upload(text.substring(name, text.indexOf('"', name)), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
  }

  private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}
