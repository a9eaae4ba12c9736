/*
 * Decides which runtime permissions to ask for, requests them in one batch and reacts to the
 * answers with toasts, a settings dialog, loading of the ExitPageHelper page and calls to a
 * caller-supplied PermissionCallback. All state is static: checkPermissions sets the app name used
 * in messages and fills pendingPermissions. onRequestPermissionsResult later maps results for
 * request code 0x22 back to that list by position, so it must follow a checkPermissions call in
 * the same process. Results for code 0x21 are instead read through lastRequestType. Below Android
 * M nothing is requested and the exit page is loaded directly.
 */
package galsavio.lotus_3d.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;

import galsavio.lotus_3d.exitpage.ExitPageHelper;

public class PermissionHelper {

    /**
     * Permission Types Available
     */
    public enum PermissionType {
        READ, WRITE, CAMERA, CONTACTS
    }

    /**
     * Default label for messages and the settings dialog title; checkPermissions replaces it with
     * the caller's label.
     */
    private static String appName = "Lotus 3D LiveWallpaper";
    private static String storageMessage = "To Use Your Photos in this App, allow " + appName + " to Access Storage";
    private static String cameraMessage = "To Capture Photos using your device Camera, allow " + appName + " to Capture photos";
    /**
     * Kept in the same order as the permission strings sent in the request, because the result
     * handler looks up entry i for result i.
     */
    private static ArrayList<PermissionType> pendingPermissions;
    private static boolean usesRuntimePermissions;
    /**
     * Selects the messages and callback for request code 0x21: 0 for storing images, 1 for reading
     * them, 2 for the camera.
     */
    private static int lastRequestType;

    /**
     * The static initializers captured the default name, so the messages are rebuilt after appName
     * changes.
     */
    private static void updateMessages() {
        storageMessage = "To Store/Get Photos from your device, allow " + appName + " to Access photos";
        cameraMessage = "To Capture Photos using your device Camera, allow " + appName + " to Capture photos";
    }

    /**
     * Requests the runtime permissions that are still missing
     * and loads the exit page once storage access is granted
     *
     * @param context - context from calling activity
     * @param appLabel - App name used in messages
     */
    public static void checkPermissions(Activity context, String appLabel) {
        appName = appLabel;
        updateMessages();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "first_time" defaults to true and is cleared at the end of this method, so the first run
        // asks for every missing permission. Later runs ask only where the system reports that a
        // rationale should be shown, that is after an earlier denial without "don't ask again".
        boolean isFirstTime = preferences.getBoolean("first_time", true);
        usesRuntimePermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        pendingPermissions = new ArrayList<PermissionType>();
        if (!usesRuntimePermissions) {
            ExitPageHelper.load(context);
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED && (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA))) {
            pendingPermissions.add(PermissionType.CAMERA);
        }
        // Contacts count as missing if either read or write is ungranted, but the rationale check
        // and the request built in requestPermissions use READ_CONTACTS alone.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED)
                && (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS))) {
            pendingPermissions.add(PermissionType.CONTACTS);
        }
        boolean allow = false;
        // When both storage permissions are held, the exit page loads at once and storage is not
        // requested; otherwise READ is queued under the same first-run or rationale test.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            ExitPageHelper.load(context);
        } else if (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            allow = true;
        }
        if (allow) {
            pendingPermissions.add(PermissionType.READ);
        }
        // On a first run with nothing granted the list is CAMERA, CONTACTS, READ, sent as CAMERA,
        // READ_CONTACTS and READ_EXTERNAL_STORAGE in one request.
        if (pendingPermissions.size() > 0) {
            requestPermissions(context, pendingPermissions);
        }
        // apply writes the flag asynchronously, after the request has already been issued.
        if (isFirstTime) preferences.edit().putBoolean("first_time", false).apply();
    }

    /**
     * Requests all the permissions given.
     * @param activity - calling activity
     * @param permissions - permission list
     */
    private static void requestPermissions(Activity activity, ArrayList<PermissionType> permissions) {
        // Maps each type to one permission string at the same index; READ and WRITE each map to a
        // single storage permission. Request code 0x22 must match the branch in
        // onRequestPermissionsResult.
        if (permissions.size() > 0) {
            String[] perms = new String[permissions.size()];
            for (int i = 0;i < perms.length;i++) {
                PermissionType permissionType = permissions.get(i);
                if (permissionType == PermissionType.READ) {
                    perms[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
                } else if (permissionType == PermissionType.WRITE) {
                    perms[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                } else if (permissionType == PermissionType.CAMERA) {
                    perms[i] = Manifest.permission.CAMERA;
                } else if (permissionType == PermissionType.CONTACTS) {
                    perms[i] = Manifest.permission.READ_CONTACTS;
                }
            }
            ActivityCompat.requestPermissions(activity, perms, 0x22);
        }
    }

    /**
     * invoke from the same top level function onRequestPermissionsResult
     *
     * @param activity -calling activity
     * @param requestCode
     * @param permissions
     * @param grantResult
     * @param callback - call {@link PermissionCallback} to receive result callbacks
     * @return true if handled; false otherwise;
     */

    public static boolean onRequestPermissionsResult(Activity activity, int requestCode,
                                                     String[] permissions, int[] grantResult,
                                                     PermissionCallback callback) {
        // Empty result arrays, as delivered for an interrupted request, skip the loop, so no
        // callback is made.
        if (requestCode == 0x22) {
            ArrayList<PermissionType> grantedPermissions = new ArrayList<PermissionType>();
            for (int i = 0;i < permissions.length;i++) {
                String perm = permissions[i];
                // Relies on pendingPermissions matching the order of the request. A denied
                // permission gives a toast only when a rationale may be shown, and otherwise
                // nothing happens here.
                PermissionType type = pendingPermissions.get(i);
                if (grantResult[i] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                        String message = null;
                        switch (type) {
                            case READ:
                                message = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
                                break;
                            case WRITE:
                                message = "Sorry.. images can not be stored, please allow storage permission in app settings";
                                break;
                            case CAMERA:
                                message = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
                                break;
                            case CONTACTS:
                                message = "Sorry.. Contacts cannot be retrieved, please allow Contacts permission in app settings";
                                break;
                        }
                        if (message != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (grantResult[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(type);
                    // Granting either storage type loads the exit page unless ExitPageHelper
                    // reports it already loaded.
                    if ((type == PermissionType.READ) || (type == PermissionType.WRITE)) if (!ExitPageHelper.loaded) {
                        ExitPageHelper.load(activity);
                    }
                }
                // Called once per result with the list so far, so results granted, denied, granted
                // for CAMERA, CONTACTS, READ give three calls with [CAMERA], [CAMERA] and [CAMERA,
                // READ].
                callback.onPermissionsGranted(grantedPermissions);
            }
            return true;
        } else if (requestCode == 0x21) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                // Types 0 and 1 both mean storage, so both report onStorageGranted and load the
                // exit page if needed.
                if (lastRequestType == 0 || lastRequestType == 1)  {
                    callback.onStorageGranted();
                    if (!ExitPageHelper.loaded) ExitPageHelper.load(activity);
                } else if (lastRequestType == 2) {
                    callback.onCameraGranted();
                }
            } else if (grantResult[0] == PackageManager.PERMISSION_DENIED) {
                // A denial that still allows a rationale gets a toast. Otherwise, as after "don't
                // ask again", a dialog offers the app settings screen, the only place the
                // permission can then be granted.
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                if (shouldShowRationale) {
                    String message = null;
                    switch (lastRequestType) {
                        case 0:
                            message = "Sorry.. images can not be stored, please allow storage permission in app settings";
                            break;
                        case 1:
                            message = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
                            break;
                        case 2:
                            message = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
                            break;
                    }
                    if (message != null) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = null;
                    switch (lastRequestType) {
                        case 0:
                            message = "You need to allow Access to Storage for Store images";
                            break;
                        case 1:
                            message = "You need to allow Access to Storage to use your images in this App";
                            break;
                        case 2:
                            message = "You need to allow Access to Camera to capture images in this App ";
                            break;
                    }
                    if (message != null) {
                        showRationale(activity, message);
                    }
                }
            }
            return true;
        }
        // Any other request code is passed to the callback and reported as not handled.
        callback.onRequestNotHandled();
        return false;
    }

    /**
     * Opens this app's details screen in system settings through a "package:" URI; the flags keep
     * that screen out of the back stack and recent tasks.
     */
    private static void openAppSettings(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        Toast.makeText(activity, "Click on Permissions", Toast.LENGTH_LONG).show();
    }

    /**
     * OK sends the user to the app settings; Cancel only closes the dialog.
     */
    private static void showRationale(final Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setTitle(appName)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    /**
     * Receives the results of permission requests
     */
    public static class PermissionCallback {
        /**
         * Every method is empty, so callers override only the results they care about.
         */
        public void onRequestNotHandled() {}
        public void onStorageGranted() {}
        public void onCameraGranted() {}
        public void onPermissionsGranted(ArrayList<PermissionType> list) {}
    }
}
