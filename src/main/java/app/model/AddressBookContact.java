package app.model;

public class AddressBookContact {
}
