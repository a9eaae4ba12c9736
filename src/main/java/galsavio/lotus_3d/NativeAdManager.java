/*
 * Loads Google Mobile Ads unified native ads and shows them. It inflates a layout, fills its asset
 * views from the ad, and places the result in a caller's FrameLayout. loadAd fetches and displays
 * in one step from its load callback. preloadAd only fetches into the shared ads list, and showAd
 * later displays an ad that the caller passes in. Every loaded ad is appended to the static ads
 * list, and nothing here removes one. getInstance returns null until ensureInstance has created
 * the single instance.
 */
package galsavio.lotus_3d;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

public class NativeAdManager {
    /**
     * This list is shared by every caller, and loadAd and preloadAd append to it from their load
     * callbacks.
     */
    static ArrayList<UnifiedNativeAd> ads = new ArrayList<UnifiedNativeAd>();
    /**
     * This is set only when a loadAd request completes, so it holds the latest ad shown that way,
     * or null before any arrives.
     */
    private UnifiedNativeAd currentAd = null;

    //Singleton
    private static NativeAdManager instance;

    /**
     * This must be called before getInstance, which never creates the instance itself.
     */
    static void ensureInstance() {
        if(instance == null)
            instance = new NativeAdManager();
    }

    /**
     * Binds each asset view by its id in unified_native_layout, fills it from the ad, hides any
     * assets the ad lacks, and then attaches the ad. Body and call to action become INVISIBLE and
     * keep their space, while icon, price, store and rating become GONE and collapse. The layout
     * must hold every id used here, with the headline a TextView, the call to action a Button and
     * the stars a RatingBar, or the casts fail.
     */
    private void populateAdView(final View placeholderView, UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        System.out.println("TOMMY " +nativeAd+ "BRO " + adView);
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        // Images added to the media view get adjustViewBounds, so they keep their aspect ratio
        // when scaled.
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ((ImageView) child).setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        System.out.println("HEADDDDDDDD " +nativeAd.getHeadline());
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Check optional assets before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }


        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
        // The placeholder, if one is given, is hidden only after an ad has been attached to the
        // view.
        if(placeholderView!=null)
        placeholderView.setVisibility(View.GONE);
        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // Callbacks are registered only for ads with video, and the end callback does nothing
        // beyond the default.
        if (vc.hasVideoContent()) {
            System.out.println("CONTENTTTTTTTTTTTTTTTT");

            // Register video lifecycle callbacks with the VideoController.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }
    
    /**
     * Returns null until ensureInstance has been called.
     */
    public static NativeAdManager getInstance() {
        return instance;
    }

    /**
     * Starts an asynchronous request for the unit id in R.string.native_id. When an ad arrives,
     * the listener records it, builds its view and replaces the frame's content. The value
     * returned is currentAd as it stands when the request starts: the ad from an earlier completed
     * loadAd, or null.
     */
    UnifiedNativeAd loadAd(final Context context, final FrameLayout frameLayout, final View placeholderView) {
        System.out.println("REFRESH");
        AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.native_id));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                ads.add(ad);
                currentAd = ad;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                // The view is inflated without a parent, so the root's XML layout parameters are
                // not applied, and addView gives it the frame's default ones.
                View v = inflater
                .inflate(R.layout.unified_native_layout, null);

                UnifiedNativeAdView adView = v.findViewById(R.id.ad);

                populateAdView(placeholderView, ad, adView);

                // Clearing first keeps only the newest ad in the frame, and invalidate asks for a
                // redraw.
                frameLayout.removeAllViews();
                frameLayout.addView(v);
                frameLayout.invalidate();

            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .build();

        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(nativeAdOptions);

        // Failures are ignored, so the placeholder stays visible and the frame keeps its previous
        // content.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int  errorCode) {

            }
        }).build();

        //Requesting Ads
        adLoader.loadAd(new AdRequest.Builder().build());

        return currentAd;
    }

    /**
     * Only preloadMode 1 starts a request, and any other value does nothing. A loaded ad is only
     * added to ads, with no view built, and a failure is not reported.
     */
    void preloadAd(final Context context, int preloadMode) {
        if(preloadMode == 1) {

            AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.native_id));
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                    ads.add(ad);
                }
            });

            AdLoader adLoader = builder.build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Any exception while inflating or populating is printed and ignored. The frame is cleared
     * only after populating succeeds, so a failure leaves the frame's previous content in place.
     */
    void showAd(Context context, final FrameLayout frameLayout, View placeholderView, UnifiedNativeAd ad) {
        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View v = inflater
                    .inflate(R.layout.unified_native_layout, null);

            UnifiedNativeAdView adView = v.findViewById(R.id.ad);

            populateAdView(placeholderView, ad, adView);

            frameLayout.removeAllViews();
            frameLayout.addView(v);
            frameLayout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
