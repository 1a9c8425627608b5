/*
 * Two static paths shared across the process; both stay null until something assigns them.
 */
package app.session2;

/**
 * The app's own files directories (external and internal), resolved once by the file provider.
 */
public class SessionStore {
    public static String externalDirPath;
    public static String internalDirPath;
}
