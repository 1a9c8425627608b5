package database;

public class CallDatabaseHelper {
}
