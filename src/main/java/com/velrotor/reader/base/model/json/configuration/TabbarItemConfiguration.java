/*
 * One tabbar entry parsed by Gson: its type, its id taken from tabbar_id, an optional info button,
 * its regions and its pages. Any key missing from the JSON leaves its field null.
 */
package com.velrotor.reader.base.model.json.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TabbarItemConfiguration implements Serializable {
    private String type;
    @SerializedName("tabbar_id")
    private Integer id;
    @SerializedName("info_button")
    private InfoButtonConfiguration infoButton;
    private List<RegionItemConfiguration> regions;
    private List<PagesItemConfiguration> pages;

    public String getType() {
        return type;
    }

    public Integer getId() {
        return id;
    }

    public InfoButtonConfiguration getInfoButton() {
        return infoButton;
    }

    public List<RegionItemConfiguration> getRegions() {
        return regions;
    }

    public List<PagesItemConfiguration> getPages() {
        return pages;
    }

    /** The key the selected region is stored under: the tabbar id as text. */
    public String getRegionKey() {
        // Example: tabbar_id 5 gives "5", which UserConfig stores under selected_region_5. A null
        // id gives the text "null".
        return String.valueOf(id);
    }
}
