/*
 * Collects a registration form, validates it on submit and sends it as a registration request.
 * Submitting checks the required fields in a fixed order and stops at the first failure. It then
 * checks the password's length, its letter-and-digit format and its confirmation. Any failure
 * marks the field, focuses it and sends nothing. On success the optional fields and spinner
 * choices are read and mapped to codes. They are passed, with the agreement id from the launching
 * intent, to a RegisterRequest whose callback is bound to this activity. The view fields are
 * looked up after the click listeners are set, which works because clicks are handled only after
 * onCreate returns.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.addressbook.ui.EditTextUtil;
import app.addressbook.ui.ListPairUtil;
import app.auth.RegisterRequest;
import app.login.listeners.RegisterActivityCallback;
import app.model.KeyValuePair;
import app.ui.CmpSignatureHolder;
import app.ui.LoadingDialog;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class RegisterActivity extends Activity {

    public EditText email;
    public EditText password;
    public EditText confirmPassword;
    public EditText name;
    public EditText englishName;
    public Spinner sex;
    public EditText companyName;
    public EditText phone1;
    public EditText phone2;
    public EditText fax;
    public Spinner country;
    public EditText postCode;
    public EditText address;

    /**
     * Loading dialog created when a valid form is sent; it is kept in a field rather than a local,
     * so it stays reachable after the click handler returns.
     */
    public Dialog progressDialog;

    /**
     * Value of the "AgreementId" intent extra; getStringExtra gives null when the extra is absent,
     * and the value is passed to the request as is.
     */
    public String agreementId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Intent intent = getIntent();
        agreementId = intent.getStringExtra("AgreementId");

        Button submitButton = (Button)findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                email.setError(null);
                password.setError(null);
                confirmPassword.setError(null);
                name.setError(null);
                companyName.setError(null);
                phone1.setError(null);

                // Store values at the time of the registration attempt.
                String emailStr = EditTextUtil.getTrimmedText(email);
                String passwordStr = EditTextUtil.getTrimmedText(password);
                String confirmPasswordStr = EditTextUtil.getTrimmedText(confirmPassword);
                String nameStr = EditTextUtil.getTrimmedText(name);
                String companyNameStr = EditTextUtil.getTrimmedText(companyName);
                String phone1Str = EditTextUtil.getTrimmedText(phone1);

                // cancel marks a failed check and focusView holds the single field that failed;
                // every failing branch below sets both together, so focusView is non-null whenever
                // cancel is true.
                boolean cancel = false;
                View focusView = null;

                // Check the required fields.
                if (TextUtils.isEmpty(emailStr)) {
                    email.setError(getString(R.string.error_field_required));
                    focusView = email;
                    cancel = true;
                } else if (TextUtils.isEmpty(passwordStr)) {
                    password.setError(getString(R.string.error_field_required));
                    focusView = password;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmPasswordStr)) {
                    confirmPassword.setError(getString(R.string.error_field_required));
                    focusView = confirmPassword;
                    cancel = true;
                } else if (TextUtils.isEmpty(nameStr)) {
                    name.setError(getString(R.string.error_field_required));
                    focusView = name;
                    cancel = true;
                } else if (TextUtils.isEmpty(companyNameStr)) {
                    companyName.setError(getString(R.string.error_field_required));
                    focusView = companyName;
                    cancel = true;
                } else if (TextUtils.isEmpty(phone1Str)) {
                    phone1.setError(getString(R.string.error_field_required));
                    focusView = phone1;
                    cancel = true;
                } else if (passwordStr.length() < 8) {
                    password.setError(getString(R.string.error_field_password_length));
                    focusView = password;
                    cancel = true;
                } else {
                    boolean format = false;
                    boolean hasDigit = false;
                    boolean hasAlpha = false;
                    boolean hasSymbol = false;

                    // Scanning stops at the first character after both a digit and a letter
                    // were seen; a non-alphanumeric character before that fails the format.
                    for (int i = 0; i < passwordStr.length(); ++i) {
                        char ch = passwordStr.charAt(i);
                        if (Character.isLetterOrDigit(ch)) {
                            if (hasDigit && hasAlpha) {
                                format = true;
                                break;
                            }
                            if (Character.isDigit(ch)) {
                                hasDigit = true;
                            } else {
                                hasAlpha = true;
                            }
                        } else {
                            hasSymbol = true;
                            break;
                        }
                    }
                    // Covers passwords whose second kind of character appears only in the last
                    // position, such as "abcdefg1": the loop ends without breaking, so format is
                    // set here instead.
                    if (!hasSymbol && hasDigit && hasAlpha) {
                        format = true;
                    }
                    if (!format) {
                        password.setError(getString(R.string.error_field_password_format_invalid));
                        focusView = password;
                        cancel = true;
                    } else if (!passwordStr.equals(confirmPasswordStr)) {
                        confirmPassword.setError(getString(R.string.error_field_password_nomatch));
                        focusView = confirmPassword;
                        cancel = true;
                    }
                }

                if (cancel) {
                    // There was an error; don't attempt registration and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Register
                    progressDialog = LoadingDialog.createSpinnerDialog(RegisterActivity.this);

                    // Optional fields are read straight from the widgets without trimming; phone1
                    // is also read again here, so its untrimmed text is what gets sent.
                    String englishNameStr = englishName.getText().toString();
                    int sexIndex = sex.getSelectedItemPosition();
                    // Position 0 is the placeholder that shows a hint, so it maps to an empty
                    // string; position 1 gives M, position 2 gives F, and any other position also
                    // gives an empty string.
                    String sexStr = (sexIndex == 1 ? "M" : (sexIndex == 2 ? "F" : ""));
                    String phone1Value = phone1.getText().toString();
                    String phone2Str = phone2.getText().toString();
                    String faxStr = fax.getText().toString();
                    int countryIndex = country.getSelectedItemPosition();
                    // Same scheme for country: 1 gives TW, 2 gives CN, 3 gives US, and 0 or any
                    // other position gives an empty string.
                    String countryStr = (countryIndex == 1 ? "TW" : (countryIndex == 2 ? "CN" : (countryIndex == 3 ? "US" : "")));
                    String postCodeStr = postCode.getText().toString();
                    String addressStr = address.getText().toString();

                    // The pairs below are read back from the request's fields rather than from the
                    // local strings.
                    RegisterRequest request = new RegisterRequest(RegisterActivity.this, emailStr, agreementId, passwordStr, nameStr, englishNameStr, sexStr, companyNameStr, phone1Value, phone2Str, faxStr, countryStr, postCodeStr, addressStr);
                    request.listener = new RegisterActivityCallback(RegisterActivity.this);
                    ArrayList<KeyValuePair> headers = new ArrayList<>();
                    headers.add(new KeyValuePair("ContainerName", "0004"));
                    // The AuthenticationCode pair and Roles=CMP join the headers; the returned
                    // params list starts empty and gets the form pairs in this order.
                    ArrayList params = ListPairUtil.addEntryPair(headers, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
                    params.add(new Pair("Email", request.email));
                    params.add(new Pair("AgreementId", request.agreementId));
                    params.add(new Pair("Password", request.password));
                    params.add(new Pair("Name", request.name));
                    params.add(new Pair("EnglishName", request.englishName));
                    params.add(new Pair("Sex", request.sex));
                    params.add(new Pair("CompanyName", request.companyName));
                    params.add(new Pair("Phone1", request.phone1));
                    params.add(new Pair("Phone2", request.phone2));
                    params.add(new Pair("Fax", request.fax));
                    params.add(new Pair("Country", request.country));
                    params.add(new Pair("PostCode", request.postCode));
                    // The address value is sent under the key Address1.
                    params.add(new Pair("Address1", request.address));
                    request.send(params, null, headers);
                }
            }
        });
        // Cancel closes the screen without validating or sending anything.
        Button cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Tapping the info title shows the password rules in a dialog. The AndroidX builder is
        // tried first; AppCompat dialogs need an AppCompat theme and throw otherwise, so the
        // platform AlertDialog serves as the fallback with the same message and button.
        findViewById(R.id.infoTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new androidx.appcompat.app.AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(R.string.prompt_password_register)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                } catch (Exception e) {
                    new AlertDialog.Builder(RegisterActivity.this)
                        .setMessage(R.string.prompt_password_register)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                }
            }
        });

        // Each cast assumes the layout declares a widget of that type under the id.
        email = (EditText)findViewById(R.id.email);
        password = (EditText)findViewById(R.id.password);
        confirmPassword = (EditText)findViewById(R.id.confirmPassword);
        name = (EditText)findViewById(R.id.name);
        englishName = (EditText)findViewById(R.id.englishName);
        sex = (Spinner)findViewById(R.id.sex);
        companyName = (EditText)findViewById(R.id.companyName);
        phone1 = (EditText)findViewById(R.id.phone1);
        phone2 = (EditText)findViewById(R.id.phone2);
        fax = (EditText)findViewById(R.id.fax);
        country = (Spinner)findViewById(R.id.country);
        postCode = (EditText)findViewById(R.id.postCode);
        address = (EditText)findViewById(R.id.address);

        // When the first entry is selected, the adapter sets a hint on the closed spinner's view.
        // A TextView shows its hint only while its text is empty, so the hint appears only if that
        // first array entry is blank.
        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(this,
            R.layout.spinner_item_register, android.R.id.text1, getResources().getStringArray(R.array.register_sex)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == 0) {
                    ((TextView)view).setHint(R.string.sex);
                }
                return view;
            }
        };
        // getDropDownView is not overridden, so the hint applies only to the closed spinner and
        // not to the rows of the list.
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sex.setAdapter(sexAdapter);
        // The country codes mapped in the submit handler depend on the entries of register_country
        // keeping this order.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
            R.layout.spinner_item_register, android.R.id.text1, getResources().getStringArray(R.array.register_country)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == 0) {
                    ((TextView)view).setHint(R.string.country);
                }
                return view;
            }
        };
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(countryAdapter);
    }
}
