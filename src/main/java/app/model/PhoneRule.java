package app.model;

public class PhoneRule {
}
