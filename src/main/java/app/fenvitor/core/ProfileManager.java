/*
 * Holds every profile created in this process in a static concurrent map keyed by UUID string, so
 * OpenVpnService can resolve the extra GrantPermissionsActivity passes on. Entries are never
 * removed, and an unknown UUID gives null.
 */
package app.fenvitor.core;

import app.fenvitor.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the profiles made in this process, so the service finds them by UUID. */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static VpnProfile create(String serverName) {
        VpnProfile profile = new VpnProfile(serverName);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
