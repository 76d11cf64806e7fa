/*
 * Typed web-view module settings parsed by Gson: the page url plus two flags, fullscreen and
 * opens_in_app, which stay false when their keys are absent.
 */
package com.velrotor.reader.base.model.json.modules;

import com.google.gson.annotations.SerializedName;

public class WebViewModuleConfiguration extends ModuleConfiguration {
    @SerializedName("url")
    private String url;
    @SerializedName("fullscreen")
    private boolean fullscreen;
    @SerializedName("opens_in_app")
    private boolean opensInApp;

    public String getUrl() {
        return url;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean opensInApp() {
        return opensInApp;
    }
}
