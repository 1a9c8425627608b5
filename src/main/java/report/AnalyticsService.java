package report;

/**
 * The tracker behind TrackerHelper.getInstance: stores event rows and typed error reports.
 */
public interface AnalyticsService {

    /**
     * Stores one event row for the user; up to five events, actions and tags are kept.
     */
    void logEvent(String cymeRixId, String[] events, String[] actions, String[] tags, String extraData);

    /**
     * Stores an error report; type is a log level number (0 Fatal to 3 Low).
     */
    void reportTyped(String action, int type, String details);
}
