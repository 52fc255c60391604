/*
 * Runs StreamingCodec end to end under Robolectric. A device decoder records every access unit it
 * receives and writes it back as output, and ShadowStreamingCodec supplies a 640x360 stream of
 * three units. A worker thread calls OnVideoReady once per unit while the main thread keeps idling
 * the main looper. The wait ends when the worker has returned and every unit is decoded. The test
 * then checks the size, the decode order and readiness, stops the codec, and restarts it to show
 * that readiness stays cleared until a new frame arrives.
 */
package com.soltato.orbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.streaming.ShadowStreamingCodec;

@RunWith(RobolectricTestRunner.class)
public class StreamingCodecTest {
    @Test
    public void accessUnitsFromTheHostAreDecodedIntoTheTexture() throws Exception {
        List<String> decoded = new ArrayList<>();
        // The device's decoder: it takes each access unit and renders one frame for it.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(Arrays.toString(unit));
            out.put(unit);
        }));
        List<byte[]> units = Arrays.asList(new byte[] {0, 0, 0, 1, 0x67}, new byte[] {0, 0, 0, 1, 0x68}, new byte[] {0, 0, 0, 1, 0x65, 9});
        ShadowStreamingCodec.stream(640, 360, units);

        StreamingCodec codec = new StreamingCodec(3, 42);
        assertTrue(codec.startStreamingH264());
        assertFalse(codec.Ready());
        // OnVideoReady runs on its own thread, so this thread is free to idle the main looper in
        // the wait below while units are handed over.
        Thread streaming = new Thread(() -> {
            for (int i = 0; i < units.size(); i++) {
                codec.OnVideoReady();
            }
        });
        streaming.start();
        Wait.until("the stream", () -> {
            // Idling inside the poll lets main-looper callbacks run between checks. Both
            // conditions must hold: the worker has returned, and the decoder has seen all three
            // units.
            ShadowLooper.idleMainLooper();
            return !streaming.isAlive() && decoded.size() == units.size();
        });
        // A last idle runs anything posted to the main looper after the wait's final check, before
        // size and readiness are read.
        ShadowLooper.idleMainLooper();

        assertEquals(640, codec.mWidth);
        assertEquals(360, codec.mHeight);
        // Arrays.toString prints bytes in decimal, so 0x67, 0x68 and 0x65 appear as 103, 104 and
        // 101. The list also shows that units are decoded in the order they were streamed.
        assertEquals(Arrays.asList("[0, 0, 0, 1, 103]", "[0, 0, 0, 1, 104]", "[0, 0, 0, 1, 101, 9]"), decoded);
        assertTrue(codec.Ready());
        codec.Update();
        codec.Stop();
        assertFalse(codec.Ready());

        // Restarted, it is not ready until a new frame is decoded.
        assertTrue(codec.startStreamingH264());
        Thread restarted = new Thread(codec::OnVideoReady);
        restarted.start();
        Wait.until("the restart", () -> codec.isStreaming);
        assertFalse(codec.Ready());
        // The restarted OnVideoReady call is still running. Clearing go is what the test relies on
        // to let it return, so the join below does not hang.
        codec.go = false;
        restarted.join();
    }
}
