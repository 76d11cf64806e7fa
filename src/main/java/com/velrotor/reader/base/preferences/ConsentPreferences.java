package com.velrotor.reader.base.preferences;

import android.content.Context;

import com.velrotor.reader.base.ContextHolder;

/** The user's consent per purpose (e.g. "targeting"), stored in the "consent_preferences" file. */
public class ConsentPreferences {
    private static final ConsentPreferences INSTANCE = new ConsentPreferences();

    public static ConsentPreferences getInstance() {
        return INSTANCE;
    }

    public boolean hasConsent(String purpose) {
        return ContextHolder.getInstance().getContext()
                .getSharedPreferences("consent_preferences", Context.MODE_PRIVATE).getBoolean(purpose, false);
    }
}
