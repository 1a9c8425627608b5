/*
 * Carries the branding texts, logo path and last account, and copies them into a Bundle under
 * fixed keys. The keys written in toBundle are the ones the reading screens look up, so renaming
 * one breaks that hand-off.
 */
package app.model;

import android.os.Bundle;

/**
 * Company branding and the last login shown on the launcher, welcome and login screens. Its bundle
 * form is the one those screens read.
 */
public class LoginInfo {
    public String shortDescription;
    public String longDescription;
    public String companyLogo;
    public String companyName;
    public String account;
    public long date;
    public long tokenExpireDate;

    public LoginInfo(String shortDescription, String longDescription, String companyLogo, String companyName, String account, long date) {
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.companyLogo = companyLogo;
        this.companyName = companyName;
        this.account = account;
        this.date = date;
    }

    public LoginInfo(String shortDescription, String longDescription, String companyLogo, String companyName, String account) {
        // Without a login time, date is 0.
        this(shortDescription, longDescription, companyLogo, companyName, account, 0);
    }

    /**
     * tokenExpireDate is not written, so it never reaches the bundle and exists only on this
     * object.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("LoginShortDescription", shortDescription);
        bundle.putString("LoginLongDescription", longDescription);
        bundle.putString("CompanyLogoPath", companyLogo);
        bundle.putString("CompanyName", companyName);
        bundle.putString("LoginAccount", account);
        bundle.putLong("LoginDate", date);
        return bundle;
    }
}
