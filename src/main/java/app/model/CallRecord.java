package app.model;

public class CallRecord {
}
