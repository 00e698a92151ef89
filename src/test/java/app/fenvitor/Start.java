/*
 * Logs in with the username and password system properties, then polls through Host.until,
 * printing a one-line view of the screen each time it changes. It ends when Connected, or when
 * back on the form after the connection screen or a dialog has appeared. After 30 s until gives
 * up, and its result is ignored.
 */
package app.fenvitor;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the host: runs the stand-ins, logs in as -Dusername and
 * -Dpassword, and prints the screen as it changes until connected or back at the login form.
 * Left out of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Host host = new Host();
    private String screen = "";
    private boolean connectionShown;

    @Test
    public void start() throws Exception {
        host.login(System.getProperty("username"), System.getProperty("password"));
        host.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String now = host.onLoginForm() ? "Login form" + (dialog == null ? "" : ": " + shadowOf(dialog).getMessage())
                    : String.join(" | ", host.text(R.id.status), host.text(R.id.speedlimit),
                            host.text(R.id.expiry), "Operator: " + host.text(R.id.operator));
            if (!now.equals(screen)) {
                System.out.println(screen = now);
            }
            // Without this flag, the form that is still visible before the login answer arrives
            // would end the run at once.
            connectionShown |= !host.onLoginForm();
            return host.text(R.id.status).equals("Connected") || host.onLoginForm() && (connectionShown || dialog != null);
        });
    }
}
