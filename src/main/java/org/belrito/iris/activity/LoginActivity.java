/*
 * Reads the server address, user name and password, checks them, splits the address into a server
 * root and an actions path, and starts the login on the app's AppInitializer. The fields are
 * prefilled from saved preferences, where the address is kept as those same two parts. The login
 * runs on the initializer's io scheduler and reports back on the main thread: success only
 * dismisses the progress dialog, while failure logs the error and shows its message under the
 * form. Every attempt first clears the XSI session.
 */
package org.belrito.iris.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.LoginInfo;
import com.bt.btcloudvoice.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.UpgradeManager;
import org.belrito.iris.contacts.XsiSessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Sign-in screen: takes the XSI server address (such as "https://xsp.example.com/xsi-actions"),
 * the user name and the password, and hands them to the login flow, which opens the home screen
 * once the server accepts them.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private EditText serverText;
    private EditText userText;
    private EditText passwordText;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_login, savedInstanceState);
        getUiControls(null);
        // The upgrade check runs on every creation of the screen, before any sign-in is tried.
        UpgradeManager.getInstance().showMandatoryUpgradeDialogIfDue(this);
    }

    @Override
    public void getUiControls(View rootView) {
        serverText = findViewById(R.id.login_server);
        userText = findViewById(R.id.login_user);
        passwordText = findViewById(R.id.login_password);
        errorText = findViewById(R.id.login_error);
        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> login());

        // The saved root and actions path are joined back into one address, the same form login()
        // splits; with no saved root the field stays empty even if a path was saved.
        String server = PreferenceUtil.getStringValue("uServerAdd", "");
        if (!TextUtils.isEmpty(server)) {
            serverText.setText(server + PreferenceUtil.getStringValue("uAction", ""));
        }
        userText.setText(PreferenceUtil.getUserName());
    }

    private void login() {
        String address = serverText.getText().toString().trim();
        String user = userText.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        String password = passwordText.getText().toString();
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            errorText.setText(R.string.login_fields_required);
            return;
        }
        // The address splits into the server root (scheme and host) and the actions path.
        Uri uri = Uri.parse(address);
        // A bare host such as "xsp.example.com" parses as a relative URI with no scheme or
        // authority, so it is rejected here.
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getEncodedAuthority())) {
            errorText.setText(R.string.login_invalid_server);
            return;
        }
        String root = uri.getScheme() + "://" + uri.getEncodedAuthority();
        String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
        LoginInfo loginInfo = new LoginInfo(user, password, root, path, false);

        errorText.setText("");
        AppUtils.showProgress(this, getString(R.string.login_signing_in));
        // A new login starts from an empty session, so no request manager of an earlier attempt
        // is reused.
        XsiSessionManager.getInstance().clearSession(true);
        AppInitializer initializer = ((IrisApp) getApplication()).getAppInitializer();
        // The subscription is kept on the initializer; the home screen is opened by the login flow
        // itself, not by this success handler.
        initializer.setLoginDisposable(initializer.startLogin(this, loginInfo)
                .subscribeOn(initializer.ioScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> AppUtils.dismissProgress(), error -> onLoginFailed(error)));
    }

    private void onLoginFailed(Throwable error) {
        Logger.error(TAG, "Login failed", error);
        AppUtils.dismissProgress();
        // An error that wraps another shows the inner one's message; with no message, the class's
        // simple name, such as "IOException", is shown instead.
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        errorText.setText(getString(R.string.login_failed, cause.getMessage() != null ? cause.getMessage()
                : cause.getClass().getSimpleName()));
    }
}
