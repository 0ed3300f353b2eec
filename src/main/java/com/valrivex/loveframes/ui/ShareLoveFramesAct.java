/*
 * Shows the finished image from the "uriImage" extra next to a native ad and four animated share
 * buttons. Each button click first goes through EventTracker.trackClicks, and only its onComplete
 * callback calls onShareTargetSelected with a code that picks the share path. The WhatsApp and
 * Facebook paths query PackageManager for ACTION_SEND handlers and pin the intent to the first
 * matching component. When nothing matches, Facebook falls back to a web sharer page and WhatsApp
 * shows a toast, and Instagram shows a toast when its targeted launch throws. The ad view starts
 * hidden behind a placeholder and is swapped in once an ad arrives.
 */
package com.valrivex.loveframes.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lovepipcameraphotoeditor.pipbeautycamera.pip.camera.R;
import com.valrivex.loveframes.pattern.CrashRestartHandler;
import com.valrivex.loveframes.util.AdConfig;
import com.valrivex.loveframes.util.EventTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareLoveFramesAct extends PhotoEditorActivity {
    ImageView whatsAppButton;
    ImageView facebookButton;
    ImageView instagramButton;
    ImageView shareButton;
    ImageView createImageView;
    ImageView homeButton;

    /**
     * Parsed once in setupViews and read by every share path as the EXTRA_STREAM payload.
     */
    Uri imageUri;

    /**
     * Assigned in loadNativeAd before loadAds is called, so the failure listener always sees a
     * built loader.
     */
    private AdLoader nativeAdLoader;

    /**
     * Bound in setupNativeAdView; the load callback and populateNativeAd dereference it, which is
     * why view setup has to run first.
     */
    private UnifiedNativeAdView nativeAdView;
    private LinearLayout emptyAdsView;

    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(ShareLoveFramesAct.this, getString(R.string.ad_unit_id_native));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // The placeholder is hidden and the real ad view shown before the content is
                // filled in.
                nativeAdView.setVisibility(View.VISIBLE);
                emptyAdsView.setVisibility(View.GONE);
                populateNativeAd(unifiedNativeAd);
            }
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("VideoPreviewActivity", "The previous native ad failed to load. Attempting to load another.");
                nativeAdLoader.isLoading();
            }

        });
        nativeAdLoader = builder.build();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("7B92A8D143BCB8A4BC95B45E7813BFB7");
        adRequestBuilder.addTestDevice("1698EDE086CBCD3280C53E4BB8CECB6F");
        // Requests a single ad; devices listed through addTestDevice receive test ads instead of
        // live ones.
        nativeAdLoader.loadAds(adRequestBuilder.build(), 1);
    }

    private void setupNativeAdView() {
        nativeAdView = findViewById(R.id.ad_view);
        emptyAdsView = findViewById(R.id.ivEmptyAdsView);
        // Keeps the ad view hidden and the placeholder showing until onUnifiedNativeAdLoaded swaps
        // them.
        nativeAdView.setVisibility(View.GONE);
        emptyAdsView.setVisibility(View.VISIBLE);
        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The media view adds its image child at run time, so adjustViewBounds is set when
                // the child arrives, letting the image keep its aspect ratio.
                if ((child instanceof ImageView)) {
                    ImageView image = (ImageView) child;
                    image.setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Registering the asset views here lets populateNativeAd read them back through the
        // getters; its casts depend on the layout using a TextView or ImageView for each id.
        nativeAdView.setMediaView(mediaView);
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
    }

    private void populateNativeAd(UnifiedNativeAd unifiedNativeAd) {
        ((TextView) nativeAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(unifiedNativeAd.getBody());
        ((TextView) nativeAdView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());

        // The icon is optional in a native ad, so the icon view is hidden when the ad has none.
        NativeAd.Image image = unifiedNativeAd.getIcon();
        if (image == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(image.getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }
        // Called after every asset is filled so the view is bound to the completed ad.
        nativeAdView.setNativeAd(unifiedNativeAd);
    }

    private void shareToInstagram() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // setPackage limits delivery to that one app. If it is missing, startActivity throws
            // ActivityNotFoundException, and any exception caught here shows the not-installed
            // toast.
            shareIntent.setPackage("com.instagram.android");
            // The read grant lets the receiving app open the content URI passed as EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.err_instagram_not_installed), Toast.LENGTH_SHORT).show();
        }

    }

    private void shareImage() {
        // The share text is the app's info string followed by the package name; the target is
        // chosen inside AdConfig.share.
        AdConfig.share(ShareLoveFramesAct.this, getString(R.string.txt_app_share_info) + getPackageName(), imageUri);
    }

    private void shareToWhatsApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (imageUri != null) {
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info) + getPackageName());

        // These flags are set before the query and stay on the intent that is finally started.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        boolean isFound = false;
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Matching is a case-insensitive substring test on the package name, so any package
            // containing that text qualifies; the break means only the first match is launched.
            if (!packageName.toLowerCase().contains("com.whatsapp")) {
                continue;
            }
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // The package name and class name provided here should match those found in the activityInfo
            // of the component found when you ran the query.
            ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName,
                    activityInfo.name);
            // Setting the explicit component sends the intent straight to the matched activity
            // instead of showing a chooser.
            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shareIntent.setComponent(name);
            // Added just before launch so the chosen app can read the content URI in EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
            isFound = true;
            break;
        }
        // The toast appears only when no resolved activity matched.
        if (!isFound) {
            Toast.makeText(this, getString(R.string.err_whatsapp_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    private String encodeUrl(String url) {
        try {
            // Encodes the value for a query string; for example a space becomes "+", ":" becomes
            // "%3A" and "/" becomes "%2F".
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("TAG", "UTF-8 should always be supported", e);
            // On failure the sharer URL gets an empty parameter instead of the process crashing.
            return "";
        }
    }

    public void goToHome() {
        Intent intent = new Intent(ShareLoveFramesAct.this, MainActLoveFrames.class);
        // With CLEAR_TOP, an existing MainActLoveFrames in the task is brought to the front and
        // the activities above it, this one included, are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_left_to_right, R.anim.anim_right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share_love);

        Thread.setDefaultUncaughtExceptionHandler(
                new CrashRestartHandler(ShareLoveFramesAct.this));

        // Must follow setContentView because setupViews looks up views in this layout.
        setupViews();
        findViewById(R.id.ivHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only if and when EventTracker calls onComplete().
                EventTracker.trackClicks("PREF_ON_HOME_CLICKS", 1, new EventTracker.Callback() {
                    @Override
                    public void onComplete() {
                        goToHome();
                    }
                });
            }
        });
        findViewById(R.id.mIvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void onShareTargetSelected(int target) {
        // Codes map 0 to Facebook, 1 to WhatsApp, 2 to Instagram and 4 to the generic share; 3 and
        // any other value do nothing.
        switch (target) {
            case 0:
                shareToFacebook();
                break;
            case 1:
                shareToWhatsApp();
                break;
            case 2:
                shareToInstagram();
                break;
            case 4:
                shareImage();
                break;
            default:
                break;
        }
    }

    private void setupViews() {
        createImageView =  findViewById(R.id.iv_create);
        homeButton = findViewById(R.id.ivHome);
        // The extra is required, because Uri.parse throws on null.
        imageUri = Uri.parse(getIntent().getStringExtra("uriImage"));
        // Glide decodes the image asynchronously and sets it on the preview when ready.
        Glide.with(this).asBitmap().load(imageUri).into(createImageView);
        // View setup must come before loading, because the load callback uses nativeAdView and
        // emptyAdsView.
        setupNativeAdView();
        loadNativeAd();

        whatsAppButton = findViewById(R.id.imgWhatsApp);
        facebookButton = findViewById(R.id.imgFacebook);
        instagramButton = findViewById(R.id.imgInstagram);
        shareButton = findViewById(R.id.imgShare);

        // Each button shows an animated GIF loaded from raw resources.
        Glide.with(this).asGif().load(R.raw.ic_share_whatsapp).into(whatsAppButton);
        Glide.with(this).asGif().load(R.raw.ic_share_fb).into(facebookButton);
        Glide.with(this).asGif().load(R.raw.ic_share_instagram).into(instagramButton);
        Glide.with(this).asGif().load(R.raw.ic_share_more).into(shareButton);
        whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four share buttons log under the same key and count, and the share itself
                // runs only if onComplete is called.
                EventTracker.trackClicks("PREF_ON_SHARE_CLICKS", 2, new EventTracker.Callback() {
                    @Override
                    public void onComplete() {

                        onShareTargetSelected(1);
                    }
                });
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackClicks("PREF_ON_SHARE_CLICKS", 2, new EventTracker.Callback() {
                    @Override
                    public void onComplete() {

                        onShareTargetSelected(0);
                    }
                });
            }
        });
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackClicks("PREF_ON_SHARE_CLICKS", 2, new EventTracker.Callback() {
                    @Override
                    public void onComplete() {

                        onShareTargetSelected(2);
                    }
                });
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventTracker.trackClicks("PREF_ON_SHARE_CLICKS", 2, new EventTracker.Callback() {
                    @Override
                    public void onComplete() {
                        onShareTargetSelected(4);
                    }
                });
            }
        });
    }

    /**
     * Unlike the WhatsApp path, this matches on the activity class name containing "facebook".
     */
    public void shareToFacebook() {
        // Unlike the WhatsApp path, the intent carries no flags until a match is found.
        Intent shareintent = new Intent(Intent.ACTION_SEND);
        shareintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (imageUri != null) {
            shareintent.setType("*/*");
            shareintent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            shareintent.setType("text/plain");
        }
        shareintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info) + getPackageName());

        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareintent, 0);
        boolean isFound = false;
        for (ResolveInfo resolveInfo : resInfo) {
            String activityName = resolveInfo.activityInfo.name;
            // Case-insensitive substring test on the activity class name; the first match wins
            // because of the break.
            if (!activityName.toLowerCase().contains("facebook")) {
                continue;
            }
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName,
                    activityInfo.name);
            shareintent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces every flag on the intent, so the read-URI grant has to be added
            // after this call.
            shareintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shareintent.setComponent(name);
            shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareintent);
            isFound = true;
            break;
        }
        // With no matching app, the share falls back to opening a web sharer page. Its u parameter
        // carries the encoded share text plus the package name.
        if (!isFound) {
            Intent share = new Intent();
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info) + getPackageName());
            share.setAction(Intent.ACTION_VIEW);
            share.setData(Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + encodeUrl(getString(R.string.txt_app_share_info) + getPackageName())));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home button acts like back, and the call still goes to super, which decides
        // the return value.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
