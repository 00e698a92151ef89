/*
 * Tests of the connection screen after login: logout, the shown expiry and operator, and the
 * account checks the screen runs. Several tests revoke this device's session by logging the same
 * account in straight through accountServer.answer. They then advance the main looper's fake clock
 * with idleFor so the screen's delayed checks fire.
 */
package app.fenvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public final Host host = new Host();

    private boolean serverHolds(String token) throws Exception {
        // report_blocked_ip succeeds only for a token the server holds, so it shows whether the
        // token is still valid; a success also adds an entry to reports.
        return host.accountServer.answer(Map.of("route", "report_blocked_ip", "auth_token", token)).getBoolean("success");
    }

    /** Logs alice in from another device, which revokes this one's token. */
    private void loginElsewhere() throws Exception {
        // The account server issues a new token and drops the account's old one.
        host.accountServer.answer(Map.of("route", "login", "username", "alice", "password", "wonderland"));
    }

    private void connect() throws Exception {
        host.showConnection("alice", "wonderland");
        assertTrue(host.until(() -> host.text(R.id.status).equals("Connected")));
    }

    @Test
    public void logoutStopsVpnAndRevokesToken() throws Exception {
        connect();
        String token = host.stored("authtoken");
        host.activity.findViewById(R.id.logout).performClick();
        assertTrue(host.until(() -> host.onLoginForm() && host.service.getConnectionState() == 6));
        // The token read before logout must have been revoked on the server.
        assertFalse(serverHolds(token));
        assertEquals("", host.stored("authtoken"));
    }

    @Test
    public void screenShowsExpiryDateAndSimOperator() throws Exception {
        // Set before login, so the connection screen reads it as it opens.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimOperatorName("Fenvi Mobile");
        host.showConnection("alice", "wonderland");
        assertEquals("Expiry Date: 2099-12-31", host.text(R.id.expiry));
        assertEquals("Fenvi Mobile", host.text(R.id.operator));
    }

    @Test
    public void expiredSubscriptionLogsOutAtFirstUpdate() throws Exception {
        // This account's realExpiryDate must be in the past in stubs/accounts.txt, so
        // is_active_user fails and the app logs out.
        host.showConnection("bob", "builder");
        String token = host.stored("authtoken");
        assertTrue(host.until(() -> host.onLoginForm() && host.service.getConnectionState() == 6));
        assertFalse(serverHolds(token));
    }

    @Test
    public void blockedServerOnWifiIsReportedThenLoggedOut() throws Exception {
        // Makes Wi-Fi the connected network, so the operator field reads WIFI and the report's
        // wifi field is true.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the VPN server closed, the engine keeps retrying and no connection forms.
        host.vpnServer.close();
        host.showConnection("alice", "wonderland");
        assertEquals("WIFI", host.text(R.id.operator));
        String token = host.stored("authtoken");
        // Ten seconds of fake time without a connection must be enough for the app to report the
        // server as blocked.
        host.idleFor(Duration.ofSeconds(10));
        assertTrue(host.until(host::onLoginForm));
        Map<String, String> report = host.accountServer.reports.get(0);
        assertEquals("127.0.0.1", report.get("blocked_server_ip"));
        assertEquals("true", report.get("wifi"));
        assertEquals(token, report.get("auth_token"));
    }

    @Test
    public void refusedBlockedReportShowsItsMessage() throws Exception {
        host.vpnServer.close();
        host.showConnection("alice", "wonderland");
        loginElsewhere();
        host.idleFor(Duration.ofSeconds(10));
        assertTrue(host.until(host::onLoginForm));
        // With the token revoked, the report is refused, so AccountServer records nothing and the
        // dialog shows the refusal message.
        assertTrue(host.accountServer.reports.isEmpty());
        assertEquals("Invalid or expired session, please log in again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void inactiveUserIsLoggedOutFiveMinutesAfterScreenOpens() throws Exception {
        connect();
        loginElsewhere();
        // Five minutes of fake time reaches the inactive-user check, which fails for the revoked
        // token.
        host.idleFor(Duration.ofMinutes(5));
        assertTrue(host.until(host::onLoginForm));
    }

    @Test
    public void activeUserIsCheckedAtMostOnceIn12Hours() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putLong("activeUser", System.currentTimeMillis() - Duration.ofHours(11).toMillis()).apply();
        connect();
        loginElsewhere();
        host.idleFor(Duration.ofMinutes(6));
        assertFalse(host.until(3000, host::onLoginForm));
    }
}
