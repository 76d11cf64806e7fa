// Stand-in for the ads SDK's NativeCustomTemplateAd: a test-made ad of text and image assets that counts impressions and clicks.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeCustomTemplateAd {
    public interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }

    public static class Image {
        private final Uri uri;

        Image(Uri uri) { this.uri = uri; }

        public Uri getUri() { return uri; }
    }

    private final String templateId;
    private final Map<String, ?> assets;
    private final List<String> clicks = new ArrayList<>();
    private int impressions;
    private PublisherAdRequest request;
    private OnCustomClickListener clickListener;

    /** assets: a CharSequence per text asset, a Uri per image asset. */
    public NativeCustomTemplateAd(String templateId, Map<String, ?> assets) {
        this.templateId = templateId;
        this.assets = assets;
    }

    public String getCustomTemplateId() { return templateId; }

    public Image getImage(String key) {
        Object asset = assets.get(key);
        return asset instanceof Uri ? new Image((Uri) asset) : null;
    }

    /** The text asset, or null when the ad has none under key. */
    public CharSequence getText(String key) {
        Object asset = assets.get(key);
        return asset instanceof CharSequence ? (CharSequence) asset : null;
    }

    public void recordImpression() { impressions++; }

    public void performClick(String assetName) {
        clicks.add(assetName);
        if (clickListener != null) clickListener.onCustomClick(this, assetName);
    }

    /** Called by the loader that delivers this ad for request. */
    public void deliver(PublisherAdRequest request, OnCustomClickListener clickListener) {
        this.request = request;
        this.clickListener = clickListener;
    }

    /** The request this ad answered, null before delivery. */
    public PublisherAdRequest getRequest() { return request; }

    public int getImpressions() { return impressions; }

    /** The asset names of the clicks, in order. */
    public List<String> getClicks() { return clicks; }
}
