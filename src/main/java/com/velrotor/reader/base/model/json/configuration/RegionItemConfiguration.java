/*
 * A selectable region from the configuration: id, name, titles and folders. The region picker
 * labels it with its titles joined by commas, or with its name when titles is null.
 */
package com.velrotor.reader.base.model.json.configuration;

import java.io.Serializable;
import java.util.List;

public class RegionItemConfiguration implements Serializable {
    private Integer id;
    private String region;
    private List<String> titles;
    private List<String> folders;

    public Integer getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<String> getFolders() {
        return folders;
    }
}
