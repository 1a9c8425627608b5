package app.model;

public class CompanySide {
}
