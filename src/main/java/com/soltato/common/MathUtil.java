/*
 * Builds 4x4 identity and projection matrices as flat 16-float arrays and logs matrices to the
 * ORBX tag, one row of four values per line.
 */
package com.soltato.common;

import android.util.Log;

public class MathUtil {

  private static final String LOGTAG = "ORBX";

  public static float[] identity() {
    float res[] = new float[16];

    // Only the diagonal is 1, so the result is the same whether the array is read by rows or by
    // columns.
    res[0 * 4 + 0] = 1.0f; res[1 * 4 + 0] = 0.0f; res[2 * 4 + 0] = 0.0f; res[3 * 4 + 0] = 0.0f;
    res[0 * 4 + 1] = 0.0f; res[1 * 4 + 1] = 1.0f; res[2 * 4 + 1] = 0.0f; res[3 * 4 + 1] = 0.0f;
    res[0 * 4 + 2] = 0.0f; res[1 * 4 + 2] = 0.0f; res[2 * 4 + 2] = 1.0f; res[3 * 4 + 2] = 0.0f;
    res[0 * 4 + 3] = 0.0f; res[1 * 4 + 3] = 0.0f; res[2 * 4 + 3] = 0.0f; res[3 * 4 + 3] = 1.0f;

    return res;
  }

  /**
   * Right-handed perspective matrix laid out row by row, mapping view depth -near to 0 and -far to
   * 1; fovy is in radians because Math.tan takes radians. Example: fovy pi/2 gives a tangent of 1,
   * and aspect 2 then gives dst[0] 0.5 and dst[5] 1. Near 1 and far 101 give dst[10] and dst[11]
   * both -1.01.
   */
  public static float[] makeProjectionRH(float fovy, float aspect, float near, float far) {
    float tan_half_fovy = (float)Math.tan(fovy * 0.5f);
    float[] dst = new float[16];
    dst[0] = 1.0f / (aspect * tan_half_fovy);
    dst[4] = 0.0f;
    dst[8] = 0.0f;
    dst[12] = 0.0f;
    dst[1] = 0.0f;
    dst[5] = 1.0f / tan_half_fovy;
    dst[9] = 0.0f;
    dst[13] = 0.0f;
    dst[2] = 0.0f;
    dst[6] = 0.0f;
    dst[10] = far / (near - far);
    dst[11] = (far * near) / (near - far);
    dst[3] = 0.0f;
    dst[7] = 0.0f;
    dst[14] = -1.0f;
    dst[15] = 0.0f;
    return dst;
  }

  /**
   * Matrix representing a projection for the specified frustum.
   *
   * @param left Left boundary of the frustum
   * @param right Right boundary of the frustum
   * @param bottom Bottom boundary of the frustum
   * @param top Top boundary of the frustum
   * @param near Near plane z distance
   * @param far Far plane z distance
   */
  public static float[] makeProjection(float left, float right, float bottom,
       float top, float near, float far) {
    float width = right - left;
    float height = top - bottom;
    float depth = far - near;
    // Row-by-row frustum matrix mapping depth -near to -1 and -far to 1; for a symmetric frustum
    // (left = -right, bottom = -top) the third-column offsets are 0.
    float[] dst = {
         (2.0f * near) / width, 0, (right + left) / width, 0,
         0, (2.0f * near) / height, (top + bottom) / height, 0,
         0, 0, -(far + near) / depth, - (2.0f * near) * far / depth,
         0, 0, -1, 0
    };

    return dst;
  }


  /**
   * Prints only the first twelve entries, four per line.
   */
  public static void log3x4Matrix(String name, float[] m) {
    Log.i(LOGTAG, String.format("%s 3x4 matrix:", name));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[0], m[1], m[2], m[3]));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[4], m[5], m[6], m[7]));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[8], m[9], m[10], m[11]));
  }

  public static void log4x4Matrix(String name, float[] m) {
    Log.i(LOGTAG, String.format("%s 4x4 matrix:", name));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[0], m[1], m[2], m[3]));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[4], m[5], m[6], m[7]));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[8], m[9], m[10], m[11]));
    Log.i(LOGTAG, String.format("    %f %f %f %f", m[12], m[13], m[14], m[15]));
  }
}
