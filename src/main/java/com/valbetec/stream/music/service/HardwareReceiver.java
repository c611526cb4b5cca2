/*
 * BroadcastReceiver that turns system broadcasts into calls on a single HardwareListener. register
 * listens on the context given at construction, and unregister must later run on that same
 * context. A close-system-dialogs broadcast is split by its reason extra into home key or recent
 * apps; any other reason is ignored.
 */
package com.valbetec.stream.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener of the home key, the recent-apps key and the screen going off, on and
 * unlocked.
 */
public class HardwareReceiver extends BroadcastReceiver {
    private final Context context;
    private HardwareListener listener;

    public interface HardwareListener {
        void onHomePressed();

        void onRecentAppsPressed();

        void onScreenOff();

        void onScreenOn();

        void onUserPresent();
    }

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    /**
     * Must be set before register, because onReceive calls the listener with no null check.
     */
    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off are delivered only to receivers registered in code, not to ones
        // declared in the manifest.
        context.registerReceiver(this, filter);
    }

    public void unregister() {
        // Throws IllegalArgumentException if this receiver is not currently registered.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason)) {
                listener.onHomePressed();
            } else if ("recentapps".equals(reason)) {
                listener.onRecentAppsPressed();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            listener.onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            listener.onScreenOn();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            listener.onUserPresent();
        }
    }
}
