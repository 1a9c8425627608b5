/*
 * Stand-alone registry that maps request codes to ResultCallbacks and broadcasts each success to
 * all of them. getInstance creates the shared object on its first call and returns that same
 * object afterwards. onError treats its argument as a request code and drops that callback.
 */
package app.event;

import android.os.Bundle;

import app.ui.RequestCallback;
import app.ui.ResultCallback;

import java.util.HashMap;

public class CallbackRegistry implements RequestCallback {
	public static CallbackRegistry instance;

	public HashMap<Integer, ResultCallback> callbacks;

	public static CallbackRegistry getInstance() {
		if (instance == null) {
			instance = new CallbackRegistry();
		}
		return instance;
	}

	@Override
	public synchronized void onSuccess(Bundle data, String errorDescription) {
		if (callbacks != null && callbacks.size() > 0) {
			int count = callbacks.size();
			// Callbacks run over a copied array, so one that re-enters this object to add or
			// remove callbacks does not disturb the loop.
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
			// The map exists only after the first requestWithCallback; before that, onSuccess and
			// onError do nothing.
			callbacks = new HashMap<Integer, ResultCallback>();
		}
		callbacks.put(ajaxRequestCode, callback);
	}
}
