package app.model;

public class ContactRecord {
}
