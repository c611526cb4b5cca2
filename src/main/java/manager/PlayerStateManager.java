/*
 * Lazily creates one process-wide holder of the private SETTING_PRES preferences. It writes the
 * service-stopped flag into them with apply, which saves in the background.
 */
package manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerStateManager {
    private static PlayerStateManager instance;
    private final SharedPreferences preferences;

    private PlayerStateManager(Context context) {
        // The application context is kept, so the singleton does not hold on to whichever activity
        // or service asked for it first.
        preferences = context.getApplicationContext().getSharedPreferences("SETTING_PRES", Context.MODE_PRIVATE);
    }

    public static synchronized PlayerStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerStateManager(context);
        }
        return instance;
    }

    public void setServiceStopped(boolean stopped) {
        preferences.edit().putBoolean("SETTING_SERVICE_STOPPED", stopped).apply();
    }
}
