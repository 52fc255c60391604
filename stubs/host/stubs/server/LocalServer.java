// Stand-in for the servers the code names (crashserver.example:4444, media.example): one small HTTP
// and HTTPS server on this machine. useAsProxy() points the JVM's http and https proxy settings at
// it (https through a CONNECT tunnel to a TLS server whose certificate, made here by keytool, names
// both hosts and is trusted by this JVM), so the code keeps its URLs. GET serves the files under a
// folder by URL path; POST /crash_upload keeps each multipart upload's file name and bytes.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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

  private static SSLContext tls;

  private final HttpServer server;
  private final HttpsServer secureServer;
  private final ServerSocket tunnels;
  private final File root;
  private final List<Upload> uploads = new ArrayList<>();
  private final List<String> requests = new ArrayList<>();

  public LocalServer(File root) throws IOException {
    this.root = root;
    InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    server = HttpServer.create(loopback, 0);
    server.createContext("/", this::handle);
    server.start();
    secureServer = HttpsServer.create(loopback, 0);
    secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
    secureServer.createContext("/", this::handle);
    secureServer.start();
    tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      try {
        while (true) {
          Socket client = tunnels.accept();
          daemon(() -> tunnel(client));
        }
      } catch (IOException closed) {
        // close() ends the listening.
      }
    });
  }

  /** Sends every HTTP and HTTPS request of this JVM here, whatever host its URL names. */
  public LocalServer useAsProxy() {
    System.setProperty("http.proxyHost", server.getAddress().getHostString());
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    System.setProperty("https.proxyHost", server.getAddress().getHostString());
    System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    return this;
  }

  public synchronized List<Upload> uploads() {
    return new ArrayList<>(uploads);
  }

  /** Each request received, oldest first, as "scheme://host/path". */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  @Override
  public void close() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
    HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    server.stop(0);
    secureServer.stop(0);
    try {
      tunnels.close();
    } catch (IOException e) {
      // Already closed.
    }
  }

  /** A TLS context with a new self-signed certificate for both hosts, trusting only that one. */
  private static synchronized SSLContext tls() throws IOException {
    if (tls == null) {
      File store = File.createTempFile("localserver", ".p12");
      store.delete();
      char[] password = "localserver".toCharArray();
      try {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
            "-keyalg", "RSA", "-dname", "CN=media.example", "-ext", "SAN=dns:media.example,dns:crashserver.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
            .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
          throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
          keys.load(in, password);
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("local", keys.getCertificate("local"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
      } catch (GeneralSecurityException | InterruptedException e) {
        throw new IOException(e);
      } finally {
        store.delete();
      }
    }
    return tls;
  }

  private static void daemon(Runnable work) {
    Thread thread = new Thread(work, "LocalServer");
    thread.setDaemon(true);
    thread.start();
  }

  /** Answers a proxy's CONNECT and joins the client to the HTTPS server, whatever host it names. */
  private void tunnel(Socket client) {
    try (Socket socket = client; Socket secure = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      for (int read; !head.toString().endsWith("\r\n\r\n") && (read = in.read()) != -1; ) {
        head.append((char) read);
      }
      // Only the word CONNECT is checked, and the host and port named after it are ignored, so
      // every tunnel ends at the local HTTPS server, where a real proxy would connect to the host
      // the request names.
      if (!head.toString().startsWith("CONNECT ")) {
        return;
      }
      client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      daemon(() -> pipe(secure, client));
      pipe(client, secure);
    } catch (IOException e) {
      // The client or the server went away.
    }
  }

  private static void pipe(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // One side closed.
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    synchronized (this) {
      requests.add((exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + path);
    }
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
