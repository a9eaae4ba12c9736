package galsavio.lotus_3d.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import galsavio.lotus_3d.exitpage.ExitPageHelper;

/**
 * Runs under Robolectric and checks how Settings and PermissionHelper handle permissions. On its
 * first start, Settings asks with code 0x22 for every permission still missing.
 * PermissionHelper.onRequestPermissionsResult reports the granted types through a callback, loads
 * the exit page once read storage is granted, and shows a toast for a denial that has a rationale.
 * A code 0x21 storage denial without a rationale opens a dialog that leads to the app's details
 * page. Any other code is reported as not handled.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Records every callback call in order, as text, so a test can compare the whole sequence.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onRequestNotHandled() {
            callbacks.add("not handled");
        }

        @Override
        public void onPermissionsGranted(ArrayList<PermissionHelper.PermissionType> list) {
            callbacks.add(list.toString());
        }
    };

    @Before
    public void resetExitPage() {
        // ExitPageHelper.loaded is static, so it is cleared before each test.
        ExitPageHelper.loaded = false;
    }

    /**
     * Uses the full name because android.provider.Settings is imported.
     */
    private static galsavio.lotus_3d.Settings openSettings() {
        return Robolectric.setupActivity(galsavio.lotus_3d.Settings.class);
    }

    @Test
    public void firstStartRequestsEveryMissingPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(openSettings()).getLastRequestedPermission();
        // A fresh Robolectric app has granted nothing, so all three permissions are requested in
        // this order.
        assertEquals(0x22, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(ExitPageHelper.loaded);
    }

    @Test
    public void grantedStorageLoadsTheExitPageAndIsNotAsked() {
        // Once storage is granted before start, the exit page loads at once and read storage drops
        // out of the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(openSettings()).getLastRequestedPermission();
        assertTrue(ExitPageHelper.loaded);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS},
                request.requestedPermissions);
    }

    @Test
    public void resultsReportTheGrantedListSoFarAndToastADenialWithRationale() {
        galsavio.lotus_3d.Settings settings = openSettings();
        // Only contacts has a rationale set, so its denial should produce the toast.
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_CONTACTS, true);
        assertTrue(PermissionHelper.onRequestPermissionsResult(settings, 0x22,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{GRANTED, DENIED, GRANTED}, callback));

        // The callback runs once per result with the granted list so far. CAMERA gives [CAMERA],
        // the denied contacts entry repeats [CAMERA], and read storage adds READ.
        assertEquals(List.of("[CAMERA]", "[CAMERA]", "[CAMERA, READ]"), callbacks);
        // Granting read storage in the results loads the exit page.
        assertTrue(ExitPageHelper.loaded);
        assertEquals("Sorry.. Contacts cannot be retrieved, please allow Contacts permission in app settings",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDenialWithoutRationaleLeadsToTheAppsSettings() {
        galsavio.lotus_3d.Settings settings = openSettings();
        shadowOf(settings).clearNextStartedActivities();
        // Code 0x21 with write storage denied and no rationale set.
        settings.onRequestPermissionsResult(0x21, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You need to allow Access to Storage for Store images",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is the app's own package, so the system settings screen opens on this app.
        assertEquals("package:galsavio.lotus_3d", intent.getDataString());
    }

    @Test
    public void anotherRequestCodeIsLeftToTheCaller() {
        // An unknown code (7) makes the method return false and calls onRequestNotHandled exactly
        // once.
        assertFalse(PermissionHelper.onRequestPermissionsResult(openSettings(), 7, new String[0], new int[0], callback));
        assertEquals(List.of("not handled"), callbacks);
    }
}
