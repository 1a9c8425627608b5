/*
 * One static flag shared by every request in the process; whichever request writes it last decides
 * its value.
 */
package app.report;

/**
 * Process-wide request settings. testMode is set by the friend requests (AddFriendTask,
 * UnFriendTask) from their constructor argument and stays until the next one sets it.
 */
public class ApiConfig {
    public static boolean testMode;
}
