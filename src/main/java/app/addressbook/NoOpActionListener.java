/*
 * Listener for CompanySideRequest that adds no behavior of its own.
 */
package app.addressbook;

import freecall.api.CompanySideRequest;

public class NoOpActionListener implements CompanySideRequest.Listener {
}
