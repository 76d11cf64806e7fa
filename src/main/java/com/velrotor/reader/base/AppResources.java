/*
 * Wraps a Context to read resources by id or by name and to read the app's own package
 * information. Each version call fetches the package info anew, and getAppId reads the app_id
 * string.
 */
package com.velrotor.reader.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The app's own resources and package information. */
public class AppResources {
    private final Context context;

    public AppResources(Context context) {
        this.context = context;
    }

    public boolean getBoolean(int id) {
        return context.getResources().getBoolean(id);
    }

    public String getString(int id) {
        return context.getString(id);
    }

    public String[] getStringArray(int id) {
        return context.getResources().getStringArray(id);
    }

    /**
     * Returns 0 when no resource matches the name, type and package.
     */
    public int getIdentifier(String name, String defType, String defPackage) {
        return context.getResources().getIdentifier(name, defType, defPackage);
    }

    public int getAppVersion() {
        return packageInfo().versionCode;
    }

    public String getAppVersionName() {
        return packageInfo().versionName;
    }

    public String getAppId() {
        return getString(R.string.app_id);
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package name is not expected to fail, so a miss becomes an
            // unchecked exception that wraps the original instead of a checked one.
            throw new IllegalStateException(e);
        }
    }
}
