/*
 * Declares a one-method callback that takes a lifecycle owner, a lifecycle event, a boolean flag
 * and an ApiResponse.
 */
package androidx.lifecycle;

import api.ApiResponse;

public interface e_2 {
    void a(LifecycleOwner owner, Lifecycle.Event event, boolean anyEvent, ApiResponse response);
}
