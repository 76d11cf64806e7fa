package com.velrotor.reader.base;

import android.content.Context;

/** Holds the application context and its resources for code that has no context of its own. */
public class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();
    private Context context;
    private AppResources appResources;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        appResources = new AppResources(this.context);
    }

    public Context getContext() {
        return context;
    }

    public AppResources getAppResources() {
        return appResources;
    }
}
