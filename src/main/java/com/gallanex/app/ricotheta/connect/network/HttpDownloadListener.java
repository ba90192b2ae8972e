/*
 * Callbacks for download progress: the total size and amounts received.
 */
package com.gallanex.app.ricotheta.connect.network;

public interface HttpDownloadListener {
	void onTotalSize(long pTotalSize);
	
	void onDataReceived(int downloadedSize);
}
