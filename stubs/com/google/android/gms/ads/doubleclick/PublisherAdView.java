// Stand-in for the ads SDK's PublisherAdView: shows the banner html a test set for its ad unit, else reports no fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private AdSize[] adSizes;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void setAdSizes(AdSize... adSizes) { this.adSizes = adSizes; }

    /** On the main thread: a set banner is shown at the first ad size, then onAdLoaded; otherwise onAdFailedToLoad(NO_FILL). */
    public void loadAd(PublisherAdRequest request) {
        Object ad = AdRequest.takeAd(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad instanceof String) {
                float density = getResources().getDisplayMetrics().density;
                WebView creative = new WebView(getContext());
                removeAllViews();
                addView(creative, new LayoutParams(Math.round(adSizes[0].getWidth() * density),
                        Math.round(adSizes[0].getHeight() * density)));
                creative.loadData((String) ad, "text/html", "UTF-8");
                if (adListener != null) adListener.onAdLoaded();
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
