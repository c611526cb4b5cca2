package com.core.ssvapp.data;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Settings shared with the player, kept in the same "SETTING_PRES" preferences the service uses.
 */
@Singleton
public class AppDataManager {
    private final SharedPreferences preferences;

    @Inject
    public AppDataManager(Context context) {
        preferences = context.getSharedPreferences("SETTING_PRES", Context.MODE_PRIVATE);
    }

    public boolean isToolbarEnabled() {
        return preferences.getBoolean("SETTING_TOOLBAR", true);
    }
}
