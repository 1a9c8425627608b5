/*
 * Static fields hold one session for the whole process. setUserInfo fills userId, userName and
 * companyId from a UserInfo2, and readers use the fields directly.
 */
package app.config;

import app.model.UserInfo2;

/**
 * The signed-in user as the chat and team screens use it: the CAMP user id, display name and
 * company id, the user id seen at the last chat connect, and the proxy account downloads use.
 */
public class UserSession {
    public static String userId;
    public static String userName;
    public static String companyId;
    public static String previousUserId;
    public static String proxyUser;
    public static String proxyPassword;

    /**
     * Takes the stored user: userId from currentUser, with its company. The name is userName,
     * else the Chinese name, else the English name. A null info clears them.
     */
    public static void setUserInfo(UserInfo2 info) {
        // Clearing leaves previousUserId and the proxy account as they were.
        if (info == null) {
            userId = null;
            userName = null;
            companyId = null;
        } else {
            userId = info.currentUser;
            // A non-null userName is used even when empty. The Chinese name must also be
            // non-empty. For example, userName null and chineseName "" fall through to
            // englishName, which may itself be null.
            if (info.userName != null) {
                userName = info.userName;
            } else if (info.chineseName != null && info.chineseName.length() > 0) {
                userName = info.chineseName;
            } else {
                userName = info.englishName;
            }
            companyId = info.companyId;
        }
    }
}
