package app.model;

public class CompanyPhoneRule {
}
