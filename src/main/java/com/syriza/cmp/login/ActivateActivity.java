/*
 * Collects an account and starts an activation request for it, or lets the user skip with a
 * success result. The editor's action key and the activate button both go through attemptActivate,
 * which checks the input, shows a spinner, and hands the account to an ActivateRequest. That
 * request reports to an ActivateResultListener built around this activity. Skip returns RESULT_OK
 * with the launching extras, and the info title opens a help dialog.
 */
package com.syriza.cmp.login;

import app.ui.LoadingDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.login.listeners.ActivateResultListener;

import com.syriza.cmp.freecall.R;

import app.auth.ActivateRequest;

public class ActivateActivity extends Activity {
    public EditText accountInput;
    public Dialog progressDialog;

    public void attemptActivate() {

        // Reset errors.
        accountInput.setError(null);
        // Store values at the time of the activation attempt.
        String account = accountInput.getText().toString();

        // cancel and focusView are always set together, so focusView is non-null whenever cancel
        // is true; an empty account such as "" shows an error on the field and sends no request.
        boolean cancel = false;
        View focusView = null;
        // Check that an account was entered.
        if (TextUtils.isEmpty(account)) {
            accountInput.setError(getString(R.string.error_field_required));
            focusView = accountInput;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            progressDialog = LoadingDialog.createSpinnerDialog(this);


            ActivateRequest activateRequest = new ActivateRequest(this, account);
            // Attached before start() so the listener is in place for any result the request
            // reports.
            activateRequest.resultListener = new ActivateResultListener(this);
            activateRequest.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        accountInput = (EditText) findViewById(R.id.account);
        accountInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Runs the attempt for the login action id, or for IME_NULL, which Android passes
                // when Enter is pressed; returning true consumes the event, and other actions fall
                // through to default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptActivate();
                    return true;
                }
                return false;
            }
        });

        Button activateButton = (Button) findViewById(R.id.activate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptActivate();
            }
        });

        Button skipButton = (Button) findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // getExtras() is null when the launching intent had none, so the copy is skipped
                // then; otherwise the caller gets its own extras back with the result.
                if (getIntent().getExtras() != null) data.putExtras(getIntent().getExtras());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        findViewById(R.id.infoTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the AppCompat builder first; if it throws, for example under a theme
                // AppCompat does not accept, the same dialog is built with the framework builder.
                try {
                    new androidx.appcompat.app.AlertDialog.Builder(ActivateActivity.this)
                            .setIcon(R.drawable.btn_scode_info)
                            .setTitle(R.string.hint_activate)
                            .setMessage(R.string.prompt_activate)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } catch (Exception ex) {
                    new AlertDialog.Builder(ActivateActivity.this)
                            .setIcon(R.drawable.btn_scode_info)
                            .setTitle(R.string.hint_activate)
                            .setMessage(R.string.prompt_activate)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });
    }
}
