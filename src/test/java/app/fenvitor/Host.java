/*
 * A JUnit rule that, before each test, starts AccountServer and VpnServer on fixed ports with the
 * accounts file, routes every bind of OpenVpnService to one service instance, and launches
 * LoginActivity. After each test it stops the engine and both servers. Tests drive the screen with
 * login, then poll with until, which in each round also answers the VPN consent screen and
 * delivers service starts.
 */
package app.fenvitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.fenvitor.Constants.RainbowConstants;
import app.fenvitor.api.GrantPermissionsActivity;
import app.fenvitor.core.OpenVpnService;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AccountServer;
import stubs.VpnServer;

/**
 * Robolectric as the host: runs the stand-ins, LoginActivity and the real OpenVpnService, and does
 * Android's part (binding, the user's VPN consent, starting the service, the main looper).
 */
class Host extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one service instance per test; every bind and start command reaches it, so tests read
     * its state directly.
     */
    final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
    AccountServer accountServer;
    VpnServer vpnServer;
    LoginActivity activity;
    private Activity grantPermissions;

    @Override
    protected void before() throws IOException {
        List<String[]> accounts = AccountServer.accounts();
        accountServer = new AccountServer(AccountServer.PORT, accounts);
        vpnServer = new VpnServer(AccountServer.VPN_PORT, accounts);
        // A plain intent has no SERVICE_INTERFACE action, so onBind returns LocalBinder, the
        // binder VPNConnector casts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click runs the listener at once, but the answer comes on an OkHttp thread, so
        // callers must poll with until.
        activity.findViewById(R.id.login).performClick();
    }

    /** Logs in and waits for the connection screen. */
    void showConnection(String user, String password) throws InterruptedException {
        login(user, password);
        assertTrue(until(() -> connectionScreen() != null));
    }

    ConnectionFragment connectionScreen() {
        return (ConnectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    boolean onLoginForm() {
        return activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE && connectionScreen() == null;
    }

    String text(int id) {
        TextView view = activity.findViewById(id);
        // A missing view reads as empty text, so predicates may look before the connection screen
        // exists.
        return view == null ? "" : view.getText().toString();
    }

    String stored(String key) {
        return activity.getSharedPreferences(RainbowConstants.SERVER_RESPONSE, 0).getString(key, "");
    }

    void idleFor(Duration duration) {
        // Advances the main looper's fake clock and runs every task due by then, so delayed posts
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    boolean until(BooleanSupplier done) throws InterruptedException {
        return until(30000, done);
    }

    /** Runs the main looper in real time until done (true) or the time is up (false). */
    boolean until(long millis, BooleanSupplier done) throws InterruptedException {
        // Each round idles 10 ms of fake time and sleeps 10 ms of real time, so OkHttp and engine
        // threads make progress and their posts run; a limit of 30000 ms gives about 3000 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idleFor(Duration.ofMillis(10));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && new ComponentName(app, GrantPermissionsActivity.class).equals(started.getComponent())) {
                grantPermissions = Robolectric.buildActivity(GrantPermissionsActivity.class, started).setup().get();
            } else if (started != null) {
                // Any other activity start is taken as the consent screen launched by
                // GrantPermissionsActivity and answered RESULT_OK, so grantPermissions must have
                // been built in an earlier round.
                shadowOf(grantPermissions).receiveResult(started, Activity.RESULT_OK, null);
            }
            Intent command = shadowOf(app).getNextStartedService();
            // Robolectric records each bindService as a started service too: deliver only real starts.
            if (command != null && command.hasExtra(app.getPackageName() + ".UUID")) {
                // startService only records the intent under Robolectric, so the rule calls
                // onStartCommand itself.
                service.onStartCommand(command, 0, 1);
            }
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void after() {
        service.stopVPN();
        accountServer.close();
        vpnServer.close();
    }
}
