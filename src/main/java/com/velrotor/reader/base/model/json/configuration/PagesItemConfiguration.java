/*
 * One page of a tabbar item as read from the configuration: its title and its modules.
 * ModuleConfiguration's adapter keeps each module as raw JSON.
 */
package com.velrotor.reader.base.model.json.configuration;

import com.velrotor.reader.base.model.json.modules.ModuleConfiguration;

import java.io.Serializable;
import java.util.List;

public class PagesItemConfiguration implements Serializable {
    private String title;
    private List<ModuleConfiguration> modules;

    public String getTitle() {
        return title;
    }

    public List<ModuleConfiguration> getModules() {
        return modules;
    }
}
