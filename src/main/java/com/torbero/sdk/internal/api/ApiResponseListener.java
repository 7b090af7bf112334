package com.torbero.sdk.internal.api;

/**
 * Result of one server call, delivered on the main thread.
 */
public interface ApiResponseListener<T> {

    /**
     * result is the part of the answer the call asked for, such as a User.
     */
    void onSuccess(T result);

    void onFailure(APIError error);
}
