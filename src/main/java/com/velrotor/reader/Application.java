/*
 * Initialises ContextHolder with the application as the process starts, so static helpers that
 * read it work, and forwards its AppResources to callers.
 */
package com.velrotor.reader;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.ContextHolder;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.getInstance().init(this);
    }

    public static AppResources getAppResources() {
        return ContextHolder.getInstance().getAppResources();
    }
}
