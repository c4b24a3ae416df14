/*
 * Runs Downloader.download on a background thread for the first URL passed to execute; with no URL
 * or no callback it does nothing.
 */
package com.weldavo.instazoom.download;

import android.os.AsyncTask;

public class DownloadAsyncTask extends AsyncTask<String, Void, String>{
	DownloadCallback callback;
	
	public DownloadAsyncTask(DownloadCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(String... params) {
		if(params.length > 0){
			if(callback != null){
				Downloader.download(params[0], callback);
			}
		}
		return "";
	}
}
