/*
 * Shadows AccountManager in Robolectric tests so that account calls reach the authenticator
 * services the app declares. Those services are found by resolving the authenticator action inside
 * the app's package and reading each service's XML. Each one is then built and bound in-process on
 * first use. addAccount, updateCredentials and getAuthToken wrap their request in a Call, which
 * call() runs against that binding, and the response becomes an Answer future whose callback goes
 * to a handler. The maps are filled lazily and shared by every method, and account visibility is
 * kept in a map of its own.
 */
package com.syriza.cmp.freecall;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's account service, as far as the app uses it: addAccount, updateCredentials and
 * getAuthToken go to the authenticator service the app declares for the account type (bound like
 * the system binds it, from the "android.accounts.AccountAuthenticator" action and its XML), and
 * the chooser sees the accounts of the app's own authenticator. Tokens of an authenticator without
 * customTokens are answered from the stored tokens first, as the system does.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The authenticators the app declares, by account type, and the services that hold them. */
    Map<String, AuthenticatorDescription> declared;
    /**
     * Service class name by account type; it is filled only inside declared(), which
     * authenticator() therefore calls before reading it.
     */
    final Map<String, String> services = new HashMap<>();
    /**
     * One binder per account type, so each service is built and created at most once per shadow
     * and later calls reuse it.
     */
    final Map<String, IAccountAuthenticator> bound = new HashMap<>();

    /**
     * Cached after the first call, so services that resolve later are not seen; the LinkedHashMap
     * keeps resolution order, which getAuthenticatorTypes passes on.
     */
    Map<String, AuthenticatorDescription> declared() {
        if (declared != null) {
            return declared;
        }
        declared = new LinkedHashMap<>();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // loadXmlMetaData gives null for a service without the authenticator meta-data;
            // try-with-resources skips closing a null resource, and the null checks below then
            // skip that service.
            try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
                // Advances past the document start to the first element, whose attributes hold the
                // declaration.
                while (xml != null && xml.next() != XmlResourceParser.START_TAG) {
                    // skip to the account-authenticator element
                }
                String type = xml == null ? null : xml.getAttributeValue(ANDROID_NS, "accountType");
                if (type != null) {
                    // A missing resource attribute becomes 0 and a missing customTokens becomes
                    // false; when two services declare the same type, the later one replaces the
                    // earlier in both maps.
                    declared.put(type, new AuthenticatorDescription(type, app.getPackageName(),
                            xml.getAttributeResourceValue(ANDROID_NS, "label", 0),
                            xml.getAttributeResourceValue(ANDROID_NS, "icon", 0),
                            xml.getAttributeResourceValue(ANDROID_NS, "smallIcon", 0),
                            xml.getAttributeResourceValue(ANDROID_NS, "accountPreferences", 0),
                            xml.getAttributeBooleanValue(ANDROID_NS, "customTokens", false)));
                    services.put(type, info.serviceInfo.name);
                }
            } catch (Exception e) {
                // Any XML or IO failure aborts the whole lookup, so a malformed declaration fails
                // the test at once.
                throw new IllegalStateException(e);
            }
        }
        return declared;
    }

    /** Binds the authenticator of the type, or returns null when no service declares it. */
    IAccountAuthenticator authenticator(String type) {
        // Undeclared types get null, which call() turns into a failed Answer and getAuthToken
        // reads as having no authenticator.
        if (!declared().containsKey(type)) {
            return null;
        }
        if (!bound.containsKey(type)) {
            Application app = RuntimeEnvironment.getApplication();
            // Granted to the app before binding: calls reach the authenticator from the app's own
            // process, so any permission check on the caller looks at the app.
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(type));
                Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClassName(app, services.get(type));
                // The service is built with the same intent it is bound with, and create() runs
                // its onCreate before onBind.
                Service service = Robolectric.buildService(cls, bind).create().get();
                // The binder is local, so asInterface hands back the in-process object and every
                // authenticator call runs synchronously on the calling thread.
                bound.put(type, IAccountAuthenticator.Stub.asInterface(service.onBind(bind)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return bound.get(type);
    }

    @Implementation
    @Override
    protected AuthenticatorDescription[] getAuthenticatorTypes() {
        // Declared types come first; a base-shadow entry for the same type replaces the declared
        // one in place, since LinkedHashMap.put keeps an existing key's position.
        Map<String, AuthenticatorDescription> all = new LinkedHashMap<>(declared());
        for (AuthenticatorDescription description : super.getAuthenticatorTypes()) {
            all.put(description.type, description);
        }
        return all.values().toArray(new AuthenticatorDescription[0]);
    }

    /** One call to the authenticator, answered at once since it runs in this process. */
    interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /**
     * Created first so that every outcome, even a missing authenticator, reaches the caller as a
     * finished future with its callback posted.
     */
    AccountManagerFuture<Bundle> call(String type, Call call, AccountManagerCallback<Bundle> callback, Handler handler) {
        Answer answer = new Answer(callback, handler);
        IAccountAuthenticator authenticator = authenticator(type);
        if (authenticator == null) {
            answer.fail(new AuthenticatorException("no authenticator for " + type));
            return answer;
        }
        try {
            call.run(authenticator, new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    // An error code above 0 inside a result goes to onError, while the -1 default
                    // means there is none: a bundle with code 7 and message "bad" fails as "7:
                    // bad", and a plain or null bundle completes the future.
                    if (result != null && result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0) {
                        onError(result.getInt(AccountManager.KEY_ERROR_CODE), result.getString(AccountManager.KEY_ERROR_MESSAGE));
                    } else {
                        answer.done(result);
                    }
                }

                // Nothing to record; the future stays unfinished until a later onResult or
                // onError.
                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    answer.fail(new AuthenticatorException(code + ": " + message));
                }
            });
        } catch (Exception e) {
            // Exceptions from the call itself fail the future too; an authenticator that never
            // answers leaves it unfinished, and getResult then returns null.
            answer.fail(new AuthenticatorException(e));
        }
        return answer;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Copied so the caller's bundle is left without the added package name; a null options
        // bundle becomes an empty one.
        Bundle options = addAccountOptions == null ? new Bundle() : new Bundle(addAccountOptions);
        // The authenticator learns the requesting package; the activity is unused, so any intent
        // the authenticator returns comes back inside the result bundle.
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        return call(accountType, (a, r) -> a.addAccount(r, accountType, authTokenType, requiredFeatures, options), callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return call(account.type, (a, r) -> a.updateCredentials(r, account, authTokenType, options), callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Binding happens before the stored-token check, so the authenticator service is created
        // even when a stored token answers.
        IAccountAuthenticator authenticator = authenticator(account.type);
        String stored = peekAuthToken(account, authTokenType);
        // The stored token is returned only when all three conditions hold; authenticator is
        // tested first, so declared().get never runs for an undeclared type, where it would give
        // null.
        if (authenticator != null && !declared().get(account.type).customTokens && stored != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, stored);
            Answer answer = new Answer(callback, handler);
            answer.done(result);
            return answer;
        }
        // Every other case, including a customTokens authenticator with a stored token, asks the
        // authenticator; notifyAuthFailure is not passed on.
        Bundle loginOptions = options == null ? new Bundle() : new Bundle(options);
        return call(account.type, (a, r) -> a.getAuthToken(r, account, authTokenType, loginOptions), callback, handler);
    }

    /**
     * Visibility set by setAccountVisibility, keyed by account only, so one value holds for every
     * package name.
     */
    final Map<Account, Integer> visibility = new HashMap<>();

    /** The accounts of the app's own authenticators are visible to the app unless set otherwise. */
    @Implementation
    protected int getAccountVisibility(Account account, String packageName) {
        Integer set = visibility.get(account);
        if (set != null) {
            return set;
        }
        // Without a set value, an account whose type the app declares is visible and any other
        // reads as undefined.
        return declared().containsKey(account.type) ? AccountManager.VISIBILITY_VISIBLE : AccountManager.VISIBILITY_UNDEFINED;
    }

    @Implementation
    protected boolean setAccountVisibility(Account account, String packageName, int value) {
        visibility.put(account, value);
        return true;
    }

    @Implementation
    protected Map<Account, Integer> getAccountsAndVisibilityForPackage(String packageName, String accountType) {
        Map<Account, Integer> result = new LinkedHashMap<>();
        // A null accountType takes every account; visibility comes from getAccountVisibility, so
        // the package name plays no part in it.
        for (Account account : getAccounts()) {
            if (accountType == null || accountType.equals(account.type)) {
                result.put(account, getAccountVisibility(account, packageName));
            }
        }
        return result;
    }

    /** A finished call: its result or error, handed to the callback on the handler's thread. */
    static class Answer implements AccountManagerFuture<Bundle> {
        final AccountManagerCallback<Bundle> callback;
        final Handler handler;
        Bundle result;
        AuthenticatorException error;
        boolean finished;

        Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // A null handler means the main looper: the callback is posted there and never run
            // inside the call that finished the answer.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        void done(Bundle bundle) {
            result = bundle;
            finish();
        }

        void fail(AuthenticatorException e) {
            error = e;
            finish();
        }

        void finish() {
            // Only the first finish posts the callback; a later done or fail still overwrites
            // result or error.
            if (!finished && callback != null) {
                handler.post(() -> callback.run(this));
            }
            finished = true;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return finished;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            // Does not block: an unfinished answer returns null, and an error, once set, is thrown
            // even if a result was also stored.
            if (error != null) {
                throw error;
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }
}
