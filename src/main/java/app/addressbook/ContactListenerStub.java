/*
 * Implements the location base listener without adding behaviour, and ignores its activity
 * argument.
 */
package app.addressbook;

import com.syriza.cmp.freecall.MainActivity;

import app.contact.api.LocationBaseRequest;

public class ContactListenerStub implements LocationBaseRequest.LocationBaseListener {
	public ContactListenerStub(MainActivity activity) {
	}
}
