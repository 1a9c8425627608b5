/*
 * Declares an empty Listener interface nested in an empty notifier.
 */
package events;

/** Tells its listeners of events; a listener holds the screen the events are for. */
public class EventNotifier {
    public interface Listener {
    }
}
