/*
 * Lets each dialer view be handed the one number field it edits.
 */
package org.linphone.dialer.views;

/** A dialer view that works on the number field. */
public interface AddressAware {
    void setAddressWidget(AddressText address);
}
