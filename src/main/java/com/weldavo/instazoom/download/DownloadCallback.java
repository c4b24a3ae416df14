/*
 * Receives Downloader's reports of a fetch starting, failing or ending with a saved path.
 */
package com.weldavo.instazoom.download;

public interface DownloadCallback {
	public void onStarting();
	public void onProgress();
	public void onError(String message);
	public void onFinished(String path);
}
