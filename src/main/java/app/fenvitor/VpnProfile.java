/*
 * Pairs a server address with a random UUID fixed at construction; ProfileManager files each
 * profile under that UUID's string form.
 */
package app.fenvitor;

import java.util.UUID;

/** A VPN connection to one server, found again by its UUID. */
public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    /** The server's address, host[:port]. */
    public final String mServerName;

    public VpnProfile(String serverName) {
        mServerName = serverName;
    }

    public UUID getUUID() {
        return uuid;
    }
}
