// Stand-in for the Android support library's ActivityCompat (android.support.v4.app), which no
// registry here serves: the framework's own check.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/**
 * Unlike the library, which falls back to reflecting on annotated methods, an observer without a
 * generated adapter throws here.
 */
public class ActivityCompat extends ContextCompat {
  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
