/*
 * Runs a sign-in screen where the user types an account and password or picks a device account.
 * The result is stored in per-app preferences, optionally registered with AccountManager, and then
 * either returned to the caller or followed by an activation request. Company branding (name,
 * logo, hint and long description) comes from the launch intent extras. Without extras it comes
 * from a signature-checked broadcast query on Android 11 and later, or from a JSON file in the
 * public Documents folder on older versions. Login tasks report back through the static
 * handleLoginResult, which uses the same preferences and intent extras that applyCompanyInfo and
 * loadSharedInfoFile fill.
 */
package com.syriza.cmp.login;

import account.AddAccountCallback;
import account.AuthTokenRunnable;
import account.TokenEncryptor;
import app.auth.ActivateRequest;
import app.auth.PasswordLoginTask;
import app.login.listeners.ChooseAccountClickListener;
import app.login.listeners.LoginAccountReceiver;
import app.login.listeners.LoginActivityCallback;
import app.login.listeners.LoginCredentialsListener;
import app.login.listeners.LoginImageListener;
import app.login.listeners.LoginResultListener;
import app.model.LoginInfo;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.ui.SessionStore;
import app.ui.SharedInfoStore;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.k_2;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.HttpRequestTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoginNewActivity extends Activity {

    /**
     * Used as the first index when reading the shared-info JSON array and when joining the account
     * fields.
     */
    public static final int ZERO = 0;
    /**
     * Logo image from the "Logo" extra, kept so a successful activation can hand the same bytes
     * back in the result intent.
     */
    public byte[] logoBytes;

    public EditText accountInput;
    public EditText passwordInput;
    /**
     * Spinner shown while a login or token request runs; dismissProgress closes it and clears this
     * field.
     */
    public Dialog progressDialog;

    public View campSignInView;
    /**
     * Login info waiting for the storage permission result with request code 161, written once
     * that permission is granted.
     */
    public LoginInfo pendingLoginInfo;
    /**
     * When set, the activity finishes after the 161 permission result, whether or not the
     * permission was granted.
     */
    public boolean finishAfterPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_new);

        accountInput = findViewById(R.id.account);
        passwordInput = findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The IME action id R.id.login and IME_NULL (sent for a hardware Enter key) both
                // submit the form; other actions keep their default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        View passwordToggle = findViewById(R.id.text_input_password_toggle);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input type 145 (visible) is at least 144, so it switches to 129 (masked); 129 is
                // below 144, so it switches to 145. The icon follows the new state.
                if (passwordInput.getInputType() >= 144) {
                    passwordInput.setInputType(129);// type_class_text | type_text_variation_password
                    ((ImageView) v).setImageResource(R.drawable.img_password);
                }
                else {
                    passwordInput.setInputType(145);// type_class_text | type_text_variation_visible_password
                    ((ImageView) v).setImageResource(R.drawable.img_password_active);
                }

                // Changing the input type can move the cursor, so it is put back after the last
                // character of any existing text.
                Editable text = passwordInput.getText();
                if (text != null) {
                    int len = text.length();
                    if (len > 0) {
                        passwordInput.setSelection(len);
                    }
                }
            }
        });

        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        campSignInView = findViewById(R.id.sign_in_button_camp);
        campSignInView.setVisibility(View.VISIBLE);
        campSignInView.setOnClickListener(new ChooseAccountClickListener(this));

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the caller's own extras back with result code 1, which is neither
                // RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell the back button
                // apart.
                Intent intent = new Intent();
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                setResult(1, intent);
                finish();
            }
        });
        View forgetId = findViewById(R.id.forget_id);
        forgetId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginNewActivity.this, ForgetIdPwdActivity.class);
                intent.putExtra("IsForgetPassword", false);
                startActivity(intent);
            }
        });

        View forgetPwd = findViewById(R.id.forget_pwd);
        forgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginNewActivity.this, ForgetIdPwdActivity.class);
                intent.putExtra("IsForgetPassword", true);
                startActivity(intent);
            }
        });

        View register = findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginNewActivity.this, AgreementActivity.class));
            }
        });
        // Branding source, in order of preference: launch extras, then the broadcast query on
        // Android 11 and later, then the Documents file after the permission request on older
        // versions.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            applyCompanyInfo(bundle);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            LoginAccountReceiver receiver = new LoginAccountReceiver(this);

            Intent queryIntent = new Intent("com.syriza.cmp.action.QUERY_COMPANY_INFORMATION");
            PackageManager packageManager = getPackageManager();

            List<ResolveInfo> activities = packageManager.queryBroadcastReceivers(queryIntent, 0);
            boolean myPackage = false;
            int untrusted = 0;

            // Ask every other receiver of the query action signed with our certificate for its company information, skipping our own once
            for (ResolveInfo activity : activities) {
                ComponentName component = new ComponentName(activity.activityInfo.applicationInfo.packageName, activity.activityInfo.name);
                if (!myPackage && getPackageName().equals(component.getPackageName())) {
                    myPackage = true;
                    continue;
                }
                if (packageManager.checkSignatures(getPackageName(), component.getPackageName()) != PackageManager.SIGNATURE_MATCH) {
                    untrusted++;
                    continue;
                }

                queryIntent = new Intent("com.syriza.cmp.action.QUERY_COMPANY_INFORMATION");
                queryIntent.setComponent(component);
                // Only receivers holding the INTERNET permission get the query.
                // LoginAccountReceiver is the final receiver and starts with RESULT_OK and no
                // data.
                sendOrderedBroadcast(queryIntent, Manifest.permission.INTERNET, receiver, null, Activity.RESULT_OK, null, null);
            }

            // The array holds one slot per broadcast sent: every match, minus the one skipped
            // own-package receiver, minus the untrusted ones. Example: 4 matches, one of them ours
            // and one unsigned, gives 2 slots. With no trusted receivers it is empty.
            int size = activities.size();
            if (myPackage) {
                size -= 1;
            }
            size -= untrusted;

            // Assigned after the loop but still safe: with no scheduler, the final receiver runs
            // on the main thread, which cannot deliver results until onCreate returns.
            receiverResults = new Bundle[size];
        } else {
            if (PermissionUtils.requestCallPhone(this)) {
                loadSharedInfoFile();
            }
        }
    }

    /**
     * Start of the account picker round trip; onActivityResult measures elapsed time from this
     * value.
     */
    public long accountPickStartTime;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled here; any other code goes to the superclass.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

                if (accountName != null && accountType != null) {
                    progressDialog = LoadingDialog.createSpinnerDialog(LoginNewActivity.this);

                    LoginCredentialsListener listener = new LoginCredentialsListener(LoginNewActivity.this);
                    // Asks AccountManager for a "Full access" token on the picked account without
                    // notifying on failure. The future goes to AuthTokenRunnable on a new thread,
                    // so waiting on it stays off the UI thread.
                    AccountManagerFuture<Bundle> future = AccountManager.get(LoginNewActivity.this).getAuthToken(new Account(accountName, accountType), "Full access", null, false, null, null);
                    new Thread(new AuthTokenRunnable(future, this, listener)).start();
                } else if ((System.currentTimeMillis() - accountPickStartTime) > 500L) {
                    if (accountInput.getText().toString().trim().length() > 0) {
                        passwordInput.requestFocus();
                    } else {
                        accountInput.requestFocus();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.account_pick_no_account, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    campSignInView.setVisibility(View.GONE);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void attemptLogin() {
        accountInput.setError(null);
        passwordInput.setError(null);

        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        View focusView = null;
        boolean cancel = false;
        // The password is checked before the account, so when both are empty the account field
        // gets focus because it is the last assignment. Both fields still show their errors.
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(account)) {
            accountInput.setError(getString(R.string.error_field_required));
            focusView = accountInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The spinner is created before the task starts, and the LoginActivityCallback set as
            // the listener receives the outcome.
            progressDialog = LoadingDialog.createSpinnerDialog(LoginNewActivity.this);
            PasswordLoginTask task = new PasswordLoginTask(this, account, password);
            task.listener = new LoginActivityCallback(this);
            task.execute();
        }
    }

    /**
     * Safe to call repeatedly, because clearing the field makes later calls do nothing.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Account submitted to the activation request by handleLoginResult; the local variable of the
     * same name in applyCompanyInfo does not set this field.
     */
    public String loginAccount;
    public ImageView companyLogoView;

    /**
     * Applies branding from a bundle whose keys match LoginInfo.toBundle and the launch extras.
     * Blank or whitespace-only strings count as missing.
     */
    public final void applyCompanyInfo(Bundle bundle) {
        if (bundle != null) {
            String companyName = bundle.getString("CompanyName");
            String companyLogoUrl = bundle.getString("CompanyLogoPath");
            String loginShortDescription = bundle.getString("LoginShortDescription");
            String loginLongDescription = bundle.getString("LoginLongDescription");
            String loginAccount = bundle.getString("LoginAccount");

            // With no company name, the generic image is shown and the whole company block,
            // including the logo, is skipped.
            if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(companyName.trim())) {
                findViewById(R.id.image).setVisibility(View.VISIBLE);
                findViewById(R.id.companyInfo).setVisibility(View.GONE);
            } else {
                findViewById(R.id.image).setVisibility(View.GONE);
                findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
                TextView companyNameView = findViewById(R.id.companyName);
                companyNameView.setText(companyName);

                companyLogoView = findViewById(R.id.companyLogo);

                // Logo precedence: inline bytes first; then no URL, which clears the view; then an
                // asynchronous download whose result LoginImageListener handles.
                byte[] logo = bundle.getByteArray("Logo");
                if (logo != null && logo.length > 0) {
                    logoBytes = logo;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);
                    companyLogoView.setImageBitmap(bitmap);
                } else if (TextUtils.isEmpty(companyLogoUrl)) {
                    companyLogoView.setImageBitmap(null);
                } else {
                    HttpRequestTask task = new HttpRequestTask(this);
                    task.resultListener = new LoginImageListener(this);
                    task.execute(companyLogoUrl);
                }
            }

            if (!TextUtils.isEmpty(loginAccount) && !TextUtils.isEmpty(loginAccount.trim())) {
                accountInput.setText(loginAccount);
                passwordInput.requestFocus();
            }

            if (!TextUtils.isEmpty(loginShortDescription) && !TextUtils.isEmpty(loginShortDescription.trim())) {
                accountInput.setHint(loginShortDescription);
            }

            View loginInfoTitle = findViewById(R.id.infoTitle);
            if (!TextUtils.isEmpty(loginLongDescription) && !TextUtils.isEmpty(loginLongDescription.trim())) {
                loginInfoTitle.setVisibility(View.VISIBLE);
                loginInfoTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the description from the activity intent at click time, so extras
                        // that loadSharedInfoFile added later are also seen.
                        Bundle bundle = getIntent().getExtras();
                        if (bundle != null) {
                            String loginInfoDescription = bundle.getString("LoginLongDescription");
                            // The AppCompat builder can throw, for example when the activity theme
                            // is not an AppCompat theme, so the platform AlertDialog is shown
                            // instead.
                            try {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LoginNewActivity.this);

                                builder.setMessage(loginInfoDescription)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            } catch (Exception e) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginNewActivity.this);

                                builder.setMessage(loginInfoDescription)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }
                    }
                });
            } else {
                loginInfoTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy() so code holding a reference to this activity can check
        // whether it has already been destroyed.
        destroyed = true;
        super.onDestroy();
    }

    public boolean destroyed = false;
    /**
     * One slot per company-information query sent in onCreate; sized there before any result can
     * arrive.
     */
    public Bundle[] receiverResults;

    /**
     * Reads branding from Documents/CAMP/SharedInfo. The first line is a JSON array ordered as
     * account, short description, long description, company name, logo URL. The data is copied
     * into the intent extras and preferences, then applied.
     */
    public final void loadSharedInfoFile() {
        LoginInfo loginInfo = null;
        File file = null;

        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (documents != null) {
            File folder = new File(documents, "CAMP");

            boolean hasPermission = false;
            try {
                // exists() can throw, for example a SecurityException without storage access,
                // which is treated the same as a missing folder.
                hasPermission = folder.exists();
            } catch (Exception ignored) {
            }

            if (hasPermission) {
                file = new File(folder, "SharedInfo");
            }
        }

        if (file != null && file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // An empty file makes readLine return null, and malformed JSON fails to parse;
                // both land in the catch and leave loginInfo null.
                org.json.JSONArray array = new org.json.JSONArray(reader.readLine());

                String loginAccount = array.optString(ZERO);
                String loginShortDescription = array.optString(1);
                String loginLongDescription = array.optString(2);
                String companyName = array.optString(3);
                String companyLogoUrl = array.optString(4);
                // optString gives an empty string for missing entries. An account alone does not
                // create LoginInfo; at least one branding field must be non-empty.
                if (!TextUtils.isEmpty(loginShortDescription) || !TextUtils.isEmpty(loginLongDescription) || !TextUtils.isEmpty(companyLogoUrl) || !TextUtils.isEmpty(companyName)) {
                    loginInfo = new LoginInfo(loginShortDescription, loginLongDescription, companyLogoUrl, companyName, loginAccount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        if (loginInfo != null) {
            Bundle bundle = loginInfo.toBundle();
            // Putting the bundle into the intent makes later readers such as the info dialog and
            // handleLoginResult see the file's values as if they were launch extras.
            getIntent().putExtras(bundle);

            String p = getPackageName();
            // The preferences file is named after the package plus ".preference.system", except
            // that one specific package name maps to a shorter prefix. handleLoginResult computes
            // the same name.
            SharedPreferences preferences = getSharedPreferences(("com.syriza.cmp.freecall".equals(p) ? "com.syriza.cmp" : p) + ".preference.system", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("login_sd", loginInfo.shortDescription);
            editor.putString("login_ld", loginInfo.longDescription);
            editor.putString("login_company_logo", loginInfo.companyLogo);
            editor.putString("login_company_name", loginInfo.companyName);
            editor.putString("login_account", loginInfo.account);
            editor.putLong("login_date", loginInfo.date);
            editor.commit();

            applyCompanyInfo(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 160 repeats the shared-file load once permission is granted. Code 161 matches the
        // storage request made in ensureStoragePermission.
        if (requestCode == 160) {
            if (PermissionUtils.allGranted(grantResults)) {
                loadSharedInfoFile();
            }
        } else if (requestCode == 161) {
            if (PermissionUtils.allGranted(grantResults)) {
                if (pendingLoginInfo != null) {
                    new SharedInfoStore().writeSharedInfo(pendingLoginInfo);
                }
            }
            if (finishAfterPermission) {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Returns whether the caller may proceed at once. Android 11 and later returns true without
     * writing the shared file. On older versions the info is written immediately when
     * requestPermission reports true; otherwise it is parked for onRequestPermissionsResult and
     * false is returned.
     */
    public final boolean ensureStoragePermission(LoginInfo loginInfo, boolean finish) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }

        if (PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 161)) {
            new SharedInfoStore().writeSharedInfo(loginInfo);
            return true;
        } else {
            pendingLoginInfo = loginInfo;
            finishAfterPermission = finish;
            return false;
        }
    }

    /**
     * Called with the login outcome. An empty user or company id counts as failure. Success stores
     * the token, user list, company and names in preferences, and optionally adds a device
     * account. It then either completes an activation started by the caller or starts a new
     * ActivateRequest.
     */
    public static void handleLoginResult(LoginNewActivity activity, boolean addAccountIfValid, String token, int expiresInSeconds, String user, String companyID, String chineseName, String englishName, String email, String message, String account) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(companyID)) {
            activity.dismissProgress();
            String text = activity.getString(R.string.login_failed);
            if (message != null && message.length() > 0) {
                // Any server message goes on a second line below the generic failure text.
                text = text + "\n" + message;
            }
            Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        String p = activity.getPackageName();
        SharedPreferences preferences = activity.getSharedPreferences(("com.syriza.cmp.freecall".equals(p) ? "com.syriza.cmp" : p) + ".preference.system", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(token)) {
            SessionStore.sessionKey = token;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_token", token);
            editor.commit();

            // The lifetime is converted to an absolute time in milliseconds. Example: 3600 seconds
            // gives now + 3,600,000 ms. The 1000L factor keeps the multiplication in long
            // arithmetic.
            long expireDate = new Date().getTime() + 1000L * expiresInSeconds;

            editor = preferences.edit();
            editor.putLong("user_token_expire_date", expireDate);
            editor.commit();
        }

        SessionStore.currentUser = user;

        String currentUser = preferences.getString("current_user", "");
        // The user is added to the "all_user" set only on a change of user. A copy of the set is
        // edited, because the instance returned by getStringSet must not be modified.
        if (!currentUser.equals(user)) {
            Set<String> set = preferences.getStringSet("all_user", null);
            SharedPreferences.Editor editor = preferences.edit();
            if (set == null) {
                set = new HashSet<>();
                set.add(user);
                editor.putStringSet("all_user", set);
            } else if (!set.contains(user)) {
                set = new HashSet<>(set);
                set.add(user);
                editor.putStringSet("all_user", set);
            }

            editor.putString("current_user", user);
            editor.commit();
        }

        k_2.a(preferences, "companyid", companyID);

        // Null names become empty strings before they are stored and packed into the account
        // token.
        if (chineseName == null) {
            chineseName = "";
        }
        if (englishName == null) {
            englishName = "";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("chinese_name", chineseName);
        editor.commit();

        editor = preferences.edit();
        editor.putString("english_name", englishName);
        editor.commit();

        editor = preferences.edit();
        editor.putString("email", email);
        editor.commit();

        if (addAccountIfValid) {
            AccountManager manager = AccountManager.get(activity);
            TokenEncryptor encryptor = new TokenEncryptor(activity);
            String version = "2.0";
            final String SEPARATOR = ";;";
            // Fields are joined in this fixed order with ";;". Example: user "u", company "c",
            // empty names, email "e", account "a" gives "u;;c;;;;;;e;;a". Readers of the token
            // depend on this order.
            String[] params = {user, companyID, chineseName, englishName, email, account};
            StringBuilder sb = new StringBuilder(params[ZERO]);
            for(int i=1;i<params.length;i++) {
                sb.append(SEPARATOR).append(params[i]);
            }
            String key = encryptor.context.getString(R.string.ka);
            String iv = encryptor.buildIv(version);
            byte[] encrypted = null;
            // AES/CBC with the resource key and an IV built from the token version
            try {
                IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                encrypted = cipher.doFinal(sb.toString().getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
            String encryptedToken = null;
            if (encrypted != null) {
                encryptedToken = Base64.encodeToString(encrypted, Base64.DEFAULT);
            }
            if (encryptedToken != null) {
                Bundle bundle = new Bundle();
                bundle.putString("name", account);
                bundle.putString("token", encryptedToken);
                bundle.putString("token_version", version);

                // "token_version" is stored with the account so a reader can rebuild the IV that
                // was used for this token.
                manager.addAccount("com.quanta.syriza.camp", "Full access", null, bundle, null, new AddAccountCallback(activity), null);
            }
        }

        Bundle bundle = activity.getIntent().getExtras();
        // Completes an activation started by the caller only when the intent is flagged
        // isFromActivate and its companyId matches the logged-in company, ignoring case.
        if (bundle != null && bundle.getBoolean("isFromActivate") && companyID.equalsIgnoreCase(bundle.getString("companyId"))) {
            activity.dismissProgress();
            editor = preferences.edit();
            editor.putString("login_account", account);
            editor.commit();

            LoginInfo loginInfo = new LoginInfo(bundle.getString("LoginShortDescription"), bundle.getString("LoginLongDescription"), bundle.getString("CompanyLogoPath"), bundle.getString("CompanyName"), account, new Date().getTime());
            editor = preferences.edit();
            editor.putString("login_sd", loginInfo.shortDescription);
            editor.putString("login_ld", loginInfo.longDescription);
            editor.putString("login_company_logo", loginInfo.companyLogo);
            editor.putString("login_company_name", loginInfo.companyName);
            editor.putString("login_account", loginInfo.account);
            editor.putLong("login_date", loginInfo.date);
            editor.commit();

            // If the storage permission is still pending, the activity is finished from
            // onRequestPermissionsResult because finish was passed as true.
            boolean finish = activity.ensureStoragePermission(loginInfo, true);

            Intent intent = new Intent();
            if (activity.logoBytes != null && activity.logoBytes.length > 0) {
                intent.putExtra("Logo", activity.logoBytes);
            }
            intent.putExtra("CompanyName", bundle.getString("CompanyName"));
            // RESULT_OK carries the company name and any inline logo back to the caller.
            activity.setResult(RESULT_OK, intent);
            if (finish) {
                activity.finish();
            }
        } else {
            // Otherwise the stored branding is reset to empty values with date 0, only the account
            // is kept, and the cached CompanyLogo.png in app storage is deleted.
            editor = preferences.edit();
            editor.putString("login_sd", "");
            editor.putString("login_ld", "");
            editor.putString("login_company_logo", "");
            editor.putString("login_company_name", "");
            editor.putString("login_account", "");
            editor.putLong("login_date", 0L);
            editor.commit();

            editor = preferences.edit();
            editor.putString("login_account", account);
            editor.commit();

            File folder = activity.getFilesDir();
            File file = new File(folder, "CompanyLogo.png");
            file.delete();

            // loginAccount is set before the request starts, so its LoginResultListener can read
            // the account.
            activity.loginAccount = account;
            ActivateRequest activateRequest = new ActivateRequest(activity, companyID);
            activateRequest.resultListener = new LoginResultListener(activity);
            activateRequest.start();
        }
    }
}
