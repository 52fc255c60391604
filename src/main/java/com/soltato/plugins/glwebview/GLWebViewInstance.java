/*
 * Renders an Android WebView off screen into an OpenGL texture and feeds it input from the host.
 * The constructor builds a SurfaceTexture on texid and a VirtualDisplay that draws into it. load
 * then posts UI-thread work that places the WebView inside a GLViewGroup window on that display
 * and loads the page. onFrameAvailable only raises a flag, and the host's getFrame latches the
 * frame into the texture. onEvent turns control codes, keys, touches and d-pad buttons into
 * browser commands and Android input events. Volatile flags carry state between UI-thread
 * runnables and the caller's thread, and stop releases the display and the WebView.
 */
package com.soltato.plugins.glwebview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltato.orbx.GLViewGroup;
import com.soltato.plugins.common.OMPPluginBase;

public class GLWebViewInstance extends OMPPluginBase implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = GLWebViewInstance.class.getSimpleName();
    /**
     * Written on the UI thread with WebView.getProgress, a 0 to 100 value, each time getFrame
     * latches a frame.
     */
    private volatile int mCurrentPageProgress = 0;
    private static final int DEFAULT_TEXTURE_WIDTH = 1280;
    private static final int DEFAULT_TEXTURE_HEIGHT = 720;
    /**
     * The page loaded when a glweb: content id has no url= parameter.
     */
    private static final String DEFAULT_REQUEST_URL = "https://home.example/";

    private static final int EVENT_TYPE_AUDIO_TOGGLE = 0;
    private static final int EVENT_TYPE_OSK_TOGGLE = 1;
    private static final int EVENT_TYPE_GAMEMODE_TOGGLE = 2;
    private static final int EVENT_TYPE_GAZEMOUSE_TOGGLE = 3;
    private static final int EVENT_TYPE_JSON = 100;
    /**
     * Control events arrive as an x of -10000 or below; for example x = -10011 gives abs 10011 +
     * (-10000) = 11, which is EVENT_TYPE_BROWSER_COMMAND.
     */
    private static final int EVENT_TYPE_OFFSET = -10000;

    private Activity mActivity;
    private GLViewGroup mViewRoot;
    private WebView mWebView;
    private VirtualDisplay mVirtualDisplay;

    /**
     * mInitialized flips on the first latched frame so getFrame reports 2 just once; mReady is set
     * on the UI thread after loadUrl has been called.
     */
    private volatile boolean mInitialized = false;
    private volatile boolean mReady = false;

    public GLWebViewInstance(Activity activity, int texid) {
        mActivity = activity;
        this.texid = texid;
        mWidth = DEFAULT_TEXTURE_WIDTH;
        mHeight = DEFAULT_TEXTURE_HEIGHT;
        Log.i(TAG, "GLWebViewInstance()");
        // Must run on the thread whose GL context owns texid, because getFrame later calls
        // updateTexImage against this texture.
        mSurfaceTexture = new SurfaceTexture(this.texid);
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mSurface = new Surface(mSurfaceTexture);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        DisplayManager displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        // The density comes from the default display so pages lay out as on the real screen;
        // OWN_CONTENT_ONLY keeps the display from mirroring other screens, so it shows only the
        // window load adds to it.
        mVirtualDisplay = displayManager.createVirtualDisplay("GLWebView", mWidth, mHeight, displayMetrics.densityDpi, mSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);

        // The listener is attached only after the display is created; each callback just flags a
        // frame for getFrame.
        mSurfaceTexture.setOnFrameAvailableListener(this);
        success = true;
    }

    private void submitKeyboardEvent(int key, long elapsedMs, boolean shift) {
        if (mWebView != null) {
            final int keyCode = convertToKeyCode(key);
            if (keyCode != -1) {
                // Shift is the only source of letter case, since convertToKeyCode maps 'a' and 'A'
                // to the same code.
                int modifiers = shift ? (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON) : 0;
                // timing
                long keyTime = SystemClock.uptimeMillis();
                // The down event is backdated by elapsedMs so the key appears held for that long.
                long eventTime = keyTime - elapsedMs;
                KeyEvent keyDown = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, modifiers);
                mWebView.dispatchKeyEvent(keyDown);

                KeyEvent keyUp = new KeyEvent(eventTime, keyTime, KeyEvent.ACTION_UP, keyCode, 0, modifiers);
                mWebView.dispatchKeyEvent(keyUp);
            } else {
                // The key is reduced modulo 255 so that %c gets a printable argument even for
                // large codes.
                Log.d(TAG, String.format("GL WebView submitKeyboardEvent: unknown key '%c' (%d)", key % 255, key));
            }
        }
    }

    private void submitMotionEvent(int action, float x, float y, long elapsedMs) {
        if (mWebView != null) {
            long eventTime = SystemClock.uptimeMillis();
            long downTime = eventTime - elapsedMs;
            // Takes x and y as 0 to 1 fractions of the page and scales them to pixels; for example
            // x = 0.5 at width 1280 gives 640.
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    action,
                    x * mWidth,
                    y * mHeight,
                    0
            );
            mWebView.dispatchTouchEvent(motionEvent);

        }
    }

    /**
     * In a touch_mv event, a dx or dy beyond 30 turns the gesture into a relative drag.
     */
    private static final float MINIMUM_DRAG_DISTANCE = 30.f;
    /**
     * Bits tested in button_mask for d-pad up and down, which become vertical wheel steps of 22.
     */
    private static final int BUTTON_DPAD_UP = 1 << 12;
    private static final int BUTTON_DPAD_DOWN = 1 << 13;
    private static final int WHEEL_MOVE_UNIT = 22;
    private float wheelV = 0.f;
    /**
     * wheelH is never assigned after this line, so horizontal scroll values start at 0.
     */
    private float wheelH = 0.f;

    private void submitScrollEvent(float x, float y, long elapsedMs) {
        if (mWebView != null) {
            // timing
            long eventTime = SystemClock.uptimeMillis();
            long downTime = eventTime - elapsedMs;

            // sanitation
            if (x < -1.f || x > 1.f) {
                // A value outside -1 to 1 is taken as pixels, scaled by the texture size and
                // clamped; for example y = 22 with height 720 gives about 0.031, and -2000 with
                // width 1280 gives -1.5, clamped to -1.
                x /= mWidth;
                if (x < -1.f) {
                    x = -1.f;
                } else if (x > 1.f) {
                    x = 1.f;
                }
            }
            if (y < -1.f || y > 1.f) {
                y /= mHeight;
                if (y < -1.f) {
                    y = -1.f;
                } else if (y > 1.f) {
                    y = 1.f;
                }
            }

            // properties
            MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[1];
            pointerProperties[0] = new MotionEvent.PointerProperties();
            pointerProperties[0].id = 0;
            // Only one pointer, id 0, is described, to match the pointer count of 1 passed to
            // obtain.
            pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;

            // coordinates
            MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[1];
            pointerCoords[0] = new MotionEvent.PointerCoords();
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, x);
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, y);

            // dispatch!
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_SCROLL,
                    1,
                    pointerProperties,
                    pointerCoords,
                    0,
                    0,
                    0.f,
                    0.f,
                    0,
                    0,
                    InputDevice.SOURCE_CLASS_POINTER,
                    0
            );
            mWebView.dispatchGenericMotionEvent(motionEvent);
        }
    }

    /**
     * Command ids arrive in dx of a browser-command control event.
     */
    private static final int BROWSER_COMMAND_BACK = 0;
    private static final int BROWSER_COMMAND_FORWARD = 1;
    private static final int BROWSER_COMMAND_RELOAD = 2;
    private static final int BROWSER_COMMAND_HOME = 3;

    private static final int EVENT_TYPE_BROWSER_COMMAND = 11;

    private void submitBrowserCommand(int cmdid) {
        if (mWebView != null) {
            // The null check above runs on the caller's thread, so each posted runnable checks
            // mWebView again when it runs on the UI thread.
            switch (cmdid) {
                case BROWSER_COMMAND_BACK:
                    final Runnable doBack = new Runnable() {
                        public void run() {
                            // Runs on the UI thread because WebView must only be touched there;
                            // mWebView is read when the runnable runs, not when it is posted, and
                            // is null there once stop has run.
                            if (mWebView != null && mWebView.canGoBack()) {
                                mWebView.goBack();
                            }
                        }
                    };
                    mActivity.runOnUiThread(doBack);
                    break;

                case BROWSER_COMMAND_FORWARD:
                    final Runnable doForward = new Runnable() {
                        public void run() {
                            if (mWebView != null && mWebView.canGoForward()) {
                                mWebView.goForward();
                            }
                        }
                    };
                    mActivity.runOnUiThread(doForward);
                    break;

                case BROWSER_COMMAND_RELOAD:
                    final Runnable doReload = new Runnable() {
                        public void run() {
                            if (mWebView != null)
                                mWebView.reload();
                        }
                    };
                    mActivity.runOnUiThread(doReload);
                    break;

                case BROWSER_COMMAND_HOME:
                    // Home does nothing until load has been given a non-empty content id, since
                    // mHomeUrl is set only there.
                    if (mHomeUrl != null && !mHomeUrl.isEmpty()) {
                        final Runnable doHome = new Runnable() {
                            public void run() {
                                if (mWebView != null)
                                    mWebView.loadUrl(mHomeUrl);

                            }
                        };
                        mActivity.runOnUiThread(doHome);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Set by load from parseUrl and read later on the UI thread by the load and home runnables.
     */
    private String mHomeUrl;

    private String parseUrl(String input) {
        String retVal = DEFAULT_REQUEST_URL;
        if ( input.startsWith("glweb:") ) {
            String[] params = input.substring(6).split("&");
            for (String param : params) {
                Log.d(TAG, "Parameter " + param);
                if (param.startsWith("width=")) {
                    // A non-numeric value throws NumberFormatException out of load(). The new size
                    // is applied to the SurfaceTexture buffer, the virtual display and the view
                    // layout.
                    mWidth = Integer.parseInt(param.substring(6));
                } else if (param.startsWith("height=")) {
                    mHeight = Integer.parseInt(param.substring(7));
                } else if (param.startsWith("url=")) {
                    retVal = param.substring(4);
                }
            }
            // Posted after load has posted doInit, so the view root already exists when this runs;
            // runOnUiThread keeps that order whether load runs on the UI thread or not.
            final Runnable doBasicSetup = new Runnable() {
                public void run() {
                    mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
                    mVirtualDisplay.resize(mWidth, mHeight, mActivity.getResources().getDisplayMetrics().densityDpi);
                    mViewRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth,mHeight));
                    mViewRoot.requestLayout();
                }
            };
            mActivity.runOnUiThread(doBasicSetup);
        } else {
            retVal = input;
        }
        return retVal;
    }

    /**
     * mIsPaused is written only on the UI thread; mHasNewFrame is set by the frame callback and
     * cleared by getFrame.
     */
    private volatile boolean mIsPaused = false,
            mHasNewFrame = false;

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mHasNewFrame = true;
    }

    @Override
    public boolean load(String content_id) {
        Log.i(TAG, "GLWebViewInstance:load " + content_id);

        // webview
        final Runnable doInit = new Runnable() {
            public void run() {
                mWebView = new WebView(mActivity);
                mWebView.setInitialScale(100);
                // With a WebViewClient set, link clicks navigate inside this WebView instead of
                // being handed to another app.
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.setWebChromeClient(new WebChromeClient());
                mWebView.getSettings().setJavaScriptEnabled(true);

                mViewRoot = new GLViewGroup(mActivity);
                mViewRoot.setLayoutParams(new ViewGroup.LayoutParams(mWidth,mHeight));
                mViewRoot.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // A context for the virtual display makes this WindowManager place the window
                // there, where the private presentation type is allowed.
                Context context = mActivity.createDisplayContext(mVirtualDisplay.getDisplay());
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int type = WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        mWidth,
                        mHeight,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT
                );
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                windowManager.addView(mViewRoot, params);
            }
        };
        mActivity.runOnUiThread(doInit);

        // With a null or empty id, no page is loaded and mReady stays false, so getFrame keeps
        // returning 0.
        if (content_id != null && !content_id.isEmpty()) {
            mHomeUrl = parseUrl(content_id);
            // then properly load
            final Runnable doLoad = new Runnable() {
                public void run() {
                    if (mWebView == null)
                        return;
                    mWebView.loadUrl(mHomeUrl);
                    mReady = true;
                }
            };
            mActivity.runOnUiThread(doLoad);
        }
        return true; // async; handled later
    }

    @Override
    public int getFrame() {
        // Returns 0 while there is no WebView, no loaded page or no waiting frame, 2 for the first
        // latched frame and 1 after that; updateTexImage needs the texture's GL context current on
        // the calling thread.
        if ( mWebView != null && mReady && mHasNewFrame ) {
            int result = 1;
            mHasNewFrame = false;
            mSurfaceTexture.updateTexImage();
            if (!mInitialized) {
                mInitialized = true;
                result = 2;
            }
            final Runnable getProgress = new Runnable() {
                public void run() {
                    if (mWebView != null)
                        mCurrentPageProgress = mWebView.getProgress();
                }
            };
            mActivity.runOnUiThread(getProgress);
            return result;
        }
        return 0;
    }

    @Override
    public boolean play(int start, int end, boolean loop) {
        Log.d(TAG, "GL WebView play");
        // resume
        pause(false);
        // Reads mIsPaused right after posting the resume, so unless the call comes on the UI
        // thread it holds the value from before the resume.
        return !mIsPaused;
    }

    @Override
    public void pause(boolean paused) {
        // Pausing calls onPause and then pauseTimers, and resuming does the reverse; pauseTimers
        // and resumeTimers act on every WebView in the process.
        if ( paused ) {
            Log.d(TAG, "GL WebView pause = true");
            final Runnable doPause = new Runnable() {
                public void run() {
                    if (mWebView == null)
                        return;
                    mWebView.onPause();
                    mWebView.pauseTimers();
                    mIsPaused = true;
                }
            };
            mActivity.runOnUiThread(doPause);
        } else {
            Log.d(TAG, "GL WebView pause = false");
            final Runnable doResume = new Runnable() {
                public void run() {
                    if (mWebView == null)
                        return;
                    mWebView.resumeTimers();
                    mWebView.onResume();
                    mIsPaused = false;
                }
            };
            mActivity.runOnUiThread(doResume);
        }
    }
    @Override
    public void stop() {
        Log.d(TAG, "GL WebView stop");
        // The display is released before the WebView is destroyed; once mWebView is null, getFrame
        // returns 0 and the input methods do nothing.
        final Runnable doStop = new Runnable() {
            public void run() {
                if ( mVirtualDisplay != null ) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
                if ( mWebView != null ) {
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        };
        mActivity.runOnUiThread(doStop);
    }

    /**
     * The pixel distance that spans the whole page during a drag; it grows to an overshooting
     * delta. For example, origin 0.5 with dx 300 gives 0.5 + 300/512, about 1.09, clamped to 1
     * with the scale unchanged, while dx 600 clamps and raises the scale to 600.
     */
    private float mScale_relx = 512.f;
    private float mScale_rely = 512.f;
    private float mDragOriginX = 0;
    private float mDragOriginY = 0;
    private boolean isTouchDrag = false;
    private boolean isGameMode = false;
    /**
     * Set from dy of the toggle control events, where any non-zero dy enables them.
     */
    private boolean isGazeMouse = true;

    @Override
    public void onEvent(String event, float et, float x, float y, float dx, float dy, float dz, float dw, int modifiers, int button_mask, float[] data) {
        if ( (int) x <= EVENT_TYPE_OFFSET) {
            int msg = Math.abs((int) x) + EVENT_TYPE_OFFSET;
            switch ( msg ) {
                case EVENT_TYPE_BROWSER_COMMAND:
                    Log.d(TAG, String.format("GL WebView onEvent: submitBrowserCommand %d", (int)dx));
                    submitBrowserCommand((int) dx);
                    break;
                case EVENT_TYPE_AUDIO_TOGGLE:
                    break;
                case EVENT_TYPE_OSK_TOGGLE:
                    break;
                case EVENT_TYPE_GAMEMODE_TOGGLE:
                    // Logs the value held before this event changes it.
                    Log.d(TAG, "GL WebView onEvent: toggle GAMEMODE " + isGameMode);
                    isGameMode = dy != 0.f;
                    break;
                case EVENT_TYPE_GAZEMOUSE_TOGGLE:
                    Log.d(TAG, "GL WebView onEvent: toggle GAZEMOUSE " + isGazeMouse);
                    isGazeMouse = dy != 0.f;
                    break;
                default:
                    break;
            }
        } else {
            // The elapsed time arrives in seconds; for example 0.25 becomes 250 ms, which sets how
            // far the down time is backdated.
            final long milli_et = (long) (et * 1000);
            if (event.equals("key")) {
                // dx carries the character code and a positive dy means shift.
                submitKeyboardEvent((int) dx, milli_et,  dy > 0.f);

            } else if (event.equals("back")) {
                submitBrowserCommand(BROWSER_COMMAND_BACK);
            } else if (event.equals("button_a")) {
                // A full tap at x, y; it also ends any drag in progress.
                submitMotionEvent(MotionEvent.ACTION_DOWN, x, y, milli_et);
                submitMotionEvent(MotionEvent.ACTION_UP, x, y, milli_et);
                isTouchDrag = false;
            } else if (event.equals("touch_dn")) {
                submitMotionEvent(MotionEvent.ACTION_DOWN, x, y, milli_et);
            } else if (event.equals("touch_up")) {
                submitMotionEvent(MotionEvent.ACTION_UP, x, y, milli_et);
                isTouchDrag = false;
            } else if (event.equals("touch_mv")) {
                // Once a move passes the threshold, the drag stays relative to where it started:
                // later dx and dy are offsets from that origin, divided by the scale and clamped
                // to 0 to 1.
                if (isTouchDrag || Math.abs(dx) > MINIMUM_DRAG_DISTANCE || Math.abs(dy) > MINIMUM_DRAG_DISTANCE) {
                    if (!isTouchDrag) {
                        isTouchDrag = true;
                        mDragOriginX = x;
                        mDragOriginY = y;
                    }
                    float nx = mDragOriginX + (dx / mScale_relx);
                    if (nx > 1.0f) {
                        if (dx > mScale_relx) mScale_relx = dx;
                        nx = 1.f;
                    } else if (nx < 0.f) {
                        float ndx = -dx;
                        if (ndx > mScale_relx) mScale_relx = ndx;
                        nx = 0.f;
                    }
                    float ny = mDragOriginY + (dy / mScale_rely);
                    if (ny > 1.0f) {
                        if (dy > mScale_rely) mScale_rely = dy;
                        ny = 1.f;
                    } else if (ny < 0.f) {
                        float ndy = -dy;
                        if (ndy > mScale_rely) mScale_rely = ndy;
                        ny = 0.f;
                    }

                    submitMotionEvent(MotionEvent.ACTION_MOVE, nx, ny, milli_et);
                } else {
                    // Small moves outside a drag pass the absolute position through.
                    submitMotionEvent(MotionEvent.ACTION_MOVE, x, y, milli_et);
                }
            } else if (event.equals("mouse_pos")) {
                // mouse position events are ignored
            } else {
                // Any other event name is checked only for d-pad bits; with neither bit set,
                // nothing is dispatched.
                boolean dispatch_event = true;

                // Up takes priority over down; each press scrolls one step of 22.
                if ((button_mask & BUTTON_DPAD_UP) > 0) {
                    wheelV = -WHEEL_MOVE_UNIT;
                } else if ((button_mask & BUTTON_DPAD_DOWN) > 0) {
                    wheelV = WHEEL_MOVE_UNIT;
                } else {
                    dispatch_event = false;
                }

                if (dispatch_event) {
                    Log.d(TAG, "dpad wheelV = " + wheelV);
                    submitScrollEvent(wheelH, wheelV, milli_et);
                }
            }
        }
    }
}
