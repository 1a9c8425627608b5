package app.ui;

/**
 * Hears how joining the chat hub went (see app.join.JoinCallback).
 */
public interface JoinListener {
}
