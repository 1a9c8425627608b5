/*
 * Base for handlers that parse a JSON array in onJson and report through onSuccess. Callbacks are
 * registered by request code, but every success is delivered to all registered callbacks whatever
 * their code. onError removes the callback stored under the given code. All three methods share
 * one lock on the instance.
 */
package app.event;

import android.os.Bundle;

import app.callback.JsonCallback;
import app.ui.RequestCallback;
import app.ui.ResultCallback;

import java.util.HashMap;

public abstract class AbstractCallbackDispatcher extends JsonCallback implements RequestCallback {
	public HashMap<Integer, ResultCallback> callbacks;

	@Override
	public synchronized void onSuccess(Bundle data, String errorDescription) {
		if (callbacks != null && callbacks.size() > 0) {
			int count = callbacks.size();
			// Copying into an array lets a callback register or remove callbacks on this same
			// object during the loop, since the lock is reentrant, without breaking iteration.
			ResultCallback[] cbs = new ResultCallback[count];
			callbacks.values().toArray(cbs);
			for (int i = 0; i < count; i++) {
				cbs[i].onResult(data, errorDescription);
			}
		}
	}

	@Override
	public synchronized void onError(int errorCode) {
		if (callbacks != null) {
			callbacks.remove(errorCode);
		}
	}

	@Override
	public synchronized void requestWithCallback(int ajaxRequestCode, ResultCallback callback) {
		if (callbacks == null) {
			// The map is created on first registration; a second registration with the same code
			// replaces the earlier callback.
			callbacks = new HashMap<Integer, ResultCallback>();
		}
		callbacks.put(ajaxRequestCode, callback);
	}
}
