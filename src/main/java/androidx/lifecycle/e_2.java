package androidx.lifecycle;

import api.ApiResponse;

/**
 * Single-method interface, so it can be implemented with a lambda.
 */
public interface e_2 {
    void a(j_2 owner, f_2.b_2 event, boolean anyEvent, ApiResponse response);
}
