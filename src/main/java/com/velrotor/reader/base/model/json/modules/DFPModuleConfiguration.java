/*
 * Typed ad-module settings that Gson fills from snake_case keys; the class only exposes them
 * through getters.
 */
package com.velrotor.reader.base.model.json.modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The VLModuleDFP entry of the configuration: ad unit, optional template and banner size, title style. */
public class DFPModuleConfiguration extends ModuleConfiguration {
    @SerializedName("ad_unit_id")
    private String adUnitId;
    @SerializedName("template_id")
    private String templateId;
    /**
     * These are boxed, so a missing ad_width or ad_height stays null and callers can tell an unset
     * size from 0.
     */
    @SerializedName("ad_width")
    private Integer adWidth;
    @SerializedName("ad_height")
    private Integer adHeight;
    @SerializedName("customer_titles")
    private List<String> customerTitles;
    @SerializedName("local_titles")
    private List<String> localTitles;
    @SerializedName("title_color")
    private String titleColor;
    /**
     * Also boxed, so it is null when title_text_size is absent.
     */
    @SerializedName("title_text_size")
    private Float titleTextSize;
    @SerializedName("title_font")
    private String titleFont;
    /**
     * These are primitive ints, so an absent margin key leaves 0 rather than null.
     */
    @SerializedName("title_margin_left")
    private int titleMarginLeft;
    @SerializedName("title_margin_top")
    private int titleMarginTop;
    @SerializedName("title_margin_bottom")
    private int titleMarginBottom;
    @SerializedName("background_color")
    private String backgroundColor;

    public String getAdUnitId() { return adUnitId; }

    public String getTemplateId() { return templateId; }

    /**
     * Null when ad_width is not configured. Unboxing it into an int at the call site would then
     * throw.
     */
    public Integer getAdWidth() { return adWidth; }

    public Integer getAdHeight() { return adHeight; }

    public List<String> getCustomerTitles() { return customerTitles; }

    public List<String> getLocalTitles() { return localTitles; }

    public String getTitleColor() { return titleColor; }

    public Float getTitleTextSize() { return titleTextSize; }

    public String getTitleFont() { return titleFont; }

    public int getTitleMarginLeft() { return titleMarginLeft; }

    public int getTitleMarginTop() { return titleMarginTop; }

    public int getTitleMarginBottom() { return titleMarginBottom; }

    public String getBackgroundColor() { return backgroundColor; }
}
