package dk.velrotor.dfp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

/**
 * Holds the shown native ad and the name of its shown asset, and hands impressions and clicks on
 * to that ad. Without an ad they do nothing.
 */
public class DFPAdLayout extends FrameLayout {
    private NativeCustomTemplateAd nativeAd;
    private String assetName;

    public DFPAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeCustomTemplateAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void recordImpression() {
        if (nativeAd != null) nativeAd.recordImpression();
    }

    public void click(String assetName) {
        if (nativeAd != null) nativeAd.performClick(assetName);
    }
}
