package connection;

/** The connection a GuardedTask is run for; the task keeps it as its host. */
public class ConnectionState {
}
