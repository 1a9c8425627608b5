/*
 * Groups the two listener interfaces the account helpers call back into: one reports removal of
 * the app's stored system account, the other passes on login values read from a chosen account.
 */
package app.account;

/**
 * Callbacks for work done with the system account of type "com.quanta.syriza.camp".
 */
public class AccountCallbacks {

    /**
     * Told once the stored account was removed, or removal was skipped or failed (false).
     */
    public interface AccountRemovalCallback {
        void onAccountRemoved(boolean isSuccess);
    }

    /**
     * Told on the main thread once the credentials kept in a chosen system account were read.
     * cancelled is true when the account pick was abandoned; then every other value is null.
     * Otherwise the values are the ones stored with the account, and all of them are null when its
     * token was missing or could not be read.
     */
    public interface LoginCredentialsCallback {
        /**
         * The argument order matches the six values AuthTokenRunnable reads from a parsed token.
         */
        void onCredentials(boolean cancelled, String user, String companyId, String chineseName, String englishName, String email, String account);
    }
}
