/*
 * Shows and drives one VPN session, from connect through to logout. When the activity is created,
 * a VPNConnector is built. Its bind hook starts a connection from server details stored in the
 * "serverResponserbForest" preferences. Its onUpdate hook checks expiry, closes the fragment when
 * the state changes to 6, refreshes the labels and arms a connecting timeout. Timeouts report the
 * server as blocked and then log out; logout posts to the backend through the host LoginActivity,
 * clears the stored server details and removes the fragment. One Handler carries every delayed
 * callback, and isStopped defers removal until the fragment is started again.
 */
package app.fenvitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fenvitor.Constants.RainbowConstants;
import app.fenvitor.api.GrantPermissionsActivity;
import app.fenvitor.core.OpenVpnService;
import app.fenvitor.core.ProfileManager;
import app.fenvitor.core.VPNConnector;
import app.fenvitor.fragments.FeedbackFragment;
import app.fenvitor.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ConnectionFragment extends Fragment {
    private static final String TAG = "ConnectionFragment";
    private TextView mText;
    private VPNConnector connector;
    Context ctx;
    /**
     * Starts at 6, the state updateUI shows as "Disconnected", so a first update already at 6 does
     * not close the fragment; only a change into 6 does.
     */
    private int lastConnectionState = 6;
    private UserPreferences cache;
    String network_selected;
    private TextView expiryDate, speedLimit,uploadspeedLimit;
    private TextView operator;
    /**
     * True from construction until onStart, and again after onStop; closeFragmentIfStarted reads
     * it to choose between closing now and setting shouldCloseFragmentOnStarted.
     */
    private boolean isStopped = true;
    private boolean shouldCloseFragmentOnStarted = false;
    /**
     * Guards setOrRemoveConnectingTimeout so that repeated state-4 updates post the connecting
     * timeout once instead of stacking callbacks.
     */
    private boolean isConnecting = false;
    private Handler handler;
    private Utils utils = new Utils();
    /**
     * Static, so the values written by connectToServer outlive this fragment instance and other
     * classes can read them without a reference to it.
     */
    public static String serverUsername = "";
    public static String serverPassword="";
    /**
     * Shown in the bandwidth label for every state updateUI handles except 5, when there is no
     * live byte count.
     */
    private static final String MESSAGE_BANDWIDTH = "↓ 0 bit/s 0 B - ↑ 0bit/s 0 B";
    /**
     * Posted by startVPN 10000 ms after the permission activity is launched; timeout() then
     * reports only if the service is missing or not at state 5.
     */
    private Runnable timeoutCallback = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };

    /**
     * Posted by setOrRemoveConnectingTimeout when state 4 begins and removed on any other state,
     * so it fires only if the connection stays at 4 for 10000 ms.
     */
    private Runnable connectingTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };

    /** The active-user check posted by runOnce, or null. */
    private Runnable activeUserCallback;

    /**
     * Posted 2000 ms after stopVPN asks the service to stop. Forcing state 6 makes the next
     * onUpdate pass through logoutIfStateBecameDisconnected, which closes the fragment; with no
     * service the fragment is closed directly.
     */
    private Runnable setDisconnectedStateCallback = new Runnable() {
        @Override
        public void run() {
            if (connector != null) {
                    OpenVpnService vpnService = connector.service;
                if (vpnService != null) {
                    vpnService.setConnectionState(6);
                } else {
                    closeFragment();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preferences read and system-service lookup below goes through this cached context,
        // so it must be set before onActivityCreated calls runOnce.
        ctx = getActivity();
        // Created with the no-argument constructor, so it uses the looper of the thread running
        // onCreate, and every delayed callback posted through it runs there.
        handler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connection_scr_fenvitor, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // runOnce only schedules the delayed active-user check; an exception here is logged so
        // that the connector setup below still runs.
        try {
            runOnce();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE);
        // Read once and captured by the connector, so later changes to realExpiryDate are not seen
        // by onUpdate; an empty value makes the parse in checkExpiration fail and no expiry logout
        // happens.
        String  expiryTime  = sharedPreferences.getString("realExpiryDate", "");
        connector = new VPNConnector(getActivity(),true) {

            @Override
            public void onUpdate(OpenVpnService vpnService) {
                int vpnServiceState = vpnService.getConnectionState();
                Log.d(TAG, "onUpdate: " + vpnServiceState);

		// Each update runs all four steps in this order, so an expiry logout can start while the
		// labels are still refreshed with the current state.
		checkExpiration(expiryTime);
                logoutIfStateBecameDisconnected(vpnServiceState);
                updateUI(vpnServiceState);
                setOrRemoveConnectingTimeout(vpnServiceState);
            }


            @Override
            protected void onVpnServiceBound(OpenVpnService vpnService) {
                try {
                    // Connects when no service is bound or the bound one is not at state 5, so
                    // rebinding to a live connection does not start a second one.
                    if (vpnService == null) {
                        connectToServer();
                    } else if (vpnService.getConnectionState() != 5) {
                        connectToServer();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }

        };

    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cache = UserPreferences.getInstance(getContext());
        Button logoutButton = view.findViewById(R.id.logout);
        // Kept for reportBlockedVpn, which sends it as the "telecom" field.
        network_selected = cache.getString("pre_selected_network", "");
        expiryDate = view.findViewById(R.id.expiry);
        speedLimit = view.findViewById(R.id.speedlimit);
        mText = view.findViewById(R.id.status);
        operator = view.findViewById(R.id.operator);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disconnectVpnAndLogout();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disconnectVpnAndLogout();
            }
        });

        // Shows the stored expiryDate text as is; the realExpiryDate value read in
        // onActivityCreated is the one compared with the clock.
        SharedPreferences serverPreferences = ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE);
        expiryDate.setText("Expiry Date: "+ serverPreferences.getString("expiryDate", ""));
        setOperatorState();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The connector is created in onActivityCreated and released here together with the views
        // its updates write to.
        connector.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeout, stop and active-user callbacks are removed so none of them runs against
        // a destroyed fragment.
        handler.removeCallbacks(timeoutCallback);
	handler.removeCallbacks(connectingTimeoutCallback);
        handler.removeCallbacks(setDisconnectedStateCallback);
        handler.removeCallbacks(activeUserCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        // Carries out a close that closeFragmentIfStarted deferred while the fragment was stopped,
        // so the removal happens once it is visible again.
        if (shouldCloseFragmentOnStarted) {
            shouldCloseFragmentOnStarted = false;
            closeFragment();
        }
    }

    /**
     * logOut only sends its request, which completes later on its own callback; stopVPN then tears
     * down the tunnel right away.
     */
    private void disconnectVpnAndLogout(){
        logOut();
        stopVPN();
    }

    private void handleNewVPNEntry(String content) {
        try {
            // All whitespace is stripped, so content made only of spaces or newlines counts as
            // empty and starts nothing.
            content = content.replaceAll("\\s", "");
            if (!content.equals("")) {
                FeedbackFragment.recordProfileAdd(ctx);
                // Any exception from profile creation or the launch is caught below, and no
                // connection starts.
                VpnProfile vpnProfile = ProfileManager.create(content);
                startVPN(vpnProfile);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(ctx, GrantPermissionsActivity.class);
        // GrantPermissionsActivity receives the profile through an extra whose key is the package
        // name followed by ".UUID".
        intent.putExtra(ctx.getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        handler.postDelayed(timeoutCallback, 10000);
    }


    /**
     * Closes only on the transition into 6: for example, 5 followed by 6 closes, while 6 followed
     * by 6 does nothing, so repeated disconnected updates never close twice.
     */
    private void logoutIfStateBecameDisconnected(int vpnServiceState) {
        if ((vpnServiceState != lastConnectionState) && (vpnServiceState == 6)) {
            closeFragment();
        }
        lastConnectionState = vpnServiceState;
    }

    private void updateUI(int state) {
    // The "vpnconnected" flag in userDetails is written only for states 5 and 6; other states, and
    // any state not listed here, leave the flag and, for unlisted states, the labels unchanged.
    SharedPreferences sharedPreferences = ctx.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        if (state == 5) {
	 sharedPreferences.edit().putBoolean("vpnconnected", true).apply();
            mText.setText("Connected");
            // Only the connected state shows a live byte count; the other listed states reset the
            // label to MESSAGE_BANDWIDTH.
            String byteCountMessage = connector.getByteCountSummary();
            speedLimit.setText(byteCountMessage);
        }else if (state == 6) {
            sharedPreferences.edit().putBoolean("vpnconnected", false).apply();
            mText.setText("Disconnected");
            speedLimit.setText(MESSAGE_BANDWIDTH);
        } else if (state == 4) {
            mText.setText("Connecting...");
            speedLimit.setText(MESSAGE_BANDWIDTH);
        }else if (state == 1) {
            mText.setText("Authenticating...");
            speedLimit.setText(MESSAGE_BANDWIDTH);
        } else if (state == 3) {
            mText.setText("Authenticated");
            speedLimit.setText(MESSAGE_BANDWIDTH);
        }
    }

    /**
     * For example, updates 4, 4, 4 post one callback; a following 5 clears the flag and removes
     * it, and a later 4 arms a fresh 10000 ms window.
     */
    private void setOrRemoveConnectingTimeout(int state) {
        if (state == 4) {
            if (!isConnecting) {
                isConnecting = true;
                handler.postDelayed(connectingTimeoutCallback, 10000);
                Log.d(TAG, "setConnectingTimeout");
            }
        } else {
            isConnecting = false;
            handler.removeCallbacks(connectingTimeoutCallback);
        }
    }

    private void stopVPN() {
        OpenVpnService vpnService = connector.service;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        // Cleared before the stop request, so the flag reads false even if no further update
        // arrives.
        sharedPreferences.edit().putBoolean("vpnconnected", false).apply();
        if (vpnService != null) {
            vpnService.stopVPN();
            handler.postDelayed(setDisconnectedStateCallback, 2000);
        } else {
            closeFragment();
        }
    }

    /**
     * Returns false when the connectivity service or Wi-Fi info is unavailable; a Wi-Fi link that
     * is still connecting already counts as true.
     */
    private Boolean isWifiConnected() {
        ConnectivityManager connectivityManager =(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                return wifi.isConnectedOrConnecting();
            }
        }
        return false;
    }

    private void connectToServer() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String password= sharedPreferences.getString("password", "");
        String username= sharedPreferences.getString("username", "");

        SharedPreferences serverPreferences = ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE);
        String serverIp = serverPreferences.getString("serverIp", "");
        String serverusername = serverPreferences.getString("serverusername", "");
        String serverpassword = serverPreferences.getString("serverpassword", "");


        // Proceeds if any one of the three values is non-empty; handleNewVPNEntry then does
        // nothing when serverIp alone is empty.
        if (!password.equals("")  || !username.equals("")   || !serverIp.equals("") ) {
            // The server credentials are published through the static fields before the profile is
            // created from serverIp.
            serverUsername = serverusername ;
            serverPassword = serverpassword;
            handleNewVPNEntry( serverIp);
        }
    }

    private void logOut() {
        // Without a base URL, no request is sent and the fragment is closed directly.
        if (RainbowConstants.BASE_URL != null) {
            RequestBody requestBody = getMultipartBodyBuilder()
                    .addFormDataPart("endpoint", RainbowConstants.BASE_URL)
                    .addFormDataPart("auth_token", getAuthToken())
                    .addFormDataPart("route", "logout")
                    .build();

            post(RainbowConstants.BASE_URL, requestBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure still closes the fragment, so the user returns to the
                    // login form.
                    closeFragmentIfStarted();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-2xx status skips the body; a JSON "success" of false shows the
                        // server's error_message through the host activity.
                        if (response.isSuccessful() ) {
                            JSONObject jsonContent = new JSONObject(response.body().string());
                            if (!jsonContent.getBoolean("success")) {
                                String error_message = jsonContent.getString("error_message");
                                showErrorDialog(error_message);
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Use 'finally' to ensure the following code is executed even if an exception occurs
                        if (ctx == null) {
                            // Whatever the response or parse outcome, the stored server details
                            // are cleared when a context exists, and the close happens now or is
                            // deferred.
                            closeFragmentIfStarted();
                        } else {
                            ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE).edit().clear().apply();
                            closeFragmentIfStarted();
                        }
                    }

                }
            });
        } else {
            closeFragmentIfStarted();
        }
    }


    /**
     * Returns an empty string when the key is absent or the read throws.
     */
    private String getAuthToken(){
        String authtoken="";
        try{

            SharedPreferences sharedPreferences = ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE);
            authtoken = sharedPreferences.getString("authtoken", "");
        }catch (Exception e){
            e.printStackTrace();
        }
        return authtoken;
    }




    /**
     * Parses text in the pattern yyyy-MM-dd HH:mm:ss as GMT; once the device clock passes that
     * instant, every onUpdate starts a logout.
     */
    private void checkExpiration(String expiryDate){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date parsedDate = sdf.parse(expiryDate);
            Date currentDate = new Date();
            if (currentDate.after(parsedDate)) {
                disconnectVpnAndLogout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the current server IP together with the Wi-Fi flag, token and selected network;
     * every outcome of the request ends in logout.
     */
    private void reportBlockedVpn() {

        SharedPreferences sharedPreferences = ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE);
        String   authToken = sharedPreferences.getString("authtoken", "");
        String   serverIp = sharedPreferences.getString("serverIp", "");
        if (RainbowConstants.BASE_URL != null) {
            RequestBody requestBody = getMultipartBodyBuilder()
                    .addFormDataPart("blocked_server_ip", serverIp)
                    .addFormDataPart("wifi", isWifiConnected().toString())
                    .addFormDataPart("auth_token", authToken)
                    .addFormDataPart("endpoint", RainbowConstants.BASE_URL)
                    .addFormDataPart("route", "report_blocked_ip")
                    .addFormDataPart("telecom", network_selected)
                    .build();
            post(RainbowConstants.BASE_URL, requestBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    disconnectVpnAndLogout();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Unlike logOut, the HTTP status is not checked here; the body is parsed
                        // whatever it is.
                        JSONObject jsonContent = new JSONObject(response.body().string());
                        if (!jsonContent.getBoolean("success")) {
                            String error_message = jsonContent.getString("error_message");
                            showErrorDialog(error_message);
                        }
                    } catch (Exception e) {} finally {
                        disconnectVpnAndLogout();
                    }
                }
            });
        }
    }

    /**
     * Called by both timeout callbacks; a service at state 5 means the connection succeeded and
     * nothing is reported.
     */
    public void timeout() {
        OpenVpnService vpnService = connector.service;
        if (vpnService != null) {
            if (vpnService.getConnectionState() != 5) {
                reportBlockedVpn();
            }
        } else {
            reportBlockedVpn();
        }
    }


    /**
     * The label shows "WIFI" when Wi-Fi is connected or connecting, and otherwise the SIM name
     * from the host activity, which is empty when detached.
     */
    private void setOperatorState() {
        if (isWifiConnected()) {
            operator.setText("WIFI");
        } else {
            operator.setText(getSimName());
        }
    }


    /**
     * Asks the backend whether the account is still active; a "success" of false logs out and
     * stops the VPN, while a failed or unreadable reply is only logged.
     */
    private void activeUser() {
        RequestBody requestBody = getMultipartBodyBuilder()
                .addFormDataPart("endpoint", RainbowConstants.BASE_URL)
                .addFormDataPart("auth_token", getAuthToken())
                .addFormDataPart("route", "is_active_user")
                .build();
        if (RainbowConstants.BASE_URL != null) {
            post(RainbowConstants.BASE_URL, requestBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject jsonContent = new JSONObject(response.body().string());
                        if (!jsonContent.getBoolean("success")) {
                            disconnectVpnAndLogout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    private void runOnce() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final long time = new Date().getTime();
        // A missing key reads as 0, so the first run always qualifies, and Math.abs makes a clock
        // set backwards count as elapsed time. For example, 13 h since the last check gives 13 ≥
        // 12 and posts; toHours truncates, so 11.9 h counts as 11 and does not.
        final long diffInMs = Math.abs(time - prefs.getLong("activeUser", 0));
        long diffInHrs = TimeUnit.MILLISECONDS.toHours(diffInMs);
        if (diffInHrs >= 12) {
            // The check is sent 300000 ms (5 minutes) later, unless the fragment is destroyed
            // first. The timestamp is saved before the request, so at most one request is sent
            // per 12 h whatever its result.
            activeUserCallback = new Runnable() {
                @Override
                public void run() {
                    prefs.edit().putLong("activeUser", time).apply();
                    activeUser();
                }
            };
            handler.postDelayed(activeUserCallback, 300000);
        }
    }

    /**
     * Does nothing once the fragment is detached; otherwise the host is cast to LoginActivity, the
     * same as in every other helper below.
     */
    private void showErrorDialog(Throwable e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).showErrorDialog(e);
        }
    }

    private void showErrorDialog(String e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).showErrorDialog(e);
        }
    }

    /**
     * When stopped, the close waits for onStart instead of running a fragment transaction on a
     * stopped fragment.
     */
    private void closeFragmentIfStarted() {
        if (!isStopped) {
            closeFragment();
        } else {
            this.shouldCloseFragmentOnStarted = true;
        }
    }

    /**
     * Clears the stored server details, brings back the login form and removes this fragment;
     * commitAllowingStateLoss lets the removal go through even after the activity state has been
     * saved.
     */
    private void closeFragment() {
        if (ctx != null) {
            ctx.getSharedPreferences("serverResponserbForest", Context.MODE_PRIVATE).edit().clear().apply();
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).showLoginForm(true);
            activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Requests go through the host LoginActivity; when detached, no request is sent and
     * httpCallback never runs.
     */
    private void post(String endpoint, RequestBody requestBody, Callback httpCallback) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).post(endpoint, requestBody, httpCallback);
        }
    }

    private String getSimName() {
        FragmentActivity activity = getActivity();
        return activity != null ? ((LoginActivity) activity).getSimName() : "";
    }

    /**
     * Each call returns the builder from the shared Utils instance, and the callers add their form
     * parts to it.
     */
    MultipartBody.Builder getMultipartBodyBuilder() {
        return utils.getMultipartBodyBuilder();
    }
}
