/*
 * Compiles OpenGL ES 2.0 vertex and fragment shaders, links them into a program and drains the GL
 * error queue, logging failures to the ORBX tag.
 */
package com.soltato.common;

import android.opengl.GLES20;
import android.util.Log;

public class OpenGlHelper {

  private static final String LOGTAG = "ORBX";

  /**
   * Returns the shader handle, or 0 if creation or compilation failed; a failed shader is deleted
   * after its log is printed, so callers never own it.
   */
  private static int loadShader(int shaderType, String source) {
    int shader = GLES20.glCreateShader(shaderType);
    if (shader != 0) {
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] compiled = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
      if (compiled[0] == 0) {
        Log.e(LOGTAG, "Could not compile shader " + shaderType + " : " + GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
      }
    }
    return shader;
  }

  /**
   * Must run on a thread with a current GL context. Returns a linked program or 0, and every
   * failure path deletes the program it created.
   */
  public static int createProgram(String vertexSource, String fragmentSource) {
    int program = GLES20.glCreateProgram();
    if (program != 0) {
      int vert = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
      int frag = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

      if (vert != 0 && frag != 0) {
        GLES20.glAttachShader(program, vert);
        OpenGlHelper.checkGLError("glAttchShader(vert)");
        GLES20.glAttachShader(program, frag);
        OpenGlHelper.checkGLError("glAttchShader(frag)");

        // shader objects are compiled, yay
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] == 0) {
          Log.e(LOGTAG, "Could not link program:" + GLES20.glGetProgramInfoLog(program));
          GLES20.glDeleteProgram(program);
          program = 0;
        }
      } else {
        // glDeleteShader ignores 0, the shader that failed and was already deleted
        GLES20.glDeleteShader(vert);
        GLES20.glDeleteShader(frag);
        GLES20.glDeleteProgram(program);
        program = 0;  // fail if we failed to compile either the vert or frag shader
      }
    }
    return program;
  }

  /**
   * glGetError reports one flag per call, so the loop reads until GL_NO_ERROR to clear all pending
   * errors; returns false if any were found.
   */
  public static boolean checkGLError(String op) {
    int error;
    boolean result = true;
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      Log.e(LOGTAG, "After operation " + op + " got glError 0x" + Integer.toHexString(error));
      result = false;
    }
    return result;
  }

}
