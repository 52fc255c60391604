/*
 * Plays a video or audio file through Android's MediaPlayer and, when given a GL texture id,
 * routes decoded frames into that texture for a caller that polls once per render frame. The
 * MediaPlayer callbacks only set volatile flags under the object lock. getFrame reads those flags,
 * carries out play requests that had to wait for preparation or a seek, and latches new frames
 * into the texture. Calls must run in order: construct, then load or loadfd, then play, pause,
 * seek or stop, with getFrame called repeatedly from the GL thread.
 */
package com.soltato.plugins.movieplayer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES30;
import android.opengl.GLU;
import android.util.Log;
import android.view.Surface;

import com.soltato.plugins.common.OMPPluginBase;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

public class MoviePlayer extends OMPPluginBase
        implements SurfaceTexture.OnFrameAvailableListener
        , MediaPlayer.OnPreparedListener
        , MediaPlayer.OnVideoSizeChangedListener
        , MediaPlayer.OnCompletionListener
        , MediaPlayer.OnSeekCompleteListener
        , MediaPlayer.OnErrorListener
{
    private static final boolean DO_PREPARE_ASYNC = true;
    private static final String TAG = "MoviePlayer";
    /**
     * Set by MediaPlayer callbacks and read by getFrame and the control methods. These flags hold
     * what the player reports.
     */
    private volatile boolean mIsPrepared = false;
    private volatile boolean mHasNewFrame = false;
    private volatile boolean mIsCompleted = false;
    private volatile boolean mIsSeekDone = true;

    private MediaPlayer mMediaPlayer = null;
    private Surface mOutputSurface = null;

    private String mName;
    private boolean mLoop = false;

    private boolean mLoaded = false;
    private FileDescriptor mFD = null;

    /**
     * These getFrame-side copies let each prepare or seek-complete event be acted on exactly once.
     */
    private boolean mWasSeekDone = true;
    private boolean mWasPrepared = false;
    private boolean mPlayRequested = false;

    /**
     * A value of -1 means play from the current position without seeking first.
     */
    private int mStartMs = -1;
    /**
     * A value of 0 or less means there is no stop point, so getFrame never checks the position.
     */
    private int mStopMs = 0;
    private boolean mIsFrames = false;

    /**
     * Kept so the volume set through setVolume is applied again each time play_internal starts the
     * player.
     */
    private float mVolumeLeft = 1.0f;
    private float mVolumeRight = 1.0f;


    public MoviePlayer(Activity activity, int texid) {
        super();

        this.texid = texid;

        this.success = true;
        // A texid of 0 or below leaves the player without an output surface, so it decodes with no
        // video target and getFrame has no frame to latch.
        if (this.texid <= 0) {
            Log.v(TAG, String.format("MoviePlayer no texid %d", this.texid));
        } else {
            Log.v(TAG, String.format("MoviePlayer passed in texid %d", this.texid));
            this.InitSurface();
            mOutputSurface = this.mSurface;
            // Frame arrivals only raise mHasNewFrame; the texture is updated later in getFrame.
            mSurfaceTexture.setOnFrameAvailableListener(this);
            GL_CHECK_ERROR();
        }

        if (mMediaPlayer != null)
            mMediaPlayer.release();
        
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        if (mOutputSurface != null)
            mMediaPlayer.setSurface(mOutputSurface);

        Log.v(TAG, "MediaPlayer.create done");
    }


    /**
     * The video size is stored into the base-class width and height for the caller to read.
     */
    public void onVideoSizeChanged(MediaPlayer mp,
                                   int width, int height) {
        Log.v(TAG, String.format("onVideoSizeChanged: %dx%d", width, height));
        this.mWidth = width;
        this.mHeight = height;
    }

    public synchronized void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        int duration = mp.getDuration();
        Log.v(TAG, String.format("onPrepared : %d", duration));
    }

    /**
     * The player is released here, so completion ends this object's playback; play, pause and seek
     * then return early.
     */
    public synchronized void onCompletion(MediaPlayer mp) {
        mIsCompleted = true;
        Log.v(TAG, String.format("onCompletion %s", mName));
        mp.release();
        mMediaPlayer = null;
    }

    public synchronized void onSeekComplete(MediaPlayer mp) {
        Log.v(TAG, String.format("onSeekComplete %s", mName));
        mIsSeekDone = true;
    }

    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mHasNewFrame = true;
    }

    /**
     * Returning false makes MediaPlayer call onCompletion next. An error before preparation
     * therefore leaves mIsCompleted set while mIsPrepared stays false, and getFrame reports that
     * as -2.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, String.format("onError %d %d", what, extra));
        return false;
    }

    /**
     * GL can hold several error flags at once, so glGetError is called until it returns
     * GL_NO_ERROR. The method returns true if any flag was found.
     */
    public boolean GL_CHECK_ERROR() {
        boolean ret = false;
        for (; ; ) {
            int err = GLES30.glGetError();
            if (err == GLES30.GL_NO_ERROR)
                break;
            if (!ret)
                Log.e(TAG, " ");
            Log.e(TAG, String.format("%s", GLU.gluErrorString(err)));
            ret = true;
        }
        if (ret) {
            Log.e(TAG, "GL_ERROR");
        }
        return ret;
    }


    @Override
    public boolean load(String name) {
        mName = name;
        Log.v(TAG, String.format("load %s", mName));

        try {
            mMediaPlayer.setDataSource(mName);
        } catch (IOException e) {
            Log.e(TAG, "mMediaPlayer.setDataSource failed");
            return false;
        }

        try {
            // A true result means only that preparation started; onPrepared sets mIsPrepared
            // later. On failure mLoaded stays false, so the other methods do nothing.
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e(TAG, "mMediaPlayer.prepareAsync failed:" + e.getMessage());
            return false;
        }

        mLoaded = true;

        Log.v(TAG, "load success = true");
        return true;
    }

    @Override
    public boolean loadfd(String name, int fd, long offset, long length) {
        Log.v(TAG, "MoviePlayer.loadfd");

        mFD = new FileDescriptor();

        // set the raw descriptor number through reflection
        Class cls = mFD.getClass();
        Field field;
        try {
            field = cls.getDeclaredField("descriptor");
            field.setAccessible(true);
            try {
                field.setInt(mFD, fd);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "loadfd IllegalAccessException" + e.getMessage());
                return false;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "loadfd IllegalArgumentException" + e.getMessage());
                return false;
            }
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "loadfd NoSuchFieldException" + e.getMessage());
            return false;
        }

        Log.v(TAG, "mMediaPlayer.setDataSource");
        try {
            // A length of 0 hands over the whole descriptor. Otherwise only the window is played,
            // for example offset 4096 with length 1000000 plays those bytes.
            if (length == 0) {
                mMediaPlayer.setDataSource(mFD);
            } else {
                mMediaPlayer.setDataSource(mFD, offset, length);
            }
        } catch (IOException e) {
            Log.e(TAG, "loadfd IOException" + e.getMessage());
            return false;
        }

        Log.v(TAG, "mMediaPlayer.prepareAsync");
        try {
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e(TAG, "mMediaPlayer.prepareAsync failed:" + e.getMessage());
            return false;
        }

        mLoaded = true;

        Log.v(TAG, "loadfd success");
        return true;
    }

    @Override
    public int getFrame() {
        if (!mLoaded) {
            return 0;
        }

        synchronized (this) {
            if (!mIsPrepared) {
                if (mIsCompleted) {
                    Log.v(TAG, "completed before prepared : out of memory");
                    return -2;
                } else {
                    return 0;
                }
            }
            if (!mWasPrepared) {
                mWasPrepared = true;
                if (mPlayRequested) {
                    Log.v(TAG, "mPlayRequested");
                    mPlayRequested = false;
                    play(mStartMs, mStopMs, mIsFrames);
                }
                return 2;
            }
        }

        // A seek in flight holds frames back. Once it completes, a play that was waiting on the
        // seek starts here.
        synchronized (this) {
            if (!mIsSeekDone) {
                return 0;
            }

            if (!mWasSeekDone) {
                Log.v(TAG, "mIsSeekDone = true");
                mWasSeekDone = true;

                if (mPlayRequested) {
                    Log.v(TAG, "mPlayRequested");
                    mPlayRequested = false;
                    play_internal();
                }

                return 0;// wait another frame after seek
            }
        }

        synchronized (this) {
            if (mIsCompleted || mMediaPlayer == null) {
                return -1;
            }
        }

        synchronized (this) {
            if (!mHasNewFrame) {
                return 0; // no new frame
            }
            mHasNewFrame = false;
        }

        // This must run on the thread whose GL context owns the texture. It sits outside the lock
        // so that callbacks are not blocked while the frame is copied.
        mSurfaceTexture.updateTexImage();

        // MediaPlayer has no stop point of its own, so the end of the range is checked here
        // against the position on each new frame, under the lock so completion cannot release the
        // player meanwhile.
        synchronized (this) {
            if (mStopMs > 0 && mMediaPlayer != null) {
                int ms = mMediaPlayer.getCurrentPosition();
                if (ms >= mStopMs) {
                    Log.v(TAG, String.format("ms %d >= mStopMs %d, %s", ms, mStopMs, mName));
                    if (mLoop) {
                        // Looping a range pauses and replays from mStartMs (0 when no start was
                        // given), which seeks back and resumes through the path above.
                        pause(true);
                        play(Math.max(mStartMs, 0), mStopMs, mIsFrames);
                    } else {
                        stop();
                        mIsCompleted = true;
                    }
                }
            }
        }

        return 1;
    }

    @Override
    public void setLoop(boolean loop) {
        Log.v(TAG, "setLoop " + (loop ? "true" : "false"));
        mLoop = loop;
    }

    @Override
    public boolean play(int startMs, int stopMs, boolean isFrames) {
        if (!mLoaded || mMediaPlayer == null) {
            return false;
        }

        this.mStartMs = startMs;
        this.mStopMs = stopMs;
        this.mIsFrames = isFrames;

        synchronized (this) {
            if (!mIsPrepared) {
                mPlayRequested = true;
                return true;
            }
        }

        Log.v(TAG, "play");

        // Playback is not started here. mPlayRequested makes getFrame call play_internal after
        // onSeekComplete.
        if (this.mStartMs >= 0) {
            mPlayRequested = true;
            seek(this.mStartMs);
            return true;
        }

        return play_internal();
    }

    private boolean play_internal() {
        try {
            Log.v(TAG, "mMediaPlayer.start()");
            // MediaPlayer looping covers the whole file. A range with mStopMs is looped by
            // getFrame instead.
            mMediaPlayer.setLooping(mLoop);
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "mMediaPlayer.start(): Caught illegalStateException: " + e.toString());
            return false;
        }
        mMediaPlayer.setVolume(mVolumeLeft, mVolumeRight);
        return true;
    }

    @Override
    public void pause(boolean pause) {
        if (!mLoaded || mMediaPlayer == null) {
            return;
        }

        synchronized (this) {
            if (!mIsPrepared) {
                Log.v(TAG, "MoviePlayer:pause !mIsPrepared = " + (pause ? "true" : "false"));
                // Before prepare, pausing clears the play request and unpausing records one, which
                // getFrame then acts on.
                mPlayRequested = !pause;
                return;
            }
        }
        try {
            if (pause) {
                Log.v(TAG, "MoviePlayer:pause = true");
                mMediaPlayer.pause();
            } else {
                Log.v(TAG, "MoviePlayer:pause = false");
                mMediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "mMediaPlayer.pause(): Caught illegalStateException: " + e.toString());
        }
    }

    @Override
    public void seek(int pos_ms) {
        if (!mLoaded || mMediaPlayer == null) {
            return;
        }

        Log.v(TAG, String.format("mMediaPlayer.seek = %d", pos_ms));

        synchronized (this) {
            // A seek before preparation is dropped and not recorded, unlike play.
            if (!mIsPrepared) {
                Log.e(TAG, "mMediaPlayer.seek not prepared");
                return;
            }
        }

        synchronized (this) {
            // Cleared after the prepared check, so a dropped seek leaves getFrame nothing to wait for.
            mWasSeekDone = false;
            mIsSeekDone = false;
        }

        try {
            mMediaPlayer.seekTo(pos_ms);
        } catch (IllegalStateException e) {
            Log.e(TAG, "mMediaPlayer.stop(): Caught illegalStateException: " + e.toString());
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!mLoaded || mMediaPlayer == null) {
                return;
            }

            Log.v(TAG, "mMediaPlayer.stop");

            if (!mIsPrepared) {
                mPlayRequested = false;
            }
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "mMediaPlayer.stop(): Caught illegalStateException: " + e.toString());
            }
            // Released immediately, also when stop failed; this object cannot be restarted after stop.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mFD = null;
        }
    }

    @Override
    public void setVolume(float volumeLeft, float volumeRight) {
        if (!mLoaded || mMediaPlayer == null) {
            Log.v(TAG, "mMediaPlayer.setVolume not ready");
            return;
        }

        mVolumeLeft = volumeLeft;
        mVolumeRight = volumeRight;
        Log.v(TAG, String.format("mMediaPlayer.setVolume %f, %f", mVolumeLeft, mVolumeRight));

        mMediaPlayer.setVolume(mVolumeLeft, mVolumeRight);
    }
}
