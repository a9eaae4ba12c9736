package galsavio.lotus_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs under Robolectric and checks the Settings activity. It checks that stored list values
 * become summaries, static flags and the renderer's base speed, and that later changes on the
 * screen update them. It checks how the native ad panel is filled from NativeAdManager's cache,
 * loaded when online, or hidden when offline. It also checks that the store buttons open their
 * pages. These static fields outlive each activity, so resetSharedState clears them before every
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void resetSharedState() {
        // A leftover cached ad would change which ad panel path a test takes.
        NativeAdManager.ads.clear();
        Settings.speedChanged = false;
        Settings.background1Selected = Settings.background2Selected = Settings.background3Selected = false;
        Settings.camera1Selected = Settings.camera2Selected = Settings.camera3Selected = false;
    }

    /**
     * Takes key and value pairs as strings. commit writes synchronously, so the activity created
     * afterwards reads the values.
     */
    private static void store(String... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    private static String summary(Settings settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    private static int visibility(Settings settings, int id) {
        return settings.findViewById(id).getVisibility();
    }

    @Test
    public void storedChoicesShowInSummariesAndFollowChangesOnTheScreen() {
        // "20" should map to Small and background1, "1" to High view and camera1, and "9" to Fast
        // with a base speed of 0.2.
        store("cube2_bg", "20", "cube2_bg_camera", "1", "speed_Of_rotation", "9");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("soundonoff", false).commit();
        Settings settings = Robolectric.setupActivity(Settings.class);

        assertEquals("Background size: Small", summary(settings, "cube2_bg"));
        assertEquals("Camera: High view", summary(settings, "cube2_bg_camera"));
        assertEquals("Rotation speed: Fast", summary(settings, "speed_Of_rotation"));
        assertTrue(Settings.background1Selected && Settings.camera1Selected);
        assertEquals(0.2f, LotusRenderer.baseSpeed, 0f);
        assertTrue(Settings.speedChanged);
        // touchSpinOn follows the stored "soundonoff" switch, which is off here.
        assertFalse(Settings.touchSpinOn);

        ((ListPreference) settings.findPreference("cube2_bg")).setValue("40");
        ((ListPreference) settings.findPreference("cube2_bg_camera")).setValue("2");
        ((ListPreference) settings.findPreference("speed_Of_rotation")).setValue("8");
        ((SwitchPreference) settings.findPreference("soundonoff")).setChecked(true);
        // Runs any work the changes posted to the main looper before the checks read the result.
        ShadowLooper.idleMainLooper();

        assertEquals("Background size: Large", summary(settings, "cube2_bg"));
        // Choosing "40" sets background3 and clears background1, so only one background flag is
        // set at a time.
        assertTrue(Settings.background3Selected && !Settings.background1Selected);
        assertEquals("Camera: Level view", summary(settings, "cube2_bg_camera"));
        assertTrue(Settings.camera2Selected && !Settings.camera1Selected);
        assertEquals("Rotation speed: Normal", summary(settings, "speed_Of_rotation"));
        // "8" maps to Normal with a base speed of 0.09.
        assertEquals(0.09f, LotusRenderer.baseSpeed, 0f);
        assertTrue(Settings.touchSpinOn);
    }

    @Test
    public void anUnknownStoredValueKeepsTheOldFlags() {
        // Set beforehand so the test can check that an unknown stored value leaves the old flag as
        // it was.
        Settings.camera2Selected = true;
        store("cube2_bg_camera", "5");
        Settings settings = Robolectric.setupActivity(Settings.class);
        // For "5", the summary keeps its prefix with nothing after it.
        assertEquals("Camera: ", summary(settings, "cube2_bg_camera"));
        assertTrue(Settings.camera2Selected && !Settings.camera1Selected && !Settings.camera3Selected);
    }

    @Test
    public void theNewestCachedAdIsShownWithItsAbsentAssetsHidden() {
        NativeAdManager.ads.add(new UnifiedNativeAd("Older ad", "Body", "Go"));
        // The later entry in the cache counts as the newest. Its body and call to action are null.
        NativeAdManager.ads.add(new UnifiedNativeAd("Newest ad", null, null));
        Settings settings = Robolectric.setupActivity(Settings.class);

        assertEquals("Newest ad", ((TextView) settings.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.GONE, visibility(settings, R.id.loading));
        // An absent body or call to action is made INVISIBLE, which keeps its space. The assets
        // the ad never had, checked below, are made GONE.
        assertEquals(View.INVISIBLE, visibility(settings, R.id.ad_body));
        assertEquals(View.INVISIBLE, visibility(settings, R.id.ad_call_to_action));
        for (int id : new int[]{R.id.ad_app_icon, R.id.ad_price, R.id.ad_store, R.id.ad_stars}) {
            assertEquals(View.GONE, visibility(settings, id));
        }
    }

    @Test
    public void withNoCachedAdOneIsLoadedWhenOnline() {
        // The network is left as Robolectric provides it, which the next test has to change to go
        // offline. With nothing cached, Settings loads one ad, caches it and shows it.
        Settings settings = Robolectric.setupActivity(Settings.class);
        assertEquals(1, NativeAdManager.ads.size());
        assertEquals(View.VISIBLE, visibility(settings, R.id.ad_relative));
        assertEquals(NativeAdManager.ads.get(0).getHeadline(),
                ((TextView) settings.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.VISIBLE, visibility(settings, R.id.ad_body));
        assertEquals(View.VISIBLE, visibility(settings, R.id.ad_call_to_action));
    }

    @Test
    public void withNoCachedAdTheAdAreaIsHiddenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, isNetworkAvailable returns false, so no ad is requested.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Settings settings = Robolectric.setupActivity(Settings.class);
        assertEquals(View.GONE, visibility(settings, R.id.ad_relative));
        assertTrue(NativeAdManager.ads.isEmpty());
    }

    @Test
    public void storeButtonsOpenTheirPages() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        // Drops the activities started during setup, so the next started intent is the one from
        // the click.
        shadowOf(settings).clearNextStartedActivities();
        settings.findViewById(R.id.valentine).performClick();
        Intent valentine = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, valentine.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photoeffects",
                valentine.getDataString());

        settings.findViewById(R.id.bubbles).performClick();
        Intent bubbles = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bubbles.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.bubbles", bubbles.getDataString());
    }
}
