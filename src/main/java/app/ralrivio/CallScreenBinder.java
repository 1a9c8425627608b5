/*
 * A listener for out-line check requests that keeps the presenter it was built with.
 */
package app.ralrivio;

import freecall.api.CheckOutLineRequest;

public class CallScreenBinder implements CheckOutLineRequest.Listener {
	public final IncomingCallHandler presenter;

	public CallScreenBinder(IncomingCallHandler presenter) {
		this.presenter = presenter;
	}
}
