/*
 * Plain mutable holder with no behavior. Every field except id is a string, so numbers such as
 * versions and coordinates are kept as text.
 */
package app.logging;

/**
 * Device and user fields written with every tracker log row, and read back from the log tables
 * when rows are uploaded. EventLogger keeps one shared instance as its device record.
 */
public class ErrorLogRecord {
    public int id;
    public String createDate;
    public String uuid;
    public String cymeRixId;
    public String appName;
    public String appPlatform;
    // Version name, e.g. "2.1"
    public String appVersion;
    // Version code, e.g. "15"
    public String appBuildVersion;
    // Release and SDK, e.g. "14(34)"
    public String appOsVersion;
    public String phoneBrand;
    public String phoneModel;
    public String deviceToken;
    /**
     * Coordinates are stored as text, the form in which they go to the log rows.
     */
    public String longitude;
    public String latitude;
}
