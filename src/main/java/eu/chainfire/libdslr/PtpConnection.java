/*
 * Keeps a per-transport connection identity that lasts across runs in SettingsCache.prefs. The
 * constructor derives a tag from the transport name and builds preference keys from it. initialize
 * then loads or creates a UUID, deletes counter keys that belong to other UUIDs, turns the UUID
 * into a 16-byte GUID and stores the UUID back. Every method holds SettingsCache.lock.
 * resetConnection drops the stored UUID so that initialize creates a new one.
 */
package eu.chainfire.libdslr;

import java.util.Locale;
import java.util.UUID;

/**
 * PTP Connection properties
 * 
 * Encapsulates transport-specific details of the libdslr PTP connection
 * tracking.
 */
public final class PtpConnection {
    private volatile String uuid = null;
    private volatile byte[] guid = null;

    private final ConnectionType transport;
    private final String tag;
    private final String uuidKey;
    private final String counterKeyFormat;
    private final String counterPrefix;

    public PtpConnection(final ConnectionType transport) {
        synchronized (SettingsCache.lock) {
            this.transport = transport;

            String transportString = "NFC";
            if (transport != null) {
                transportString = transport.toString();
            }
            // Only the text after the first underscore is kept, so a name like X_USB gives the tag
            // USB. A null transport gives NFC.
            int ix = transportString.indexOf('_');
            if (ix != -1) {
                transportString = transportString.substring(ix + 1);
            }
            tag = transportString;
            uuidKey = String.format(Locale.ENGLISH, "PTP_CONNECTION_UUID_%s",
                    tag);
            counterPrefix = String.format(Locale.ENGLISH,
                    "PTP_CONNECTION_COUNTER_%s_", tag);
            // Both placeholders are filled later: first the UUID, then a second value.
            counterKeyFormat = counterPrefix + "%s_VS_%s";

            initialize();
        }
    }
    
    public final String getUuid() {
        synchronized (SettingsCache.lock) {
            return uuid;
        }
    }

    public final byte[] getGuid() {
        synchronized (SettingsCache.lock) {
            return guid;
        }
    }

    private void initialize() {
        synchronized (SettingsCache.lock) {
            uuid = SettingsCache.prefs.getString(uuidKey, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
            }
            // Upper-casing keeps the counter-key prefix built from the UUID consistent between
            // runs.
            uuid = uuid.toUpperCase(Locale.ENGLISH);

            // Formatting with the UUID and an empty second value gives the key prefix of counters
            // for the current UUID. Any other counter key for this tag is removed.
            String prefix = String.format(Locale.ENGLISH, counterKeyFormat,
                    uuid, "");
            for (String key : SettingsCache.prefs.getAll().keySet()) {
                if (key.startsWith(counterPrefix)
                        && !key.startsWith(prefix)) {
                    SettingsCache.prefs.edit().remove(key).commit();
                }
            }
            
            // @formatter:off
            int byteIndexes[] = { 0,  2,  4,  6,  9, 11, 14, 16, 19,  21,  24,  26, 28, 30, 32,  34 };
            // @formatter:on
            guid = new byte[byteIndexes.length];
            // Each index points at a two-hex-digit pair in the 36-character UUID text and skips
            // the hyphens at 8, 13, 18 and 23. For example, index 9 parses characters 9 and 10,
            // which follow the first hyphen.
            for (int i = 0; i < byteIndexes.length; i++) {
                int ix = byteIndexes[i];
                guid[i] = (byte) Integer.parseInt(uuid.substring(ix, ix + 2),
                        16);
            }

            // @formatter:off
            PtpDeviceFinder.log(String.format(Locale.ENGLISH, "[%s] Connection UUID: %s", tag, uuid));
            PtpDeviceFinder.log(String.format(Locale.ENGLISH, "[%s] Connection GUID: %02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                    tag,
                    guid[0], guid[1], guid[2], guid[3],
                    guid[4], guid[5],
                    guid[6], guid[7],
                    guid[8], guid[9],
                    guid[10], guid[11], guid[12], guid[13], guid[14], guid[15]));
            // @formatter:on

            SettingsCache.prefs.edit().putString(uuidKey, uuid).commit();
        }
    }

    public final long getSessionCounter() {
        synchronized (SettingsCache.lock) {
            // The counter is a constant and reads no stored value: 1 when a transport is set, 65
            // when it is null.
            long t = 1;
            if (transport == null) {
                t += 64;
            }
            PtpDeviceFinder.log(String.format(Locale.ENGLISH,
                    "[%s] Session Counter: %d", tag, t));
            return t;
        }
    }

    public final void resetConnection() {
        synchronized (SettingsCache.lock) {
            // With the stored key gone, initialize generates a fresh random UUID. The old UUID's
            // counter keys then no longer match and are deleted.
            SettingsCache.prefs.edit().remove(uuidKey).commit();
            initialize();
        }
    }
}
