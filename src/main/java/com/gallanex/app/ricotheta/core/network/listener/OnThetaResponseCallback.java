/*
 * Three request outcomes: parsed body, error-body text, or a thrown transport error.
 */
package com.gallanex.app.ricotheta.core.network.listener;

public interface OnThetaResponseCallback<T> {
	void onResponseSuccess(T response);
	void onResponseFailed(String errorMessage);
	void onResponseError(Throwable error);
}
