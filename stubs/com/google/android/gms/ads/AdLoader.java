// Stand-in for the ads SDK's AdLoader: answers a custom-template request with the ad a test set, else no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /** Delivers on the main thread: the set ad if it has the requested template, else onAdFailedToLoad(NO_FILL). */
    public void loadAd(PublisherAdRequest request) {
        // The SDK fetches ads from an ad server, but this stub removes the ad a test set for the
        // unit, so each set ad answers a single load.
        Object ad = AdRequest.takeAd(builder.adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad instanceof NativeCustomTemplateAd
                    && builder.templateId.equals(((NativeCustomTemplateAd) ad).getCustomTemplateId())) {
                NativeCustomTemplateAd nativeAd = (NativeCustomTemplateAd) ad;
                nativeAd.deliver(request, builder.clickListener);
                builder.loadedListener.onCustomTemplateAdLoaded(nativeAd);
            } else if (builder.adListener != null) {
                builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private String templateId;
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;
        private NativeCustomTemplateAd.OnCustomClickListener clickListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            this.templateId = templateId;
            this.loadedListener = loadedListener;
            this.clickListener = clickListener;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /**
         * The options are dropped in this stub; the SDK's builder applies them to the native ads
         * it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
