/*
 * Preference screen that turns stored list and switch values into static state: one-hot background
 * and camera flags, a touch-spin switch, and LotusRenderer.baseSpeed. onCreate shows a native ad,
 * reads each stored value once with fallback defaults and registers for changes;
 * onSharedPreferenceChanged then re-applies whichever key changed, so the static state and each
 * list's summary follow the user's choice. Two button handlers open store pages in an external
 * viewer.
 */
package galsavio.lotus_3d;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import galsavio.lotus_3d.permissions.PermissionHelper;
import galsavio.lotus_3d.utils.NetworkUtils;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to true by applyRotationSpeed on any recognized speed value and never cleared in this
     * class.
     */
    public static boolean speedChanged = false;
    static boolean touchSpinOn;
    /**
     * Exactly one flag of each three-flag group is true after a recognized value is applied; an
     * unrecognized value leaves the group as it was.
     */
    static boolean background1Selected = false;
    static boolean background2Selected = false;
    static boolean background3Selected = false;
    static boolean camera1Selected = false;
    static boolean camera2Selected = false;
    static boolean camera3Selected = false;

    private ListPreference backgroundPref;
    private ListPreference cameraPref;
    private ListPreference speedPref;
    private UnifiedNativeAd nativeAd;
    Uri storeUri;
    ImageButton butterflyIcon;

    private void setTouchSpinOn(boolean enabled) {
        touchSpinOn = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_xml);
        setContentView(R.layout.preference_main);

        final TextView loadingText = findViewById(R.id.loading);
        FrameLayout popupAdPlaceholder = findViewById(R.id.popup_adplaceholder);
        RelativeLayout adRelative = findViewById(R.id.ad_relative);
        NativeAdManager.ensureInstance();
        NativeAdManager manager = NativeAdManager.getInstance();

        // Reuses the most recently added cached ad, the last element of the list, instead of
        // loading a new one.
        if(NativeAdManager.ads != null && NativeAdManager.ads.size() > 0) {
            nativeAd = NativeAdManager.ads.get(NativeAdManager.ads.size() - 1);
        }
        if(nativeAd != null) {
            if(adRelative.getVisibility() == View.GONE) {
                adRelative.setVisibility(View.VISIBLE);
            }
            manager.showAd(getApplicationContext(), popupAdPlaceholder, loadingText, nativeAd);
        } else {
            // With no cached ad, a new load starts only when the network is available; otherwise
            // the ad area is hidden entirely.
            if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                if(adRelative.getVisibility() == View.GONE) {
                    adRelative.setVisibility(View.VISIBLE);
                }
                nativeAd = manager.loadAd(getApplicationContext(), popupAdPlaceholder, loadingText);
            } else {
                adRelative.setVisibility(View.GONE);
            }
        }

        // These keys must match the ones declared in setting_xml and the cases in
        // onSharedPreferenceChanged.
        backgroundPref = (ListPreference) findPreference("cube2_bg");
        cameraPref = (ListPreference) findPreference("cube2_bg_camera");
        speedPref = (ListPreference) findPreference("speed_Of_rotation");
        butterflyIcon = findViewById(R.id.butterfly_icon);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Registers this listener on both the default shared preferences and the preference
        // manager's own preferences object.
        sp.registerOnSharedPreferenceChangeListener(this);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Stored values are applied once at startup, since the listener fires only on later
        // changes; defaults are background "30", camera "3" and speed "7".
        applyBackground(sp.getString("cube2_bg", "30"));
        applyCameraMode(sp.getString("cube2_bg_camera", "3"));
        applyRotationSpeed(sp.getString("speed_Of_rotation", "7"));
        setTouchSpinOn(sp.getBoolean("soundonoff", true));
        PermissionHelper.checkPermissions(this, getString(R.string.app_name));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates to PermissionHelper with a fresh callback object for each result.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults,
                new PermissionHelper.PermissionCallback());
    }


    /**
     * Maps "20", "30" and "40" to backgrounds 1, 2 and 3, setting one flag and clearing the other
     * two. Any other value leaves the flags untouched and the summary shows the prefix, ": " and
     * an empty name.
     */
    private void applyBackground(String value) {
        String displayName = "";
        switch(value) {
            case "20":
                background1Selected = true;
                background2Selected = false;
                background3Selected = false;
                displayName = getString(R.string.bg_1);
                break;
            case "30":
                background2Selected = true;
                background1Selected = false;
                background3Selected = false;
                displayName = getString(R.string.bg_2);
                break;
            case "40":
                background3Selected = true;
                background1Selected = false;
                background2Selected = false;
                displayName = getString(R.string.bg_3);
                break;
        }

        backgroundPref.setSummary(getString(R.string.bg_summary_prefix) + ": " + displayName);
    }

    /**
     * Maps "7", "8" and "9" to base speeds 0.02, 0.09 and 0.2; for example the default "7" sets
     * LotusRenderer.baseSpeed to 0.02f and speedChanged to true.
     */
    public void applyRotationSpeed(String value) {
        String displayName = "";
        switch(value) {
            case "7":
                speedChanged = true;
                LotusRenderer.baseSpeed = 0.02f;
                displayName = getString(R.string.bg_8);
                break;
            case "8":
                speedChanged = true;
                LotusRenderer.baseSpeed = 0.09f;
                displayName = getString(R.string.bg_9);
                break;
            case "9":
                speedChanged = true;
                LotusRenderer.baseSpeed = 0.2f;
                displayName = getString(R.string.bg_10);
                break;
        }
        speedPref.setSummary(getString(R.string.speed_summary_prefix) + ": " + displayName);
    }

    /**
     * Maps "1", "2" and "3" to the three camera flags, one-hot as for the background.
     */
    public void applyCameraMode(String value) {
        String displayName = "";
        switch(value) {
            case "1":
                camera1Selected = true;
                camera2Selected = false;
                camera3Selected = false;
                displayName = getString(R.string.bg_11);
                break;
            case "2":
                camera1Selected = false;
                camera2Selected = true;
                camera3Selected = false;
                displayName = getString(R.string.bg_21);
                break;
            case "3":
                camera1Selected = false;
                camera2Selected = false;
                camera3Selected = true;
                displayName = getString(R.string.bg_31);
                break;
        }

        cameraPref.setSummary(getString(R.string.bg_summary_prefix_camera) + ": " + displayName);
    }

    @Override
    protected void onDestroy() {
        // Stops change callbacks before the activity is torn down, since the apply methods update
        // preference views owned by this activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // List values are read from the ListPreference rather than from prefs; the switch is read
        // directly with true as default. Keys not listed are ignored.
        switch (key) {
            case "cube2_bg":
                applyBackground(backgroundPref.getValue());
                break;
            case "soundonoff":
                setTouchSpinOn(prefs.getBoolean("soundonoff", true));
                break;
            case "cube2_bg_camera":
                applyCameraMode(cameraPref.getValue());
                break;
            case "speed_Of_rotation":
                applyRotationSpeed(speedPref.getValue());
                break;
        }
    }




    /**
     * Opens a store page through ACTION_VIEW so the system picks an app to show it; the View
     * argument is unused and storeUri keeps the last address opened.
     */
    public void onValentine(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoeffects");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);
    }

    /**
     * Same as onValentine, for a different store listing.
     */
    public void onBubbleTap(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.bubbles");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);
    }
}
