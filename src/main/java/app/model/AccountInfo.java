package app.model;

public class AccountInfo {
}
