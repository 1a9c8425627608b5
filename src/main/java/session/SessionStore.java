/*
 * Holds the current user and device token in static, unsynchronized fields shared across the
 * process.
 */
package session;

public class SessionStore {

	public static String currentUser;

	public static String deviceToken;
}
