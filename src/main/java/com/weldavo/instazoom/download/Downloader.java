/*
 * Saves a remote file under an instazoom folder on external storage and reports through
 * DownloadCallback, reusing a file already on disk instead of fetching it again. URLs containing
 * ".mp4" go to the cache folder and all others to the photo folder. Videos are reported by
 * absolute path and photos by a path relative to the storage root. Any exception during lookup or
 * copy ends in onError.
 */
package com.weldavo.instazoom.download;

import android.os.Environment;

import com.weldavo.instazoom.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	/**
	 * onStarting is called only when a fetch is needed; an existing file goes straight to
	 * onFinished.
	 */
	public static void download(String url, DownloadCallback callback){
		try {
			// SPATH mirrors PATH without the storage root, e.g. "/instazoom/photo/a.jpg", and is
			// what photo callers receive.
			String SPATH = File.separator + "instazoom" + File.separator;
			String PATH = Environment.getExternalStorageDirectory() + File.separator + "instazoom" + File.separator;
			if(url.contains(".mp4")){
                PATH += "cache";
                SPATH += "cache" + File.separator;
            }else{
                PATH += "photo";
                SPATH += "photo"+ File.separator;
            }
			String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
			SPATH += fileName;
			// Files are saved under savedName, which drops ".mp4", e.g. ".../x.mp4" gives fileName
			// "x.mp4" and savedName "x".
			String savedName = fileName.replace(".mp4", "");
			Log.d("Downloader", fileName);
			Log.d("Downloader", savedName);
			File files = new File(PATH);
			// If the folder can't be made, the FileOutputStream below throws and onError runs.
			files.mkdirs();
			File savedFile = new File(files, savedName);
            File namedFile = new File(files, fileName);
			// For photos fileName and savedName are equal, so both checks test one file; only
			// videos can differ.
			if (namedFile.exists()) {
				Log.d("Downloader", fileName + " is exist.");
				String absolutePath = SPATH;
				if(url.contains(".mp4")){
		            absolutePath = namedFile.getAbsolutePath();
		        }
				callback.onFinished(absolutePath);
            } else if (savedFile.exists()) {
            	Log.d("Downloader", savedName + " is exist.");
            	String absolutePath = SPATH;
				if(url.contains(".mp4")){
		            absolutePath = savedFile.getAbsolutePath();
		        }
				callback.onFinished(absolutePath);
            } else {
            	callback.onStarting();
                Log.d("Downloader", "starting");
                URL downloadUrl = new URL(url);
                HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
                c.setRequestMethod("GET");
                c.connect();
        		Log.d("Downloader", "downloading... "+url);
                InputStream is = c.getInputStream();
                // Always written under savedName, so later calls hit the second existence check.
                FileOutputStream fos = new FileOutputStream(savedFile);
                try{
                    byte buffer[] = new byte[1024];
                    int len;
                    while((len = is.read(buffer)) > 0){
                    	fos.write(buffer, 0, len);
                    }
                    fos.flush();
                }catch(IOException e){
                    // A partial file would be found by the existence checks as a finished download.
                    savedFile.delete();
                    throw e;
                }finally{
                    fos.close();
                    is.close();
                }
                String absolutePath = SPATH;
				if(url.contains(".mp4")){
		            absolutePath = savedFile.getAbsolutePath();
		        }
				callback.onFinished(absolutePath);
            } 
		} catch (Exception e) {
			// getMessage may be null, e.g. for a NullPointerException, so onError can receive
			// null.
			Log.d("Downloader", "Error : " + e.toString());
			callback.onError(e.getMessage());
		}
	}
}
