// Stand-in for the native engine's download calls (library luajit-oculus) used by DownloadService:
// plain file and HTTP work, done for real. One download runs at a time, as the service asks.
package stubs.download;

import com.soltato.download.DownloadService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(DownloadService.class)
public class ShadowDownloadService extends ShadowService {
  private static volatile long written;
  private static volatile long total;
  private static volatile boolean done;
  private static volatile String error = "";

  @Implementation
  protected static boolean nativeCheckFile(String url, String path, Integer id, String obbPath, String cachePath) {
    File file = new File(path);
    return file.isFile() && file.length() > 0;
  }

  @Implementation
  protected static boolean nativeDownloadFile(String url, String path, Integer id, String obbPath, String cachePath, String[] outError) {
    HttpURLConnection connection;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        outError[0] = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + " for " + url;
        return false;
      }
    } catch (IOException e) {
      outError[0] = "Cannot connect to " + url + ": " + e;
      return false;
    }
    written = 0;
    total = connection.getContentLengthLong();
    done = false;
    error = "";
    File file = new File(path);
    file.getParentFile().mkdirs();
    new Thread(() -> {
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, read);
          written += read;
        }
        done = true;
      } catch (IOException e) {
        error = "Download of " + url + " failed: " + e;
      }
    }, "download " + id).start();
    return true;
  }

  @Implementation
  protected static float nativeGetDownloadProgress(String[] outError) {
    outError[0] = error;
    if (done) {
      return 1.0f;
    }
    return total > 0 ? Math.min((float) written / total, 0.99f) : 0.0f;
  }
}
