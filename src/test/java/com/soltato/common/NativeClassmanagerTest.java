package com.soltato.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.soltato.orbx.AppHost;
import com.soltato.orbx.OtoyActivity;
import com.soltato.orbx.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NativeClassmanagerTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private OtoyActivity activity;

    @Before
    public void start() throws Exception {
        server = new LocalServer(served.getRoot()).useAsProxy();
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void dumpFilesAreUploadedAndDeleted() throws Exception {
        File dumps = new File(Environment.getExternalStorageDirectory(), "crash_dumps");
        dumps.mkdirs();
        byte[] first = {'M', 'D', 'M', 'P', 0, 1, 2, '\r', '\n', '-', '-'};
        byte[] second = new byte[10000];
        second[9999] = 9;
        Files.write(new File(dumps, "a.dmp").toPath(), first);
        Files.write(new File(dumps, "b.dmp").toPath(), second);
        Files.write(new File(dumps, "notes.txt").toPath(), new byte[] {1});

        new NativeClassmanager().handleDumpFiles(activity);
        Wait.until("both dumps", () -> !new File(dumps, "a.dmp").exists() && !new File(dumps, "b.dmp").exists());

        Map<String, byte[]> received = new TreeMap<>();
        for (LocalServer.Upload upload : server.uploads()) {
            received.put(upload.fileName, upload.bytes);
        }
        assertEquals("[a.dmp, b.dmp]", received.keySet().toString());
        String upload = "https://crashserver.example:4444/crash_upload";
        assertEquals(Arrays.asList(upload, upload), server.requests());
        assertArrayEquals(first, received.get("a.dmp"));
        assertArrayEquals(second, received.get("b.dmp"));
        assertTrue(new File(dumps, "notes.txt").exists());
    }

    @Test
    public void noDumpFolderSendsNothing() throws Exception {
        File dumps = new File(Environment.getExternalStorageDirectory(), "crash_dumps");
        assertFalse(dumps.exists());
        new NativeClassmanager().handleDumpFiles(activity);
        dumps.delete();
        assertTrue(dumps.createNewFile());
        new NativeClassmanager().handleDumpFiles(activity);
        Thread.sleep(200);
        assertTrue(server.uploads().isEmpty());
    }
}
