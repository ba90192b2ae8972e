/*
 * Callbacks for an HTTP exchange: completion, error text, changed host IP and liveness.
 */
package com.gallanex.app.ricotheta.connect.network;

public interface HttpEventListener {
	void onCompleted();
	void onError(String pMessage);
	void onObjectChanged(String pHostIp);
	void onCheckStatus(boolean pIsAlive);
}
