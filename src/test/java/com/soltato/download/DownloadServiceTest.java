package com.soltato.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.soltato.orbx.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private final List<Intent> progress = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = new LocalServer(served.getRoot()).useAsProxy();
        File pack = served.newFolder("pack");
        Files.write(new File(pack, "movie.bin").toPath(), new byte[50000]);
    }

    @After
    public void stopServing() {
        server.close();
    }

    /** Starts the service as another app would and collects progress until it reports 1.0 or -1. */
    private File download(String localPath) throws Exception {
        String cmd = new JSONObject().put("remote_url", "http://media.example/pack/").put("file", "movie.bin")
                .put("local_path", localPath).toString();
        Intent intent = new Intent().putExtra("intent_id", 7).putExtra("intent_cmd", cmd)
                .putExtra("intent_pkg", "com.example.caller").putExtra("progress_refresh_ms", 5);
        AppHost.download(intent, progress::add);
        return new File(Environment.getExternalStorageDirectory(), "ORBX/" + localPath + "movie.bin");
    }

    private Intent last() {
        return progress.get(progress.size() - 1);
    }

    @Test
    public void downloadsTheFileAndReportsProgressToTheCaller() throws Exception {
        File file = download("games/");
        assertArrayEquals(new byte[50000], Files.readAllBytes(file.toPath()));
        for (Intent update : progress) {
            assertEquals("com.example.caller.OrbxProgressService", update.getComponent().getClassName());
            assertEquals(7, update.getIntExtra("intent_id", 0));
        }
        assertEquals(1.0f, last().getFloatExtra("progress", 0), 0f);
        assertEquals("", last().getStringExtra("error_msg"));
    }

    @Test
    public void fileAlreadyThereIsReportedDoneWithoutDownload() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "ORBX/games/movie.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        download("games/");
        assertEquals(1, progress.size());
        assertEquals(1.0f, last().getFloatExtra("progress", 0), 0f);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void destinationOutsideOrbxIsRefused() throws Exception {
        File file = download("../x/");
        assertEquals(-1.0f, last().getFloatExtra("progress", 0), 0f);
        assertEquals("Invalid destination path", last().getStringExtra("error_msg"));
        assertFalse(file.exists());

        progress.clear();
        AppHost.download(new Intent().putExtra("intent_id", 7).putExtra("intent_cmd", "not json")
                .putExtra("intent_pkg", "com.example.caller"), progress::add);
        assertEquals(-1.0f, last().getFloatExtra("progress", 0), 0f);
    }

    @Test
    public void missingRemoteFileOrFailedWriteReportsTheError() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "ORBX/held/movie.bin").mkdirs();
        download("held/");
        assertEquals(-1.0f, last().getFloatExtra("progress", 0), 0f);
        assertTrue(last().getStringExtra("error_msg"), last().getStringExtra("error_msg").startsWith("Download of"));

        new File(served.getRoot(), "pack/movie.bin").delete();
        download("games/");
        assertEquals(-1.0f, last().getFloatExtra("progress", 0), 0f);
        assertTrue(last().getStringExtra("error_msg"), last().getStringExtra("error_msg").startsWith("HTTP 404"));
    }
}
