/*
 * The base class for a media plugin that a host drives through load, play, pause, seek, stop,
 * getFrame and onEvent. Every default here does nothing or reports failure: load, loadfd and play
 * return false, and getFrame returns -1. Subclasses override the calls they support and share the
 * fields for texture id, size, surface, success flag, data string and error message. Subclasses
 * call InitSurface once texid holds a GL texture name, and use convertToKeyCode to turn host key
 * characters into Android key codes.
 */
package com.soltato.plugins.common;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;

public class OMPPluginBase {
	private final static String TAG = OMPPluginBase.class.getSimpleName();
	public int texid;
	protected int mWidth = 0;
	protected int mHeight = 0;
	protected Surface mSurface = null;
	protected SurfaceTexture mSurfaceTexture = null;
	public boolean success = false;
	public String dataString = "";
	public String errorMsg;

	public OMPPluginBase() {
        
	}

	
	/**
	 * Wraps texid in a new SurfaceTexture and Surface, so texid must be assigned before this call;
	 * any surface held before is replaced.
	 */
	protected void InitSurface() {
		mSurfaceTexture = new SurfaceTexture(texid);
		mSurface = new Surface(mSurfaceTexture);
	}
	
	public boolean getSuccess() {
		return success;
	}

	/**
	 * The default -1 marks a plugin that produces no frames; overriding classes return 0 or more.
	 */
	public int getFrame() {
		return -1;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getTexGl() {
		return texid;
	}

	public boolean load(String content_id) {
		return false;
	}

	public boolean loadfd(String fd_str, int fd, long offset, long length) {
		return false;
	}

	public boolean play(int start, int end, boolean loop) {
		return false;
	}

	public void stop() {
	}

	public void pause(boolean paused) {
	}
	public void seek(int time) {
	}
	public void setVolume(float vol1, float vol2) {
	}

	public void setLoop(boolean loop) {
		Log.d(TAG, "OMPPluginBase::setLoop "+loop);

	}
	
	public void onEvent(String event, float et, float x, float y, float dx, float dy, float dz, float dw, int modifiers, int button_mask, float[] data) {
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public String getDataString(int id) {
		return dataString;
	}

	// event keys to Android KeyEvent key code mapping; -1 when there is no mapping
	protected int convertToKeyCode( int key ) {
		// Upper and lower case map to the same code, for example 'C' (67) gives KEYCODE_A + 2 and
		// 'c' gives the same, so case is lost here.
		if ( key >= 'A' && key <= 'Z' ) {
			return KeyEvent.KEYCODE_A + (key - 'A');
		}	
		if ( key >= 'a' && key <= 'z' ) {
			return KeyEvent.KEYCODE_A + (key - 'a');
		}	
		if ( key >= '0' && key <= '9' ) {
			return KeyEvent.KEYCODE_0 + (key - '0');
		}	
		
		// Any character not matched below, including a control code other than tab or backspace,
		// keeps -1.
		int ret = -1;
		switch( key ) {
		case ' ':     ret = KeyEvent.KEYCODE_SPACE; break;
		case '\'':    ret = KeyEvent.KEYCODE_APOSTROPHE; break;
		case ',':     ret = KeyEvent.KEYCODE_COMMA; break;
		case '-':     ret = KeyEvent.KEYCODE_MINUS; break;
		case '.':     ret = KeyEvent.KEYCODE_PERIOD; break;
		case '/':     ret = KeyEvent.KEYCODE_SLASH; break;
		case ';':     ret = KeyEvent.KEYCODE_SEMICOLON; break;
		case '=':     ret = KeyEvent.KEYCODE_EQUALS; break;
		case '[':     ret = KeyEvent.KEYCODE_LEFT_BRACKET; break;
		case '\\':    ret = KeyEvent.KEYCODE_BACKSLASH; break;
		case ']':     ret = KeyEvent.KEYCODE_RIGHT_BRACKET; break;
		case '`':     ret = KeyEvent.KEYCODE_GRAVE; break;
		
		case '\t': ret = KeyEvent.KEYCODE_TAB; break;
		case '\b': ret = KeyEvent.KEYCODE_DEL; break;
		}

		return ret;
	}
}
