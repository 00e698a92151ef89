/*
 * Each test gets a fresh Host, logs in through the real activity and checks what the user sees and
 * what was stored. The failing cases differ in which server is closed or replaced before login.
 */
package app.fenvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AccountServer;
import stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
/** Logging in, then connecting to the server the login assigns. */
public class LoginTest {
    @Rule
    public final Host host = new Host();

    private String dialogMessage() {
        // Null until some dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void goodLoginStoresServerDetailsAndShowsConnectionScreen() throws Exception {
        host.showConnection("alice", "wonderland");
        // The expected values come from this account's line in stubs/accounts.txt, which
        // AccountServer's login answer copies.
        assertEquals("127.0.0.1", host.stored("serverIp"));
        assertEquals("vpn-alice", host.stored("serverusername"));
        assertEquals("2099-12-31 23:59:59", host.stored("realExpiryDate"));
        // The token is a random UUID per login, so only its presence is checked.
        assertFalse(host.stored("authtoken").isEmpty());
        assertEquals("alice", host.activity.getSharedPreferences("userDetails", 0).getString("username", ""));
        assertFalse(host.onLoginForm());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndKeepsForm() throws Exception {
        host.login("alice", "looking-glass");
        assertTrue(host.until(() -> dialogMessage() != null));
        assertEquals("Wrong user name or password", dialogMessage());
        assertTrue(host.onLoginForm());
        assertEquals("", host.stored("authtoken"));
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        // Closed before login, so the post fails to connect and onFailure shows the exception.
        host.accountServer.close();
        host.login("alice", "wonderland");
        assertTrue(host.until(() -> dialogMessage() != null));
        assertTrue(dialogMessage(), dialogMessage().contains("ConnectException"));
        assertNull(host.connectionScreen());
    }

    @Test
    public void connectsAndShowsTrafficCounts() throws Exception {
        host.showConnection("alice", "wonderland");
        assertTrue(host.until(() -> host.text(R.id.status).equals("Connected")));
        assertEquals(5, host.service.getConnectionState());
        // [1-9]\d* requires non-zero byte totals each way, so at least one exchange took place;
        // the rates may still be 0.
        assertTrue(host.text(R.id.speedlimit), host.text(R.id.speedlimit).matches("↓ \\d+ bit/s [1-9]\\d* B - ↑ \\d+ bit/s [1-9]\\d* B"));
    }

    @Test
    public void refusedVpnCredentialsEndDisconnectedOnLoginForm() throws Exception {
        host.vpnServer.close();
        // The test expects a VpnServer with no accounts to refuse the VPN credentials. The app
        // must then end Disconnected, back on the form, with the stored server details wiped.
        host.vpnServer = new VpnServer(AccountServer.VPN_PORT, List.of());
        host.showConnection("alice", "wonderland");
        assertTrue(host.until(host::onLoginForm));
        assertEquals(6, host.service.getConnectionState());
        assertEquals("", host.stored("serverIp"));
    }
}
