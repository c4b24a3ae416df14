/*
 * Static helpers for the app's private SharedPreferences file, network status, endpoint URLs and
 * stream copying. All the getters go through getUserData, so a key that was never written comes
 * back null. setUserData writes only the username, full name and picture URL keys; the token, id
 * and last feed keys are read here but not written by this class.
 */
package com.weldavo.instazoom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.weldavo.instazoom.App;
import com.weldavo.instazoom.instagram.InstagramUser;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	
	public static void clearPreferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, and every method here opens the same App.PREFS_NAME
		// file.
		SharedPreferences settings = context.getSharedPreferences(App.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("last_feed");
		editor.remove("access_token");
		editor.remove("username");
		editor.remove("user_id");
		editor.remove("full_name");
		editor.remove("profile_picture_url");
		// clear() empties the whole file, including keys not named above, and commit applies the
		// edit synchronously before returning.
		editor.clear();

		editor.commit();
	}
	
	public static String getUserData(Context context, String key) {
		return context.getSharedPreferences(App.PREFS_NAME, 0).getString(key, null);
	}
	
	public static String getLastFeed(Context context) {
		return getUserData(context, "last_feed");
	}
	
	public static String getAccessToken(Context context) {
		return getUserData(context, "access_token");
	}
	
	public static String getUsername(Context context) {
		return getUserData(context, "username");
	}
	
	public static String getUserId(Context context) {
		return getUserData(context, "user_id");
	}
	
	public static String getFullname(Context context) {
		return getUserData(context, "full_name");
	}
	
	public static String getProfilePicture(Context context) {
		return getUserData(context, "profile_picture_url");
	}

	public static void setUserData(Context context, InstagramUser user) {
		SharedPreferences settings = context.getSharedPreferences(App.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", user.username);
		editor.putString("full_name", user.full_name);
		editor.putString("profile_picture_url", user.profile_picture);
		editor.commit();
	}
	
	public static boolean isOnline(Context context) {
		ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		// With no active network, the NetworkInfo is null and the device is reported offline; a
		// network that is still connecting counts as online.
		return mgr.getActiveNetworkInfo() == null ? false 
				:mgr.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * String.valueOf turns a null endpoint into the text null. Example: users/self with token abc
	 * gives users/self?access_token=abc.
	 */
	public static String decorateEndpoint(String endpoint, String accessToken) {
		return new StringBuilder(String.valueOf(endpoint))
		.append("?access_token=")
		.append(accessToken)
		.toString();
	}
	
	/**
	 * Copies in 1024-byte chunks, writing exactly the count each read returned, until read gives
	 * -1. Any exception stops the copy quietly and leaves partial output. Neither stream is closed
	 * or flushed here, so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
}
