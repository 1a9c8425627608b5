package app.model;

public class CompanyInfo {
}
