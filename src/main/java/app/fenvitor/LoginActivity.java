/*
 * Sends the typed user name and password as a multipart form to the account server. On a
 * successful answer it saves the returned server details and the credentials in private
 * preferences, hides the form and adds ConnectionFragment. The HTTP callback runs on an OkHttp
 * thread, so every view change and dialog goes through runOnUiThread. onCreate must run first,
 * because the request URL and its endpoint field both read the BASE_URL it sets.
 */
package app.fenvitor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.fenvitor.Constants.RainbowConstants;
import app.fenvitor.util.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The launcher: the login form, then ConnectionFragment for the server the login assigns. Its
 * public members may be called from any thread; views are touched on the UI thread only.
 */
public class LoginActivity extends FragmentActivity {
    /**
     * Keys copied, in this order, from the login answer into the SERVER_RESPONSE preferences;
     * JSONObject.getString throws if any one of them is absent.
     */
    private static final String[] SERVER_DETAILS = {RainbowConstants.SERVER_IP,
            RainbowConstants.SERVER_USERNAME, RainbowConstants.SERVER_PASSWORD,
            RainbowConstants.AUTH_TOKEN, RainbowConstants.EXPIRY_DATE, RainbowConstants.REAL_EXPIRY_TIME};
    private final OkHttpClient client = new OkHttpClient();
    private View loginForm;
    private EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RainbowConstants.BASE_URL = getString(R.string.base_url);
        setContentView(R.layout.activity_login);
        loginForm = findViewById(R.id.login_form);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        final String name = username.getText().toString();
        final String pass = password.getText().toString();
        // The server picks its action from the route field; endpoint repeats the URL the form is
        // posted to.
        RequestBody requestBody = new Utils().getMultipartBodyBuilder()
                .addFormDataPart("endpoint", RainbowConstants.BASE_URL)
                .addFormDataPart("route", "login")
                .addFormDataPart("username", name)
                .addFormDataPart("password", pass)
                .build();
        post(RainbowConstants.BASE_URL, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A server that can't be reached shows the exception's toString, which begins with
                // its class name, such as ConnectException; the form stays visible.
                showErrorDialog(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The HTTP status is not checked: only the JSON success field decides, and a
                    // body that is not JSON throws into the catch below.
                    JSONObject jsonContent = new JSONObject(response.body().string());
                    if (!jsonContent.getBoolean("success")) {
                        showErrorDialog(jsonContent.getString("error_message"));
                        return;
                    }
                    SharedPreferences.Editor server = getSharedPreferences(RainbowConstants.SERVER_RESPONSE, MODE_PRIVATE).edit();
                    for (String key : SERVER_DETAILS) {
                        server.putString(key, jsonContent.getString(key));
                    }
                    // A missing key throws before this apply, so the editor is dropped and none of
                    // the details is saved.
                    server.apply();
                    getSharedPreferences("userDetails", MODE_PRIVATE).edit()
                            .putString("username", name).putString("password", pass).apply();
                    // commitAllowingStateLoss still commits if the activity saved its state while
                    // the request was in flight, where commit would throw.
                    runOnUiThread(() -> {
                        showLoginForm(false);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, new ConnectionFragment()).commitAllowingStateLoss();
                    });
                } catch (Exception e) {
                    showErrorDialog(e);
                }
            }
        });
    }

    public void showLoginForm(boolean show) {
        runOnUiThread(() -> loginForm.setVisibility(show ? View.VISIBLE : View.GONE));
    }

    public void showErrorDialog(String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show());
    }

    public void showErrorDialog(Throwable e) {
        showErrorDialog(e.toString());
    }

    public String getSimName() {
        return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimOperatorName();
    }

    public void post(String endpoint, RequestBody requestBody, Callback httpCallback) {
        // enqueue returns at once; OkHttp calls httpCallback later on one of its own threads.
        client.newCall(new Request.Builder().url(endpoint).post(requestBody).build()).enqueue(httpCallback);
    }
}
