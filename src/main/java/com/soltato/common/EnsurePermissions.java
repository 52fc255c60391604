/*
 * Keeps a table of Android runtime permissions, each with a justification and a required flag, and
 * asks the system for those not yet granted. Callers add entries with requestPermission and then
 * call checkPermissions with a callback. The check runs at once if the fragment is attached, else
 * from onAttach. onRequestPermissionsResult records the user's answers. It then runs the callback,
 * asks again, opens the app's system settings page, or finishes the activity when a required
 * permission is still not granted.
 */
package com.soltato.common;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnsurePermissions extends Fragment {

  public static final String TAG = "EnsurePermissions";
  public static final int PERMISSIONS_REQUEST = 0;
  /**
   * Supplied to checkPermissions and run when handling completes without the activity being
   * finished or the settings page being opened.
   */
  private Runnable callback;

  /**
   * Recomputed by both getNeededPermissions and getRequiredNeededPermissions; false whenever some
   * required entry is not yet granted.
   */
  public boolean hasRequiredPermissions = false;

  /**
   * Deferred check built by checkPermissions; onAttach runs it, so a call made before attachment
   * is not lost.
   */
  private Runnable CallAfterAttach;

  /**
   * Keyed by permission name, so requesting one permission twice replaces its entry and resets its
   * checked and granted flags.
   */
  public Map<String, PermissionType> permissionsMap = new HashMap<>();

  public EnsurePermissions() {

  }

  public static EnsurePermissions newInstance() {
    return new EnsurePermissions();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance, with its table and callback, across configuration changes so a later
    // permission result still finds its state.
    setRetainInstance(true);
  }

  // The pending permission check runs once the fragment has a context; a fragment that the
  // system restores is attached before checkPermissions, which then runs the check itself
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (CallAfterAttach != null)
      CallAfterAttach.run();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  public void requestPermission(String permission, String justification, Boolean required) {
    PermissionType permissionType = new PermissionType();
    permissionType.permission = permission;
    permissionType.justification = justification;
    permissionType.required = required;
    permissionsMap.put(permission, permissionType);
    Log.d("ORBX", "EnsurePermissions:requestPermission requesting " + permission);

  }

  /**
   * Asks the system for each entry's grant state and records grants only; this method never clears
   * a granted flag. Returns ungranted entries not returned before, marking them checked so each is
   * asked for at most once. Example: CAMERA required and RECORD_AUDIO optional, both ungranted.
   * The first call returns both and sets hasRequiredPermissions false; a second call returns
   * nothing but still leaves it false.
   */
  public List<String> getNeededPermissions() {
    List<String> neededPermissions = new ArrayList<>();
    boolean current_hasRequiredPermissions = true;

    for (String permission : permissionsMap.keySet()) {
      PermissionType permissionType = permissionsMap.get(permission);

      // check granted permissions
      if (ContextCompat.checkSelfPermission(getActivity(), permission)
           == PackageManager.PERMISSION_GRANTED) {
        Log.d("ORBX", "EnsurePermissions:getNeededPermissions hasGranted " + permission);
        permissionType.hasGranted = true;
      }
      if (!permissionType.hasGranted) {
        if (!permissionType.isChecked) {
          permissionType.isChecked = true;
          neededPermissions.add(permission);
        }
        if (permissionType.required)
          current_hasRequiredPermissions = false;
      }
    }
    hasRequiredPermissions = current_hasRequiredPermissions;
    return neededPermissions;
  }

  /**
   * Uses only the stored flags, without querying the system: any ungranted required entry clears
   * hasRequiredPermissions, and only those not yet checked are returned.
   */
  public List<String> getRequiredNeededPermissions() {
    List<String> neededPermissions = new ArrayList<>();
    boolean current_hasRequiredPermissions = true;

    for (String permission : permissionsMap.keySet()) {
      PermissionType permissionType = permissionsMap.get(permission);

      if (!permissionType.hasGranted) {
        if (permissionType.required) {
          current_hasRequiredPermissions = false;
          if (!permissionType.isChecked) {
            neededPermissions.add(permission);
          }
        }
      }
    }
    hasRequiredPermissions = current_hasRequiredPermissions;
    Log.d("ORBX", "EnsurePermissions:getNeededPermissions " + hasRequiredPermissions);
    return neededPermissions;
  }

  public void checkPermissions(final Context context,Runnable callback) {
    Log.d("ORBX", "EnsurePermissions:checkPermissions");
    this.callback = callback;
    CallAfterAttach = () -> {
      // An empty table needs no request, so the callback runs straight away.
      if (permissionsMap.size() == 0) {
        this.callback.run();
        return;
      }
      List<String> neededPermissions = getNeededPermissions();
      String justification = "";
      // Each justification is prefixed with a comma, so two entries give ", first, second"; the
      // text reaches showRationale, which only logs it.
      for (String neededPermission : neededPermissions) justification += ", " + permissionsMap.get(neededPermission).justification;
      if (!neededPermissions.isEmpty()) {
        Log.d("ORBX", "EnsurePermissions:checkPermissions");
        showRationale(context, neededPermissions.toArray(new String[neededPermissions.size()]), PERMISSIONS_REQUEST, justification);
      }
      else {
        Log.d("ORBX", "EnsurePermissions:checkPermissions DONE");
        this.callback.run();
      }
    };
    // Checking grants needs the activity, so without one the check waits for onAttach.
    if (getActivity() != null)
      CallAfterAttach.run();
  }

  public void showRationale(Context context,String[] permission, int permissionCode, @NonNull String rationaleTopic) {
    showRationale(context, this, permission, permissionCode, rationaleTopic);
  }

  public void showRationale(Context context,String permission, int permissionCode, @NonNull String rationaleTopic, boolean forever) {
    showRationale(context, this, permission, permissionCode, rationaleTopic, forever);
  }

  private void showRationale(Context context,Fragment fragment, String[] permission, int permissionCode, @NonNull String rationaleTopic) {
    showRationale(context, fragment, permission, permissionCode, rationaleTopic, false);
  }

  private void showRationale(Context context,Fragment fragment, String permission, int permissionCode, @NonNull String rationaleTopic, boolean forever) {
    showRationale(context, fragment, new String[]{permission}, permissionCode, rationaleTopic, forever);
  }

  private void showRationale(Context context,Fragment fragment, String[] permissions, int permissionCode, @NonNull String rationaleTopic, boolean forever) {
    showRationale(context, fragment, permissions, permissionCode, rationaleTopic, forever, null);
  }

  /**
   * Every showRationale overload ends here. It logs the topic and requests the permissions
   * directly from the fragment, and the answer arrives in onRequestPermissionsResult under
   * permissionCode.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void showRationale(Context context,final Fragment fragment, final String[] permissions, final int permissionCode, @NonNull String rationaleTopic, boolean forever, DialogInterface.OnClickListener alternateOK) {
    Log.d("ORBX", "EnsurePermissions:showRationale " + rationaleTopic);
    Log.d("ORBX", "EnsurePermissions:showRationale fragment.requestPermissions");
    fragment.requestPermissions(permissions, permissionCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Other request codes are left to the superclass call at the end.
    if (requestCode == PERMISSIONS_REQUEST) {
      for (int i = 0; i < permissions.length; i++) {
        // Empty names are skipped; each other answer overwrites the entry's granted flag, so a
        // denial clears an earlier grant.
        if (!permissions[i].isEmpty()) {
          String permission = permissions[i];
          permissionsMap.get(permission).hasGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
      }
      // Entries asked for just now are already marked checked, so this returns only entries added
      // since the request was made.
      List<String> neededPermissions = getNeededPermissions();
      if (!neededPermissions.isEmpty()) {
        List<String> toGrant = new ArrayList<>();
        String justification = "";
        for (String neededPermission : neededPermissions) {
          // Only permissions the system would still explain are asked for again; for the rest no
          // prompt is possible, which leads to the settings page below.
          if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
               neededPermission)) {
            toGrant.add(neededPermission);
            if (!justification.equals("")) {
              justification += ", " + neededPermission;
            }
            else {
              justification = "You need to grant access to " + neededPermission;
            }
          }
        }
        if (!toGrant.isEmpty()) {
          showRationale(getContext(), toGrant.toArray(new String[toGrant.size()]), PERMISSIONS_REQUEST, justification);
        }
        else {
          // Required entries that were never asked for send the user, with a short toast, to this
          // app's settings screen to grant them by hand.
          List<String> stillNeeded = getRequiredNeededPermissions();
          if (!stillNeeded.isEmpty()) {
            justification = justification + "  manually from app setting";
            Toast.makeText(getContext(), justification, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package",
                 getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, PERMISSIONS_REQUEST);
          }
          else {
            Log.d("ORBX", "OtoyActivity:onRequestPermissionsResult " + hasRequiredPermissions);
            callback.run();
          }
        }
      }
      else if (hasRequiredPermissions) {
        Log.d("ORBX", "OtoyActivity:onRequestPermissionsResult calling FinishSetup");
        callback.run();
      }
      else {
        Log.d("ORBX", "OtoyActivity:onRequestPermissionsResult hasRequiredPermissions = false");
        getActivity().finish();
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Per-permission state; isChecked records that a request was already made, so
   * getNeededPermissions does not return the entry again.
   */
  private class PermissionType {

    public String permission;
    String justification;
    Boolean isChecked = false;
    Boolean hasGranted = false;
    public Boolean required = false;
  }
}
