/*
 * Reads the service settings for one product type from the bundled weekliServices.json asset.
 * load() picks the "brochure" or "publication" object and copies its apiKey, hostName, widgetUrl
 * and kioskUrl into a config object. The caller then sets slot, region and keys on that object
 * before building a viewer URL. On any failure load() returns a bare Object instead, which callers
 * detect when the cast fails.
 */
package product;

import android.app.Activity;

import de.weekli.weekliwebwidgets.services.WISDefinitions$ProductType;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConfig {
    private WISDefinitions$ProductType productType;
    Activity activity;

    public ServiceConfig(Activity activity, WISDefinitions$ProductType productType) {
        this.activity = activity;
        this.productType = productType;
    }

    /**
     * Decodes the asset as UTF-8. Any IOException, such as a missing asset, gives null.
     */
    private String readServicesJson() {
        try {
            InputStream is = activity.getAssets().open("weekliServices.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * All four keys are required. getString throws JSONException for a missing key, and load()
     * catches it.
     */
    private BrochureConfig parseBrochureConfig (JSONObject serviceConfigJson) throws JSONException {
        BrochureConfig bc = new BrochureConfig();
        bc.setApiKey(serviceConfigJson.getString("apiKey"));
        bc.setHostName(serviceConfigJson.getString("hostName"));
        bc.setWidgetUrl(serviceConfigJson.getString("widgetUrl"));
        bc.setKioskUrl(serviceConfigJson.getString("kioskUrl"));

        return bc;
    }

    private PublicationConfig parsePublicationConfig (JSONObject serviceConfigJson) throws JSONException {
        PublicationConfig pc = new PublicationConfig();
        pc.setApiKey(serviceConfigJson.getString("apiKey"));
        pc.setHostName(serviceConfigJson.getString("hostName"));
        pc.setWidgetUrl(serviceConfigJson.getString("widgetUrl"));
        pc.setKioskUrl(serviceConfigJson.getString("kioskUrl"));

        return pc;
    }

    /**
     * Starts as a bare Object, so a missing asset, malformed JSON, a missing section or key, or
     * any other exception all return a value that fails the cast to a config class rather than
     * null. A product type other than the two handled also returns it.
     */
    public Object load() {
        Object serviceConfig = new Object();

        try {
            String servicesJson = readServicesJson();
            if(servicesJson == null) {
                return serviceConfig;
            }

            JSONObject jObject = new JSONObject(servicesJson);

            switch (productType) {
                case WISProductTypeBrochure:
                    JSONObject serviceConfigJson = jObject.getJSONObject("brochure");
                    serviceConfig = parseBrochureConfig(serviceConfigJson);
                    break;
                case WISProductTypePublication:
                    serviceConfigJson = jObject.getJSONObject("publication");
                    serviceConfig = parsePublicationConfig(serviceConfigJson);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceConfig;
    }

    /**
     * A non-static inner class, so instances are created through a ServiceConfig, here by
     * parseBrochureConfig. The first four fields come from the asset.
     */
    public class BrochureConfig {
        private String apiKey;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;

        /**
         * Not read from the asset. BrochureBuilder.open() sets these for each request before
         * buildViewerUrl reads them.
         */
        private String slot;
        private String region;
        private String key;

        public String getApiKey() {
            return apiKey;
        }

        public String getKioskUrl() {
            return kioskUrl;
        }

        public String getSlot() {
            return slot;
        }

        public String getRegion() {
            return region;
        }

        public String getKey() {
            return key;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setSlot(String slot) {
            this.slot = slot;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }

    /**
     * Mirrors BrochureConfig for publications and is filled by parsePublicationConfig.
     */
    public class PublicationConfig {
        private String apiKey;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;

        private String slot;
        private String region;
        private String key;

        public String getApiKey() {
            return apiKey;
        }

        public String getKioskUrl() {
            return kioskUrl;
        }

        public String getSlot() {
            return slot;
        }

        public String getRegion() {
            return region;
        }

        public String getKey() {
            return key;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }
}
