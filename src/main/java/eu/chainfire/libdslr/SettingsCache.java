/*
 * Returns one shared PtpConnection per ConnectionType, plus one for a null type, creating each
 * lazily under a single static lock. The first call also loads the default SharedPreferences from
 * its context, and later calls reuse those preferences whatever context they pass.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SettingsCache {

    static final Object lock = new Object();
    private static volatile PtpConnection[] instances = null;
    static SharedPreferences prefs = null;

    public static PtpConnection getCache(Context context, ConnectionType type) {
        synchronized(lock) {
            // Only the first call's context is used to load the preferences.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }

            if (instances == null) {
                // One slot per ConnectionType value plus an extra slot at the end.
                instances = new PtpConnection[ConnectionType.values().length + 1];
                for(int i=0; i<instances.length; i++) instances[i] = null;
            }

            // The last slot holds the instance for a null type
            int idx = (type == null ? instances.length - 1 : type.ordinal());
            // Connections are created on first request and kept for the life of the process, so
            // every caller asking for the same type gets the same object.
            if (instances[idx] == null) {
                instances[idx] = new PtpConnection(type);
            }

            return instances[idx];
        }
    }

}
