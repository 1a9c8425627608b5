/*
 * Account authenticator that stores a login token handed over by the app and returns it on
 * request. addAccount checks the token with TokenParser, creates the account and saves the token
 * under the requested token type, plus an optional version kept as user data; getAuthToken later
 * returns that cached token for the two supported types. Removal goes through updateCredentials
 * with a "remove" flag, while confirmCredentials and editProperties return null. Failures are
 * reported inside the result bundle, as a false KEY_BOOLEAN_RESULT or a KEY_ERROR_MESSAGE, rather
 * than by throwing.
 */
package com.syriza.cmp.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import auth.TokenParser;

public class CMPAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used for AccountManager.get and TokenParser; AuthenticationService passes the service
     * itself.
     */
    public final Context context;

    // Constructor
    public CMPAccountAuthenticator(Context context)
    {
        // Make a note of the context
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, final String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // All input comes through options: "name" becomes the account name, "token" the auth
        // token, and "token_version" an optional version passed to the parser and stored with the
        // account.
        if(options != null)
        {
            String username = options.getString("name");
            String securityToken = options.getString("token");
            String tokenVersion = options.getString("token_version");

            // Only null is rejected here; an empty name or token goes on to the parser.
            if((username == null)||(securityToken == null)){
                Bundle result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,false);
                return result;
            }

            // The token must parse into six parts
            String[] resultArr = TokenParser.parseToken(context,securityToken,tokenVersion);
            // A null from the parser and an array of any other length, such as five, both give the
            // same false result.
            if((resultArr == null)||(resultArr.length != 6)){
                Bundle result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,false);
                return result;
            }

            AccountManager am = AccountManager.get(context);
            // The account gets no password and no initial user data; the token and its version are
            // set just after.
            Account account = new Account(username,accountType);

            // Add the account; on success store the token with it
            if(am.addAccountExplicitly(account,null,null)) {
                // The token is saved under whatever authTokenType the caller gave, so getAuthToken
                // can return it only if that type is "Read only" or "Full access".
                am.setAuthToken(account, authTokenType, securityToken);
                if((tokenVersion != null)&&(tokenVersion.length()>0))
                    am.setUserData(account, "token_version", tokenVersion);

                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                // Unlike the stored user data, the result carries token_version even when it is
                // null or empty.
                result.putString("token_version", tokenVersion);
                return result;
            }
            else
            {
                // addAccountExplicitly returns false when the account cannot be added, for example
                // when one with the same name and type already exists; the stored token is then
                // left as it was.
                Bundle result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,false);
                return result;
            }
        }
        else
        {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        return null;
    }

    /** Gets an authToken */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle loginOptions)
            throws NetworkErrorException
    {
        // Make sure this is a token type for this account
        if(!authTokenType.equals("Read only") && !authTokenType.equals("Full access"))
        {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Lookup securityToken from AccountManager account data
        final AccountManager am = AccountManager.get(context);
        // peekAuthToken only reads the cached value, so a token that was never set or was
        // invalidated ends in the "no token" error instead of being fetched again.
        String securityToken = am.peekAuthToken(account,authTokenType);
        if(!TextUtils.isEmpty(securityToken)){
        // Package the token, account name and type as the result
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME,account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE,account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN,securityToken);
            String tokenVersion = am.getUserData(account,"token_version");
            if((tokenVersion != null)&&(tokenVersion.length()>0))
                result.putString("token_version",tokenVersion);

            return result;
        }
        else
        {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "no token");
            return result;
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if ("Full access".equals(authTokenType)) {
            return "Full access to an CAMP account";
        } else if ("Read only".equals(authTokenType)) {
            return "Read only access to an CAMP account";
        } else {
            // Any other type is echoed with a suffix, so "Admin" gives "Admin (Label)".
            return authTokenType + " (Label)";
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
            String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Every feature query answers false, even one with an empty feature list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        // Works as a removal request: only a true "remove" flag deletes the account, and any other
        // update changes nothing and returns false.
        if ((options != null)&&(options.getBoolean("remove"))){
            final AccountManager am = AccountManager.get(context);
            // removeAccountExplicitly exists from API 22; older releases call removeAccount with
            // no callback, so its outcome is not waited for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccountExplicitly(account);
            }else {
                am.removeAccount(account, null, null);
            }
            Bundle result = new Bundle();
            // True is returned as soon as removal has been requested, whatever that call's
            // outcome.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            return result;
        }else
        {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
