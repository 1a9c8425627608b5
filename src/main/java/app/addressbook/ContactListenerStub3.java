/*
 * Implements the company phone rule listener without adding behaviour, and ignores its activity
 * argument.
 */
package app.addressbook;

import com.syriza.cmp.freecall.MainActivity;

import app.contact.api.CompanyPhoneRuleRequest;

public class ContactListenerStub3 implements CompanyPhoneRuleRequest.CompanyPhoneRuleListener {
	public ContactListenerStub3(MainActivity activity) {
	}
}
