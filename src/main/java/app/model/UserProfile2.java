package app.model;

public class UserProfile2 {
}
