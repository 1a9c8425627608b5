/*
 * Implements the phone rule listener without adding behaviour, and ignores its activity argument.
 */
package app.addressbook;

import com.syriza.cmp.freecall.MainActivity;

import app.contact.api.PhoneRuleRequest;

public class ContactListenerStub2 implements PhoneRuleRequest.PhoneRuleListener {
	public ContactListenerStub2(MainActivity activity) {
	}
}
