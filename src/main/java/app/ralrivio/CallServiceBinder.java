/*
 * A listener for global-line check requests that keeps the presenter it was built with.
 */
package app.ralrivio;

import freecall.api.CheckGlobalLineRequest;

public class CallServiceBinder implements CheckGlobalLineRequest.Listener {
	public final IncomingCallHandler presenter;

	public CallServiceBinder(IncomingCallHandler presenter) {
		this.presenter = presenter;
	}
}
