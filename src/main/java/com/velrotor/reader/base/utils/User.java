/*
 * getClient reads the user_client string. getUserId reads the stored id from the "user"
 * preferences; on the first call it creates a random UUID and saves it, so later calls return the
 * same id.
 */
package com.velrotor.reader.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.base.ContextHolder;
import com.velrotor.reader.base.R;

import java.util.UUID;

/** The app's client and the user's id, made once per installation. */
public class User {

    public static String getClient() {
        return ContextHolder.getInstance().getAppResources().getString(R.string.user_client);
    }

    public static String getUserId() {
        SharedPreferences prefs = ContextHolder.getInstance().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() saves asynchronously, and the new id is returned straight away.
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }
}
