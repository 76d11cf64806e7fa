/*
 * Gson-filled info_button entry of a tabbar item; it holds only the icon name.
 */
package com.velrotor.reader.base.model.json.configuration;

import java.io.Serializable;

public class InfoButtonConfiguration implements Serializable {
    /** A drawable name. */
    private String icon;

    public String getIcon() {
        return icon;
    }
}
