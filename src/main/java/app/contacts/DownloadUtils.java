package app.contacts;

/**
 * Marker passed by DatabaseOpener to CallDatabaseHelper; it has no members.
 */
public class DownloadUtils {
}
