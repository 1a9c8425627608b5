/*
 * Answers an ordered broadcast with this app's saved login and company details. It reads the
 * earlier receiver's result extras and loads the stored values from the system preferences. It
 * then either passes the earlier result on or replaces it with the stored LoginInfo bundle.
 */
package com.syriza.cmp.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.model.LoginInfo;

import app.config.PrefsUtil;

public class CompanyInformationQueryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passing false creates no empty Bundle, so extras is null when there is no earlier
        // result, and companyDate then stays 0.
        Bundle extras = getResultExtras(false);
        long companyDate = 0;
        if (extras != null) {
            companyDate = extras.getLong("LoginDate", 0);
        }

        LoginInfo info = null;
        String pkgName = context.getPackageName();
        SharedPreferences sp;
        // This package reads the preferences stored under com.syriza.cmp; every other package uses
        // its own name.
        if ("com.syriza.cmp.freecall".equals(pkgName))
            sp = PrefsUtil.openPrefs("com.syriza.cmp", ".preference.system", context, Context.MODE_PRIVATE);
        else
            sp = PrefsUtil.openPrefs(pkgName, ".preference.system", context, Context.MODE_PRIVATE);
        String sd = sp.getString("login_sd", "");
        String ld = sp.getString("login_ld", "");
        String logo = sp.getString("login_company_logo", "");
        String companyName = sp.getString("login_company_name", "");
        String loginAccount = sp.getString("login_account", "");
        long loginDate = sp.getLong("login_date", 0);

        // A LoginInfo is built when sd, ld, logo or company name is stored; an account and a date
        // alone are not enough.
        if (sd.length() > 0 || ld.length() > 0 || logo.length() > 0 || companyName.length()>0) {
            info = new LoginInfo(sd, ld, logo, companyName, loginAccount, loginDate);
        }

        if (info != null) {
            // A zero expire date falls back to user_token_expire_date, and stays 0 if that key is
            // also absent.
            if(info.tokenExpireDate==0) info.tokenExpireDate = sp.getLong("user_token_expire_date", 0);
            // Keep the existing result when the stored token expires no later than its login date and an account was requested
            if(info.tokenExpireDate <= companyDate && !TextUtils.isEmpty(intent.getStringExtra("LoginAccount"))) {
                setResultExtras(extras);
            }else {
                setResultExtras(info.toBundle());
            }
        } else {
            setResultExtras(extras);
        }
    }
}
