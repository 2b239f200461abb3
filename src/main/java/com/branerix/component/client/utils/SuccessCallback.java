package com.branerix.component.client.utils;

/**
 * Receives the result of an operation that completes later and cannot fail.
 */
public interface SuccessCallback<T> {

    void onSuccess(T result);
}
