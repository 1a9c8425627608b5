/*
 * Shows an agreement and lets the user accept or decline it. onCreate disables the agree button,
 * shows a spinner, and sends an AgreementRequest with fixed form fields and the signature from
 * CmpSignatureHolder; an AgreementCallback built around this activity receives the result.
 * Agreeing opens RegisterActivity with agreementId and closes this screen, while declining just
 * closes it.
 */
package com.syriza.cmp.login;

import app.ui.CmpSignatureHolder;
import app.ui.LoadingDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import app.auth.AgreementRequest;

import app.login.listeners.AgreementCallback;

import java.util.ArrayList;

import app.model.KeyValuePair;

public class AgreementActivity extends Activity {
    public WebView contentView;
    public Dialog progressDialog;
    public Button agreeButton;
    public String agreementId;
    public TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        titleView=(TextView) findViewById(R.id.title);
        contentView = (WebView) findViewById(R.id.content);
        agreeButton = (Button) findViewById(R.id.agree);
        // Nothing in this class enables the button, so it stays off until other code holding this
        // activity does; agreementId is passed as is when tapped.
        agreeButton.setEnabled(false);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AgreementActivity.this, RegisterActivity.class);
                intent.putExtra("AgreementId", agreementId);
                startActivity(intent);
                finish();
            }
        });
        Button disagreeButton = (Button) findViewById(R.id.disagree);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressDialog = LoadingDialog.createSpinnerDialog(this);
        AgreementRequest request = new AgreementRequest(this);
        request.resultListener = new AgreementCallback(this);
        ArrayList<KeyValuePair> postData = new ArrayList<>();
        postData.add(new KeyValuePair("ContainerName", "0004"));
        postData.add(new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature));
        postData.add(new KeyValuePair("Roles", "CMP"));
        // Sends to the request's own url with the three pairs as the last argument; the spinner
        // created just before covers the wait.
        request.send(request.url, null, postData);
    }

    @Override
    public void onDestroy() {
        // The WebView is hidden and destroyed before super.onDestroy() so it is released together
        // with the activity; the null check covers a layout without the content view.
        if(contentView!=null) {
            contentView.setVisibility(View.GONE);
            contentView.destroy();
        }
        super.onDestroy();
    }
}
