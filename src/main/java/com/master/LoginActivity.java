/*
 * Shows a login form, checks its fields and sends a login request through PageDataRequest, taking
 * the outcome from the PageDataResponse singleton, which it listens to only while resumed.
 * onCreate builds the views through initView, which also sets mCtx for every later dialog and
 * toast. onResume registers the listener and may auto-login from the stored current account, and
 * onPause unregisters it. On success the typed account is stored and MainActivity replaces this
 * screen; on error the message appears as a toast.
 */
package com.master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.master.context.AccountInfo;
import com.master.context.AccountInfo.AccountHelper;
import com.master.context.Helper;
import com.master.net.PageDataRequest;
import com.master.net.PageDataResponse;

import org.json.JSONObject;

public class LoginActivity extends Activity implements PageDataResponse.PageDataListener {

    /**
     * Wraps an error message so OnErrorReceived can hand it to runOnUiThread and show it as a long
     * toast.
     */
    private class ErrorDisplay implements Runnable {

        private String mErrMsg;

        ErrorDisplay(String errMsg) {
            mErrMsg = errMsg;
        }

        public void run() {
            Toast.makeText(mCtx, mErrMsg,
                    Toast.LENGTH_LONG).show();
        }
    }

    private static final String TAG = "LoginActivity";

    private TextView mAccountNameTextView;
    private TextView mServerNameTextView;
    private TextView mAccountSuiteTextView;
    private TextView mUserNameTextView;
    private TextView mPasswordTextView;

    private Button mBtnLogin;
    private Button mBtnCancel;

    /**
     * This screen, set by initView; it is not kept once the screen is gone.
     */
    private Context mCtx;

    private PageDataResponse mResponseHandler;

    private View.OnClickListener mLoginBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String server = mServerNameTextView.getText()
                    .toString();
            String accountSuite = mAccountSuiteTextView.getText()
                    .toString();
            String username = mUserNameTextView.getText().toString();
            String password = mPasswordTextView.getText().toString();

            // Fields are checked in order (account suite, user name, password), and only the first
            // empty one is reported. For example, suite "a" with user name and password both empty
            // shows only the user-name message. The server field is never checked.
            String errMsg = "";
            boolean checkOK = true;
            if (accountSuite.equals("")) {
                errMsg = getResources().getString(
                        R.string.errMsgAccountSuiteIsEmpty);
                checkOK = false;
            } else if (username.equals("")) {
                errMsg = getResources().getString(
                        R.string.errMsgUserNameIsEmpty);
                checkOK = false;
            } else if (password.equals("")) {
                errMsg = getResources().getString(R.string.errMsgPasswordIsEmpty);
                checkOK = false;
            }

            if (checkOK) {
                // The dialog shown here is hidden again in OnDataReceived or OnErrorReceived,
                // whichever response arrives.
                Helper.showProgressDialog(mCtx, R.string.loggingIn);
                PageDataRequest
                        .requestLogin(server, accountSuite, username, password);
            } else {
                Toast.makeText(mCtx, errMsg, Toast.LENGTH_SHORT).show();
            }

        }
    };

    private View.OnClickListener mCancelBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Leaves without sending a request or saving anything.
            Log.d(TAG, "Cancel button clicked, quit.");
            LoginActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResponseHandler = PageDataResponse.getInstance();

        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops this screen from handling responses while it is paused or finishing.
        mResponseHandler.unregisterDataListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mResponseHandler.registerDataListener(this);

        // The default is true, so a launch without the "autologin" extra tries auto-login.
        boolean autoLogin = getIntent().getBooleanExtra("autologin", true);
        Log.d(TAG, "autoLogin = " + autoLogin);
        if (autoLogin) {
            // mCtx is already set here, because onCreate runs initView before onResume.
            AccountInfo ai = AccountHelper
                    .getCurrentAccount(mCtx);

            // Auto-login runs only when a stored account has a non-empty user name. MainActivity
            // starts right away without waiting for the login result, and this screen stops
            // listening first, so that result is not taken as a sign-in from the text fields.
            if (ai.getUserName().length() > 0) {
                mResponseHandler.unregisterDataListener(this);
                PageDataRequest.requestLogin(ai.getServer(), ai.getAccountSuite(),
                        ai.getUserName(), ai.getPassword());
                Log.d(TAG, "Auto login as: " + ai.getUserName());

                Intent i = new Intent(LoginActivity.this,
                        MainActivity.class);
                LoginActivity.this.startActivity(i);
                LoginActivity.this.finish();
            }
        }
    }

    @Override
    public void OnDataReceived(JSONObject pageData) {

        // Runs for any response that reaches this listener, so the whole success path follows from
        // receiving data at all.
        Helper.hideProgressDialog(mCtx);

        // The account is built from the text fields as they read when the response arrives, with
        // the display name taken from the account-name field.
        AccountInfo ai = new AccountInfo(
                mAccountNameTextView.getText().toString(), mServerNameTextView
                .getText().toString(), mAccountSuiteTextView
                .getText().toString(), mUserNameTextView.getText()
                .toString(), mPasswordTextView.getText().toString());

        AccountHelper.saveAsHistoryAccount(mCtx, ai);
        // The current account saved here is what onResume reads on a later launch to auto-login.
        AccountHelper.saveAsCurrentAccount(mCtx, ai);
        Log.d(TAG, "Saved the account: "
                + mUserNameTextView.getText().toString());

        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        LoginActivity.this.finish();
    }

    @Override
    public void OnErrorReceived(String errMsg) {

        // The dialog is hidden first. The toast is then posted through runOnUiThread, and the
        // screen stays open so the user can retry.
        Helper.hideProgressDialog(mCtx);
        runOnUiThread(new ErrorDisplay(errMsg));
    }

    private void initView() {

        // Assigned before any other use, since the click listeners and response callbacks all pass
        // mCtx.
        mCtx = this;

        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_login);

        mAccountNameTextView = (TextView) findViewById(R.id.textViewAccountName);
        mAccountSuiteTextView = (TextView) findViewById(R.id.textViewAccountSuite);
        mServerNameTextView = (TextView) findViewById(R.id.textViewServerName);
        mUserNameTextView = (TextView) findViewById(R.id.textViewUsername);
        mPasswordTextView = (TextView) findViewById(R.id.textViewPassword);

        mBtnLogin = (Button) findViewById(R.id.btnLogin);
        mBtnLogin.setOnClickListener(mLoginBtnClickListener);

        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(mCancelBtnClickListener);
    }
}
