/*
 * Finds crash dump files ending in .dmp in a crash_dumps folder on external storage and uploads
 * each one from its own background thread as a multipart form POST. handleDumpFiles sets the
 * folder path that searchForDumpFiles and the upload threads read, so it must run before either.
 * Each dump is deleted after its attempt, whether the upload succeeded or threw.
 */
package com.soltato.common;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NativeClassmanager {
  private final String twoHyphens = "--";
  private final String crlf = "\r\n";
  private final String TAG = "NativeClassmanager";
  private String filesDir;

  public NativeClassmanager() {
  }

  public static native void setupBreakpad(String crashDumpPath);

  public void handleDumpFiles(final Activity activity) {
    // Set before the search because searchForDumpFiles returns nothing while this is null.
    filesDir = Environment.getExternalStorageDirectory().getPath() + "/crash_dumps";
    String[] files = searchForDumpFiles();
    for (String dumpFile : files) {

      uploadDumpAndLog(activity, dumpFile);
    }

  }

  private void uploadDumpAndLog(final Activity activity, final String
       dumpFilename) {
    // One thread per file, so several uploads may run at once; failures are only printed.
    Thread dumpUploadThread = new Thread() {
      @Override
      public void run() {
        try {
          final File fileNameToSend = new File(filesDir, dumpFilename);
          // The boundary embeds the current time in milliseconds and must match the one written
          // into the body below.
          final String boundary = "===" + System.currentTimeMillis() + "===";
          URL url = new URL("https://crashserver.example:4444/crash_upload");
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setUseCaches(false);
          connection.setReadTimeout(10000);
          connection.setConnectTimeout(15000);
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Connection", "Keep-Alive");
          connection.setRequestProperty("Cache-Control", "no-cache");
          connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

          DataOutputStream request = new DataOutputStream(connection.getOutputStream());
          // Body layout: --boundary, the part header, a blank line, the raw file bytes, then a
          // CRLF and the closing --boundary--.
          request.writeBytes(twoHyphens + boundary + crlf);
          request.writeBytes("Content-Disposition: form-data; name=\"upload_file_minidump\";filename=\"" +
               dumpFilename + "\"" + crlf);

          request.writeBytes(crlf);
          FileInputStream in = new FileInputStream(fileNameToSend);

          int bytesRead;
          byte[] buffer = new byte[4096];
          // read file and write it into form...

          while ((bytesRead = in.read(buffer)) != -1) {
            request.write(buffer, 0, bytesRead);
          }

          request.flush();
          in.close();

          // send multipart form data necesssary after file data...
          request.writeBytes(crlf);
          request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

          // flush output buffer
          request.flush();
          request.close();

          // Reading the response message makes the connection complete the exchange and receive
          // the server's reply.
          Log.d(TAG, "crash server response code:: " + connection.getResponseMessage());
          connection.disconnect();
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          // Runs on success and failure alike, so each dump is tried once and not retried.
          new File(filesDir, dumpFilename).delete();
        }
      }

    };
    dumpUploadThread.start();
  }

  private String[] searchForDumpFiles() {

    if (filesDir != null) {
      File dir = new File(filesDir + "/");
      // mkdir creates the folder when missing; if it was neither created nor already exists, no
      // files are reported.
      if (dir.mkdir() || dir.exists()) {
        FilenameFilter filenameFilter = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.endsWith(".dmp");
          }
        };
        String[] found = dir.list(filenameFilter);
        // list returns null on an I/O error, which becomes an empty array so callers can loop
        // without a check.
        return found != null ? found : new String[0];
      } else {
        return new String[0];
      }
    } else {
      Log.d(TAG, "Can't search for exception as file path is null.");
      return new String[0];
    }
  }
}
