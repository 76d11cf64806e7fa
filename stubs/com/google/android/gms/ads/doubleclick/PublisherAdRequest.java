// Stand-in for the ads SDK's PublisherAdRequest: keeps the custom targeting and network extras it was built with.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PublisherAdRequest {
    private final Map<String, String> customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        customTargeting = new LinkedHashMap<>(builder.customTargeting);
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public Map<String, String> getCustomTargeting() { return customTargeting; }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public static class Builder {
        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** There is no ad server to tell about test devices, so this changes nothing. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /** A later value for the same key replaces the earlier one. */
        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
