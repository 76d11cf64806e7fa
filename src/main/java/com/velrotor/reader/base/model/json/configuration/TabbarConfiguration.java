/*
 * Gson maps a localization's "tabbar" array into this list. AppConfig builds it from the first
 * localization, and MainActivity searches it for the kiosk.
 */
package com.velrotor.reader.base.model.json.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/** The tabbar items of a localization in assets/configuration.json. */
public class TabbarConfiguration implements Serializable {
    @SerializedName("tabbar")
    private List<TabbarItemConfiguration> items;

    public List<TabbarItemConfiguration> getItems() {
        return items;
    }
}
