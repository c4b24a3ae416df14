/*
 * Builds a user record from an Instagram JSON user object, and folds newer records into an
 * existing one. parse reads each key in its own try block. A missing or mistyped key leaves only
 * that field at its default (null, or -1 for the counts), and the other fields still load. Error
 * traces print only when App.DEBUG is set. merge copies a parsed record onto a kept one: string
 * fields always overwrite, while counts, download time and relationship are copied only when the
 * newer record set them.
 */
package com.weldavo.instazoom.instagram;

import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.weldavo.instazoom.App;
import com.weldavo.instazoom.NonUnderlinedClickableSpan;
import com.weldavo.instazoom.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramUser {

	public String id;
	public String username;
	public String full_name;
	public String profile_picture;
	public String bio;
	public SpannableStringBuilder bio_span;
	public String website;
	/**
	 * -1 marks a count the JSON did not supply, and merge treats any negative count as absent.
	 */
	public int media_count = -1;
	public int follower_count = -1;
	public int following_count = -1;
	/**
	 * parse leaves this at -1, and merge copies it only when it is zero or more.
	 */
	public long download_time = -1;
	
	/**
	 * Holds FOLLOWING, NOT_FOLLOWING or REQUEST_FOLLOW, with -1 meaning unknown; merge copies it
	 * only when it is above zero.
	 */
	public int relationship = -1;
	public boolean isPrivate = false;
	
	public static final int FOLLOWING = 1;
	public static final int NOT_FOLLOWING = 2;
	public static final int REQUEST_FOLLOW = 3;
	
	public static InstagramUser parse(JSONObject jUser) {
		Log.d("InstagramUser", "parsing...");
		InstagramUser user = new InstagramUser();
		
		try {
			user.id = jUser.getString("id");
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
			
		try {
			user.username = jUser.getString("username");
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
			
		try {
			user.full_name = jUser.getString("full_name");
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
			
		try {
			user.profile_picture = jUser.getString("profile_picture");
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
			
		try {
			 user.bio = jUser.getString("bio");
			 // The span builder starts as a plain copy of bio, and link spans are layered on top,
			 // so the bio text itself stays unchanged.
			 user.bio_span = new SpannableStringBuilder(user.bio);
			 
			 ArrayList<Point> linkPositions = App.getMatchPatternPoints(user.bio, App.LINK_PATTERN);
			 if (linkPositions.size() > 0) {
				 for (Point p:linkPositions) {
					 // x and y are start and end offsets into bio. The span covers exactly that
					 // range, while the link passed to App.openLink has its surrounding whitespace
					 // trimmed.
					 final String link = user.bio.substring(p.x, p.y).trim();
					 user.bio_span.setSpan(
							 new NonUnderlinedClickableSpan() {
								@Override
								public void onClick(View v) {			
									App.openLink(link);
								}							 
							 },
							 p.x,
							 p.y,
							 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
							 );
				 }
			 }
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
			
		try {
			user.website = jUser.getString("website");
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
			
		try {
			// If the counts object is missing, the inner blocks never run and all three counts
			// stay -1. Otherwise each count succeeds or fails on its own.
			JSONObject jCounts = jUser.getJSONObject("counts");
			try {
				user.media_count = jCounts.getInt("media");
			} catch (JSONException e) {
				if (App.DEBUG) {
					e.printStackTrace();
				}
			}
				
			try {
				user.follower_count = jCounts.getInt("followed_by");
			} catch (JSONException e) {
				if (App.DEBUG) {
					e.printStackTrace();
				}
			}
				
			try {
				user.following_count = jCounts.getInt("follows");
			} catch (JSONException e) {
				if (App.DEBUG) {
					e.printStackTrace();
				}
			}
				
		} catch (JSONException e) {
			if (App.DEBUG) {
				e.printStackTrace();
			}
		}
		
		return user;
	}
	
	/**
	 * id and isPrivate are never touched, and a null string in user replaces the kept value.
	 * Example: merging a freshly parsed user, whose download_time and relationship are both -1,
	 * keeps this object's download_time and relationship.
	 */
	public void merge(InstagramUser user) {
		username = user.username;
		full_name = user.full_name;
		profile_picture = user.profile_picture;
		bio = user.bio;
		bio_span = user.bio_span;
		website = user.website;
    	if (user.media_count >= 0) {
    		media_count = user.media_count;
    	}
    	if (user.follower_count >= 0) {
    		follower_count = user.follower_count;
    	}
    	if (user.following_count >= 0) {
    		following_count = user.following_count;
    	}
    	if (user.download_time >= 0) {
    		download_time = user.download_time;
    	}
    	
    	if (user.relationship > 0)
    		relationship = user.relationship;
	}
}
