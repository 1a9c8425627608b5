/*
 * Lets a user recover a forgotten login id or password, or go on to registration. The
 * IsForgetPassword extra picks the mode; false switches the title, prompt and account field to
 * email entry. The editor action and the submit button both call attemptSubmit, which validates
 * the input, shows a spinner, and sends a ForgetIdPwdRequest. A ForgetPwdCallback built around
 * this activity receives that request's result. The register link opens AgreementActivity and
 * closes this screen, and back to login just closes it.
 */
package com.syriza.cmp.login;

import app.ui.CmpSignatureHolder;
import app.ui.LoadingDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.login.listeners.ForgetPwdCallback;

import com.syriza.cmp.freecall.R;

import app.addressbook.ui.ListPairUtil;

import app.auth.ForgetIdPwdRequest;

import java.util.ArrayList;

import app.model.KeyValuePair;

public class ForgetIdPwdActivity extends Activity {
    /**
     * True for password recovery and false for login id recovery; read once in onCreate and
     * inverted when passed to the request.
     */
    public boolean forgetPassword;
    public EditText accountInput;
    public EditText nameInput;
    public View line;
    public Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetidpwd);
        Intent intent = getIntent();
        // A missing extra reads as false, so the screen defaults to login id recovery by email.
        forgetPassword = intent.getBooleanExtra("IsForgetPassword", false);
        TextView title = (TextView) findViewById(R.id.title);
        TextView prompt = (TextView) findViewById(R.id.prompt_input);
        accountInput = (EditText) findViewById(R.id.account);
        nameInput = (EditText) findViewById(R.id.name);
        line = (View) findViewById(R.id.line1);

        if (!forgetPassword) {
            title.setText(R.string.forget_account);
            prompt.setText(R.string.prompt_forget_account);
            accountInput.setHint(R.string.email);
            accountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        accountInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Same handling as the submit button: the login action id or IME_NULL, sent for
                // Enter, submits and consumes the event, and any other action is left to the
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptSubmit();
                    return true;
                }
                return false;
            }
        });

        Button loginButton = (Button) findViewById(R.id.submit);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
        findViewById(R.id.back_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ForgetIdPwdActivity.this, AgreementActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    public void attemptSubmit() {

        // Reset errors.
        accountInput.setError(null);
        // Store values at the time of the submit attempt.
        String account = accountInput.getText().toString();

        String name = null;
        // The name is read only while its field is visible; a hidden field leaves name null, which
        // keeps the Name pair out of the post data below.
        if (nameInput.getVisibility() == View.VISIBLE) {
            name = nameInput.getText().toString();
        }

        boolean cancel = false;
        View focusView = null;
        // Check that the account and, if shown, the name were entered.
        if (TextUtils.isEmpty(account)) {
            accountInput.setError(getString(R.string.error_field_required));
            focusView = accountInput;
            cancel = true;
        } else if (nameInput.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(name)) {
                nameInput.setError(getString(R.string.error_field_required));
                focusView = nameInput;
                cancel = true;
            }
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            progressDialog = LoadingDialog.createSpinnerDialog(this);


            // The last argument is !forgetPassword; the branch below reads request.forgetLoginId,
            // and request.accountValue and nameValue, to fill the mode fields.
            ForgetIdPwdRequest request = new ForgetIdPwdRequest(this, account, name, !forgetPassword);
            request.resultListener = new ForgetPwdCallback(this);
            ArrayList<KeyValuePair> queryParams = new ArrayList<>();
            queryParams.add(new KeyValuePair("ContainerName", "0004"));
            ArrayList postData = ListPairUtil.addEntryPair(queryParams,
                    new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature),
                    "Roles", "CMP");
            // Example: login id recovery sends IsForgetLoginId=Y with the account as Email, and
            // password recovery sends N with the account as LoginId.
            if (request.forgetLoginId) {
                postData.add(new Pair("IsForgetLoginId", "Y"));
                postData.add(new Pair("Email", request.accountValue));
            } else {
                postData.add(new Pair("IsForgetLoginId", "N"));
                postData.add(new Pair("LoginId", request.accountValue));
            }
            if (request.nameValue != null) postData.add(new Pair("Name", request.nameValue));
            // Sent after the spinner is shown so it covers the wait; the callback holds this
            // activity for handling the result.
            request.send(postData, null, queryParams);
        }
    }
}
