/*
 * VpnService.prepare returns null when consent is already held, and onActivityResult is then
 * called directly with RESULT_OK; otherwise the system consent screen reports there. On consent
 * the UUID extra is copied from the launching intent into the service's start intent; on refusal
 * nothing starts, and the activity finishes either way.
 */
package app.fenvitor.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.fenvitor.core.OpenVpnService;

/**
 * Asks the user for VPN consent, then starts OpenVpnService for the profile named by the extra
 * "<package>.UUID", and finishes.
 */
public class GrantPermissionsActivity extends Activity {
    private String uuidExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must equal the key OpenVpnService reads in onStartCommand, or the service finds no
        // profile.
        uuidExtra = getPackageName() + ".UUID";
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(consent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent service = new Intent(this, OpenVpnService.class);
            service.putExtra(uuidExtra, getIntent().getStringExtra(uuidExtra));
            startService(service);
        }
        finish();
    }
}
