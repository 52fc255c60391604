// Stand-in for the library unitylib that UnityViewer loads: it downloads the Unity runtime package
// and unpacks it, done for real (the package is taken to be a zip).
package stubs.unity;

import com.soltato.plugins.unity.UnityViewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(UnityViewer.class)
public class ShadowUnityViewer {
  @Implementation
  protected boolean DownloadFile(String urlStr, String filename) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      try (InputStream in = connection.getInputStream()) {
        Files.copy(in, new File(filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Implementation
  protected void UnpackOrbx(String filename, String outPath) {
    File out = new File(outPath);
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(filename).toPath()))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        File target = new File(out, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          target.getParentFile().mkdirs();
          Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException e) {
      // A package that cannot be read leaves the folder as it was, as a failed unpack would.
    }
  }
}
