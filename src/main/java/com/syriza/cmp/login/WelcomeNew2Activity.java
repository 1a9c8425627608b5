/*
 * Runs a welcome screen that shows the company name and logo, then after half a second either logs
 * in automatically or requests product info. Display data comes from the launching intent's
 * extras, or from login fields saved in the system preference file when the extras lack a company
 * name. The logo comes from bytes in those extras, a cached CompanyLogo.png or a download.
 * autoLogin uses the stored token and its expiry to choose between refreshing the token and
 * checking the account. completeWelcome rebuilds the saved login info, fetches it from the server
 * when none is stored, copies it to a shared file on older Android versions, and closes the screen
 * with RESULT_OK.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.addressbook.ui.ListPairUtil;
import app.auth.AccountCheck;
import app.auth.ActivateRequest;
import app.auth.JwtTokenTask;
import app.auth.ProductInfoRequest;
import app.login.listeners.AccountCheckCallback;
import app.login.listeners.AutoLoginCallback;
import app.login.listeners.WelcomeCallback;
import app.login.listeners.WelcomeImageListener;
import app.model.KeyValuePair;
import app.model.LoginInfo;
import app.ui.CmpSignatureHolder;
import app.ui.SessionStore;
import app.ui.SharedInfoStore;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.HttpRequestTask;
import com.syriza.cmp.library.HttpRequestTask2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class WelcomeNew2Activity extends Activity {

    /**
     * Assigned only when the logo has to be downloaded, just before the download starts; otherwise
     * it stays null.
     */
    public ImageView companyLogo;

    /**
     * Read from the launching intent's extras in onCreate; each is null if its extra is absent.
     */
    public String currentUser;
    public String companyId;
    public String productId;

    /**
     * Set in onDestroy and readable by any code that holds this activity.
     */
    public boolean destroyed = false;

    /**
     * Chooses the login path from the cached session key and the stored expiry. A non-empty key
     * with a positive expiry in the past refreshes the token with AutoLoginCallback(false). A key
     * whose expiry is still ahead runs an AccountCheck. A missing key or a zero expiry also
     * refreshes the token, but with AutoLoginCallback(true).
     */
    public final void autoLogin() {
        String packageName = this.getPackageName();
        // The freecall package reads the same preference file as com.syriza.cmp:
        // "com.syriza.cmp.preference.system". Every lookup in this file repeats this mapping.
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        // Mode 0 is MODE_PRIVATE, the mode the other lookups pass by name.
        SharedPreferences preferences = this.getSharedPreferences(packageName + ".preference.system", 0);

        // The static key is loaded from preferences only while it is null; after that it is at
        // least an empty string, so later calls reuse it even if the stored token changes.
        if (SessionStore.sessionKey == null) {
            SessionStore.sessionKey = preferences.getString("user_token", "");
        }
        String sessionKey = SessionStore.sessionKey;
        // Read as epoch milliseconds, because it is passed straight to new Date(long) below.
        long expireDate = preferences.getLong("user_token_expire_date", 0);
        if (!TextUtils.isEmpty(sessionKey) && expireDate > 0) {
            if ((new Date()).after(new Date(expireDate))) {
                JwtTokenTask tokenTask = new JwtTokenTask(WelcomeNew2Activity.this, currentUser);
                tokenTask.listener = new AutoLoginCallback(this, false);
                tokenTask.execute();
            } else {
                AccountCheck accountCheck = new AccountCheck(this, currentUser);
                accountCheck.listener = new AccountCheckCallback(this);
                accountCheck.start();
            }
        } else {
            JwtTokenTask tokenTask = new JwtTokenTask(WelcomeNew2Activity.this, currentUser);
            tokenTask.listener = new AutoLoginCallback(this, true);
            tokenTask.execute();
        }
    }

    /**
     * Restores the login info saved by an earlier session, then finishes with RESULT_OK. The info
     * counts as present when any of the four display fields is non-empty; the account alone does
     * not count.
     */
    public void completeWelcome() {
        // Login information
        String packageName = this.getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences preferences = getSharedPreferences(packageName + ".preference.system", MODE_PRIVATE);
        String account = preferences.getString("login_account", "");
        String sd = preferences.getString("login_sd", "");
        String ld = preferences.getString("login_ld", "");
        String companyLogo = preferences.getString("login_company_logo", "");
        String companyName = preferences.getString("login_company_name", "");
        // cmpId is read from the same login_account key as account, so both hold the same value.
        String cmpId = preferences.getString("login_account", "");
        long date = preferences.getLong("login_date", 0);
        LoginInfo info = null;
        if (sd.length() > 0 || ld.length() > 0 || companyLogo.length() > 0 || companyName.length() > 0) {
            info = new LoginInfo(sd, ld, companyLogo, companyName, cmpId, date);
        }
        // If empty, query server
        if (info == null) {
            String companyId = preferences.getString("companyid", "");
            if (!TextUtils.isEmpty(companyId)) {
                // Runs only when a company id was saved; finish() below is reached without waiting
                // for this response.
                ActivateRequest request = new ActivateRequest(this, companyId);
                // A non-null result gets the stored account and the current time, then all six
                // login fields are written back with commit(), which writes synchronously.
                request.listener = (response, result) -> {
                    LoginInfo updatedInfo = result;
                    if (updatedInfo != null) {
                        updatedInfo.account = account;
                        updatedInfo.date = (new Date()).getTime(); // Update date to now
                    }
                    if (updatedInfo != null) {
                        String currentPackage = getPackageName();
                        if ("com.syriza.cmp.freecall".equals(currentPackage)) {
                            currentPackage = "com.syriza.cmp";
                        }
                        SharedPreferences.Editor editor = getSharedPreferences(currentPackage + ".preference.system", MODE_PRIVATE).edit();
                        editor.putString("login_sd", updatedInfo.shortDescription);
                        editor.putString("login_ld", updatedInfo.longDescription);
                        editor.putString("login_company_logo", updatedInfo.companyLogo);
                        editor.putString("login_company_name", updatedInfo.companyName);
                        editor.putString("login_account", updatedInfo.account);
                        editor.putLong("login_date", updatedInfo.date);
                        editor.commit();
                    }
                };
                request.start();
            }
        }
        // Below Android 11 (API 30) the info is copied to a shared file, but only when that file
        // is missing and info was found in preferences; the server result is never assigned to
        // info, so it is not written here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            SharedInfoStore sharedInfoStore = new SharedInfoStore();
            File sharedFile = sharedInfoStore.getSharedInfoFile(true);
            if (sharedFile == null || !sharedFile.exists()) {
                if (info != null) {
                    sharedInfoStore.writeSharedInfo(info);
                }
            }
        }

        HttpRequestTask2.initUserAgent(this);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes the bitmap to CompanyLogo.png in internal storage, replacing any earlier file, so
     * onCreate can reuse it when no logo bytes arrive. A null bitmap is ignored. PNG is lossless,
     * so the quality of 100 has no effect. Write errors are printed and swallowed. If opening the
     * file fails, os stays null and nothing is closed.
     */
    public final void saveCompanyLogo(Bitmap image) {
        if (image != null) {
            File filesDir = getFilesDir();
            File imageFile = new File(filesDir, "CompanyLogo.png");

            OutputStream os = null;
            try {
                os = new FileOutputStream(imageFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_new2);

        // Expects the launching intent to carry extras; getExtras() returns null otherwise, and
        // the reads below would throw.
        Bundle extras = this.getIntent().getExtras();
        currentUser = extras.getString("CurrentUser");
        companyId = extras.getString("CompanyID");
        productId = extras.getString("ProductId");

        // A value of 0 means no override; only positive resource ids replace the background or the
        // icon.
        int backgroundResource = extras.getInt("BackgroundResource", 0);
        int iconValue = extras.getInt("Icon", 0);
        if (backgroundResource > 0) {
            this.findViewById(R.id.content).setBackgroundResource(backgroundResource);
        }
        if (iconValue > 0) {
            ((ImageView)this.findViewById(com.google.firebase.R.id.icon)).setImageResource(iconValue);
        }

        // A CompanyName extra, even an empty one, means the intent's extras are used as they are.
        // Only a missing one falls back to the saved login fields, whose bundle replaces extras,
        // or null when none are saved.
        String extraValue = extras.getString("CompanyName");
        if (extraValue == null) {
            String packageName = this.getPackageName();
            if ("com.syriza.cmp.freecall".equals(packageName)) {
                packageName = "com.syriza.cmp";
            }
            SharedPreferences preferences = getSharedPreferences(packageName + ".preference.system", MODE_PRIVATE);
            String sd = preferences.getString("login_sd", "");
            String ld = preferences.getString("login_ld", "");
            String companyLogo = preferences.getString("login_company_logo", "");
            String companyName = preferences.getString("login_company_name", "");
            String cmpId = preferences.getString("login_account", "");
            long date = preferences.getLong("login_date", 0);

            LoginInfo info = null;
            if (sd.length() > 0 || ld.length() > 0 || companyLogo.length() > 0 || companyName.length() > 0) {
                info = new LoginInfo(sd, ld, companyLogo, companyName, cmpId, date);
            }
            if (info != null) {
                extras = info.toBundle();
            } else {
                extras = null;
            }
        }
        if (extras != null) {
            String companyName = extras.getString("CompanyName");
            String companyLogoPath = extras.getString("CompanyLogoPath");
            // A name that is null, empty or only whitespace hides the whole company block.
            if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(companyName.trim())) {
                this.findViewById(R.id.companyInfo).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
                ImageView logoImage = this.findViewById(R.id.companyLogo);
                TextView nameView = this.findViewById(R.id.companyName);
                nameView.setText(companyName);

                // Logo sources are tried in order: bytes in the bundle, then the cached file, then
                // a download from CompanyLogoPath. Decoded bytes are cached for next time; if
                // decoding returns null, the image is cleared and saveCompanyLogo skips the null.
                byte[] imageBlob = extras.getByteArray("Logo");
                if (imageBlob != null && imageBlob.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
                    logoImage.setImageBitmap(bitmap);

                    saveCompanyLogo(bitmap);
                } else {
                    File filesDir = getFilesDir();
                    File imageFile = new File(filesDir, "CompanyLogo.png");

                    Bitmap bitmap = null;
                    if (imageFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                    }
                    if (bitmap != null) {
                        logoImage.setImageBitmap(bitmap);
                    } else {
                        // Clears the view before the fallback; with no path the image stays empty.
                        logoImage.setImageDrawable(null);
                        if (TextUtils.isEmpty(companyLogoPath)) {
                            logoImage.setImageBitmap(null);
                        } else {
                            // The field holds the target view while the download runs; the
                            // listener is given this activity.
                            companyLogo = logoImage;
                            HttpRequestTask imageTask = new HttpRequestTask(WelcomeNew2Activity.this);
                            imageTask.resultListener = new WelcomeImageListener(this);
                            imageTask.execute(companyLogoPath);
                        }
                    }
                }
            }
        } else {
            this.findViewById(R.id.companyInfo).setVisibility(View.GONE);
        }

        // Posted through the company view, so it runs on the UI thread 500 ms later. A saved
        // solution id goes straight to autoLogin. Otherwise a non-empty productId sends a product
        // info request handled by WelcomeCallback, and with neither, autoLogin runs as well.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String packageName = getPackageName();
                if ("com.syriza.cmp.freecall".equals(packageName)) {
                    packageName = "com.syriza.cmp";
                }
                SharedPreferences preferences = getSharedPreferences(packageName + ".preference.system", MODE_PRIVATE);
                String solutionId = preferences.getString("solutionid", "");
                if (!TextUtils.isEmpty(solutionId)) {
                    autoLogin();
                } else if (!TextUtils.isEmpty(productId)) {
                    ProductInfoRequest request = new ProductInfoRequest(WelcomeNew2Activity.this, productId, companyId);
                    request.listener = new WelcomeCallback(WelcomeNew2Activity.this);
                    ArrayList<KeyValuePair> headers = new ArrayList<>();
                    headers.add(new KeyValuePair("ContainerName", "0004"));
                    // The headers and the leading params list are built the same way as in
                    // registration; the product and company ids follow them.
                    ArrayList params = ListPairUtil.addEntryPair(headers, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
                    params.add(new Pair("ProductId", request.productId));
                    params.add(new Pair("CompanyId", request.companyId));
                    request.send(params, null, headers);
                } else {
                    autoLogin();
                }
            }
        };
        this.findViewById(R.id.companyInfo).postDelayed(runnable, 500);
    }

    @Override
    public void onDestroy() {
        // Raised before super.onDestroy(), so the flag is already true while teardown runs.
        destroyed = true;

        super.onDestroy();
    }

    public boolean isReady() {
        return false;
    }
}
