/*
 * Decodes an H.264 stream with MediaCodec in asynchronous mode and renders frames onto a Surface
 * built over a SurfaceTexture for GL texture texid. The codec's callback thread puts free
 * input-buffer indices on a synchronized queue; OnVideoReady takes one, waiting if needed, and
 * fills it with bytes from native getVideoBuffer. Decoded output is released straight to the
 * surface, and Update latches the newest frame into the texture. Calls run in this order: the
 * constructor, startStreamingH264, OnVideoReady once per frame with Update to draw, then Stop.
 */
package com.soltato.orbx;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class StreamingCodec
{
    private static final String TAG = "Streaming";

    /**
     * Default decoder size for startStreamingH264; OnVideoReady replaces it with a positive host
     * size.
     */
    protected int mWidth  = 1280;
    protected int mHeight = 720;
    public int texid = 0;
    protected long nativePtr = 0;
    /**
     * OnVideoReady keeps waiting for an input buffer only while this is true.
     */
    protected boolean go = true;
    protected Surface mSurface = null;
    protected SurfaceTexture mSurfaceTexture = null;

    /**
     * Written on the codec's callback thread and read by Ready on the caller's thread, so it is
     * volatile.
     */
    private volatile boolean isFirstFrameDecoded = false;

    volatile boolean isStreaming = false;
    /**
     * Free input-buffer indices in the order the codec offered them. The callback thread adds and
     * the caller removes, so every access goes through the synchronized methods below.
     */
    private ArrayList<Integer> availableInputBuffers = new ArrayList<>();

    public StreamingCodec(int texid, long nativePtr)
    {
        Log.d(TAG, "StreamingCodec.java constructor");
        this.texid = texid;
        this.nativePtr = nativePtr;
        InitSurface();
    }

    /**
     * Update calls updateTexImage, which must run on the thread whose GL context owns texid.
     */
    protected void InitSurface()
    {
        mSurfaceTexture = new SurfaceTexture(texid);
        mSurface = new Surface(mSurfaceTexture);
    }

    private native int getVideoBuffer(long appptr, ByteBuffer byteBuffer);
    private native int getHostWidth(long appptr);
    private native int getHostHeight(long appptr);

    private void decodeNextFrame(MediaCodec codec, int index) {
        try {
            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            // Native code writes one frame's bytes into the codec buffer and returns the count,
            // which becomes the queued size.
            int dataLength = getVideoBuffer(nativePtr, inputBuffer);

            // Queue it up
            codec.queueInputBuffer(index, 0, dataLength, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error decoding frame: " + e.toString());
        }
    }

    private synchronized void enqueueInputBuffer(int index)
    {
        availableInputBuffers.add(index);
    }

    /**
     * FIFO: returns the oldest index, or -1 when none is free, since codec indices are never
     * negative. remove(0) with an int argument removes by position, not by value.
     */
    private synchronized int nextInputBufferIndex()
    {
        if (availableInputBuffers.isEmpty()) {
            return -1;
        } else {
            return availableInputBuffers.remove(0);
        }
    }

    private synchronized void clearAvailableBuffers()
    {
        availableInputBuffers.clear();
    }

    public boolean startStreamingH264()
    {
        try
        {
            mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not create decoder: " + e.toString());
            return false;
        }

        // The callback must be set before configure so that the codec runs in asynchronous mode.
        mCodec.setCallback(new MediaCodec.Callback()
        {
            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e)
            {
                Log.e(TAG, "onError: " + e.getDiagnosticInfo());
                Log.e(TAG, "onError isRecoverable: " + e.isRecoverable());
            }

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index)
            {
                enqueueInputBuffer(index);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
            {
                try
                {
                    isFirstFrameDecoded = true;
                    // true renders the buffer to mSurface; the frame reaches texid at the next
                    // Update.
                    codec.releaseOutputBuffer(index, true);
                } catch (Exception ev)
                {
                    Log.e(TAG, "Could not render decoded frame: " + ev.toString());
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
            {
                Log.d("codecCallback", "onOutputFormatChanged: " + format.getString(MediaFormat.KEY_MIME));
            }
        });

        // App specific formatting
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        // On stop the decoder pushes blank frames to the surface, so the texture shows black
        // instead of the last frame.
        format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);

        try
        {
            // mSurface is the output target; a null crypto object and flags 0 configure a plain
            // decoder.
            mCodec.configure(format, mSurface, null, 0);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error configuring codec: " + e.toString());
            return false;
        }

        try {
            mCodec.start();
        } catch (Exception e)
        {
            Log.e(TAG, "Error starting codec: " + e.toString());
            return false;
        }

        return true;
    }

    private void stopStreamingH264()
    {
        try
        {
            mCodec.stop();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error stopping code: " + e.toString());
        }
        // Cleared once the codec has stopped handing out indices, so no stale index is used later.
        clearAvailableBuffers();
    }

    /**
     * Feeds one frame per call. The first call after construction or Stop marks streaming active
     * and reads the host size; a zero or negative width or height keeps the previous values.
     */
    public void OnVideoReady()
    {
        if (!isStreaming)
        {

            isStreaming = true;
            int new_width = getHostWidth(nativePtr);
            int new_height = getHostHeight(nativePtr);

            if (new_width > 0 && new_height > 0)
            {
                Log.d(TAG, "OnVideoReady " + mWidth + " " + mHeight);
                mWidth = new_width;
                mHeight = new_height;
            }
        }

        // wait for the codec to hand out an input buffer
        int index = nextInputBufferIndex();
        // Polls every millisecond, so the call blocks until the callback thread offers a buffer.
        while (index == -1 && go) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            index = nextInputBufferIndex();
        }

        if (index != -1) {
            decodeNextFrame(mCodec, index);
        }
    }

    /**
     * True only after the codec has produced output since streaming began; Stop clears both flags.
     */
    public boolean Ready() { return isStreaming && isFirstFrameDecoded; }

    protected void Stop()
    {
        // Flags are cleared before teardown, so Ready reports false while the codec is being
        // stopped.
        isStreaming = false;
        isFirstFrameDecoded = false;

        if (mCodec != null)
        {
            stopStreamingH264();
            try
            {
                mCodec.release();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error releasing codec: " + e.toString());
            }
        }
    }

    MediaCodec mCodec;

    public void Update()
    {
        // Latches the newest frame rendered to mSurface into texid; call it on the GL thread.
        mSurfaceTexture.updateTexImage();

    }
}
