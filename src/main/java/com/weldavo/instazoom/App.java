/*
 * Holds the app's global state as static fields: the session token, user and media caches keyed by
 * id, the current list and paging URL for the feed, a user's feed and a hashtag feed, plus history
 * maps, likes, comments, search results and list adapters. Most static methods forward network
 * results or navigation requests to the Instazoom instance stored in app, and drop them while app
 * is null. initImageLoader must run before the four DisplayImageOptions fields are used, since
 * they stay null until then. clearAllData empties most of this state and tells the adapters to
 * redraw.
 */
package com.weldavo.instazoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.weldavo.instazoom.adapter.CommentListAdapter;
import com.weldavo.instazoom.adapter.FeedGridAdapter;
import com.weldavo.instazoom.adapter.FeedListAdapter;
import com.weldavo.instazoom.adapter.HashtagListAdapter;
import com.weldavo.instazoom.adapter.LikeListAdapter;
import com.weldavo.instazoom.instagram.InstagramComment;
import com.weldavo.instazoom.instagram.InstagramHashtag;
import com.weldavo.instazoom.instagram.InstagramItem;
import com.weldavo.instazoom.instagram.InstagramUser;
import com.weldavo.instazoom.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class App {
	public static final String GA_TRACKING_ID = "UA-00000000-0";
	public static final String APP_NAME = "Instazoom";

	public static boolean DEBUG = false;
	public static String PREFS_NAME = "instazoom";

	/**
	 * Null means no session; clearAllData puts it back to null.
	 */
	public static String token = null;
	/**
	 * Every forwarding method checks this before calling it, so events arriving while it is null
	 * are dropped without error. openLink and sendEmail do not check it, so they need it set.
	 */
	public static Instazoom app = null;
	public static String redirectUri = "";
	/**
	 * Matches an optional http or https scheme, one or more labels of word characters or hyphens
	 * each ending in a dot, a top-level part of two or more letters, then an optional path of
	 * slashes, ?, %, &, = and word characters. In "see example.com/a?b=1 now" it matches
	 * "example.com/a?b=1".
	 */
	public static String LINK_PATTERN = "(http(s)?://)?([\\w-]+\\.)+[a-zA-Z]{2,}(/[/?%&=\\w]*)?";

	public static InstagramUser user = null;
	/**
	 * Created lazily by addUser. clearAllData empties these maps but keeps the map objects.
	 */
	public static HashMap<String, InstagramItem> instagramItems = null;
	public static HashMap<String, InstagramUser> instagramUsers = null;

	/**
	 * Kept non-null by setFeedNextUrl, so the switch methods can call replace on it safely; an
	 * empty string means there is no next page URL.
	 */
	public static String feedNextUrl = "";
	public static boolean isFeedMore = false;
	public static ArrayList<String> feedIds = null;
	public static ArrayList<InstagramItem> feedList = null;

	public static String curUserFeedId = null;
	public static String userFeedNextUrl = "";
	public static long userFeedLast = 0;
	public static boolean isUserMore = false;
	public static ArrayList<String> userFeedIds = null;
	public static ArrayList<InstagramItem> userFeedList = null;

	public static HashMap<String, ArrayList<String>> userFeedIdsHistory = null;
	public static HashMap<String, ArrayList<InstagramItem>> userFeedListHistory = null;
	public static HashMap<String, String> userFeedNextUrlHistory = null;
	public static HashMap<String, Long> userFeedLastHistory = null;

	public static String curHashtagId = null;
	public static String hashtagNextUrl = "";
	public static long hashtagLast = 0;
	public static boolean isHashtagMore = false;
	public static ArrayList<String> hashtagIds = null;
	public static ArrayList<InstagramItem> hashtagList = null;

	public static String curLikesId = null;
	public static ArrayList<InstagramUser> likesList = null;

	public static String curCommentId = null;
	public static ArrayList<InstagramComment> commentList = null;

	public static String curSearchUserQuery = null;
	public static ArrayList<InstagramUser> searchUserList = null;

	public static String curSearchHashtagQuery = null;
	public static ArrayList<InstagramHashtag> searchHashtagList = null;

	// hashtag
	public static HashMap<String, ArrayList<String>> hashtagIdsHistory = null;
	public static HashMap<String, ArrayList<InstagramItem>> hashtagListHistory = null;
	public static HashMap<String, String> hashtagNextUrlHistory = null;
	public static HashMap<String, Long> hashtagLastHistory = null;

	public static InstagramItem ads = null;

	public static FeedListAdapter feedAdapter = null;
	public static FeedGridAdapter feedGridAdapter = null;
	public static FeedListAdapter userListAdapter = null;
	public static FeedGridAdapter userGridAdapter = null;
	public static FeedListAdapter hashtagListAdapter = null;
	public static FeedGridAdapter hashtagGridAdapter = null;
	public static CommentListAdapter commentAdapter = null;
	public static LikeListAdapter likesAdapter = null;
	public static LikeListAdapter searchUserAdapter = null;
	public static HashtagListAdapter searchHashtagAdapter = null;

	/**
	 * Page sizes written into the count= parameter of the next-page URLs: 15 for the first
	 * request, 9 for list mode and 18 for grid mode. The switch methods rewrite one to another.
	 */
	public static final int firstcount = 15;
	public static final int nextcount = 9;
	public static final int countgrid = 18;
	public static final int countlist = 9;

	/**
	 * 1000 * 60 * 60 * 5 = 18,000,000 ms, which is five hours; it fits in int arithmetic before
	 * being widened to long. The two three-hour values below are 10,800,000 ms.
	 */
	public static final long PROFILE_RELOAD_TIME = 1000 * 60 * 60 * 5;
	public static final long USER_FEED_RELOAD_TIME = 1000 * 60 * 60 * 3;
	public static final long HASHTAG_RELOAD_TIME = 1000 * 60 * 60 * 3;

	public static Tracker tracker;

	/**
	 * Null until setImageOptions runs, which initImageLoader does after initialising the loader.
	 */
	public static DisplayImageOptions listOptions;
	public static DisplayImageOptions picOptions;
	public static DisplayImageOptions gridOptions;
	public static DisplayImageOptions zoomOptions;
	public static int width = 0;
	public static float maxZoom = 5f;

	public static int morefeedgridcount = 0;

	/**
	 * Clears collections in place instead of replacing them, so any code holding these same list
	 * or map references sees them empty. The search queries and results, ads and searchUserAdapter
	 * are not touched here.
	 */
	public static void clearAllData() {
		token = null;
		user = null;

		if (instagramItems != null)
			instagramItems.clear();

		if (instagramUsers != null)
			instagramUsers.clear();
		feedNextUrl = "";
		isFeedMore = false;

		if (feedIds != null)
			feedIds.clear();

		if (feedList != null)
			feedList.clear();

		curUserFeedId = null;
		userFeedNextUrl = "";
		userFeedLast = 0;
		isUserMore = false;

		if (userFeedIds != null)
			userFeedIds.clear();

		if (userFeedList != null)
			userFeedList.clear();

		if (userFeedIdsHistory != null)
			userFeedIdsHistory.clear();

		if (userFeedListHistory != null)
			userFeedListHistory.clear();

		if (userFeedNextUrlHistory != null)
			userFeedNextUrlHistory.clear();

		if (userFeedLastHistory != null)
			userFeedLastHistory.clear();

		curHashtagId = null;
		hashtagNextUrl = "";
		hashtagLast = 0;
		isHashtagMore = false;

		if (hashtagIds != null)
			hashtagIds.clear();

		if (hashtagList != null)
			hashtagList.clear();

		curLikesId = null;
		if (likesList != null)
			likesList.clear();

		curCommentId = null;
		if (commentList != null)
			commentList.clear();

		if (hashtagIdsHistory != null)
			hashtagIdsHistory.clear();

		if (hashtagListHistory != null)
			hashtagListHistory.clear();

		if (hashtagNextUrlHistory != null)
			hashtagNextUrlHistory.clear();

		if (hashtagLastHistory != null)
			hashtagLastHistory.clear();

		// Notifying after every list is cleared lets each bound view redraw once with empty data;
		// adapters that were never created are skipped.
		if (feedAdapter != null)
			feedAdapter.notifyDataSetChanged();

		if (feedGridAdapter != null)
			feedGridAdapter.notifyDataSetChanged();

		if (userListAdapter != null)
			userListAdapter.notifyDataSetChanged();

		if (userGridAdapter != null)
			userGridAdapter.notifyDataSetChanged();

		if (hashtagListAdapter != null)
			hashtagListAdapter.notifyDataSetChanged();

		if (hashtagGridAdapter != null)
			hashtagGridAdapter.notifyDataSetChanged();

		if (likesAdapter != null)
			likesAdapter.notifyDataSetChanged();

		if (commentAdapter != null)
			commentAdapter.notifyDataSetChanged();
	}

	/**
	 * Five loader threads at Thread.NORM_PRIORITY - 3, which is 5 - 3 = 2, so downloads yield to
	 * the UI thread. Tasks run first-in-first-out. Disk file names are MD5 hashes of the URLs. At
	 * most 60 percent of the available app memory goes to the memory cache, and only one decoded
	 * size per image is kept there.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 3)
			.threadPoolSize(5)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.memoryCacheSizePercentage(60)
			.build();

		ImageLoader.getInstance().init(config);
		// Must come after init, because display calls take these options and they are null until
		// this line runs.
		setImageOptions();
	}

	/**
	 * List images are cached on disk only. Profile pictures (pic) are drawn as circles and cached
	 * in memory and on disk. Grid tiles are cached in both. These three decode at RGB_565, which
	 * uses 2 bytes per pixel. Zoom images keep their full size (ImageScaleType.NONE) at ARGB_8888,
	 * 4 bytes per pixel, so a 1080x1080 image takes 1080 * 1080 * 4 = 4,665,600 bytes. That is why
	 * they skip the memory cache.
	 */
	public static void setImageOptions() {
		listOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		picOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer())
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		gridOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		zoomOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.NONE)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * Compiles the pattern on every call and returns each non-overlapping match in order, or an
	 * empty list when nothing matches. The substring from start to end is the matched text. With
	 * LINK_PATTERN, "go to a.com" gives ["a.com"].
	 */
	public static ArrayList<String> getMatchPattern(String s, String pattern) {
		ArrayList<String> result = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(s);
		while (m.find()) {
			result.add(s.substring(m.start(), m.end()));
		}
		return result;
	}

	/**
	 * Same scan as getMatchPattern, but each Point stores the match start in x and the exclusive
	 * end in y. With LINK_PATTERN, "go to a.com" gives one Point(6, 11): "go" and "to" have no
	 * dot, so the first match begins at index 6.
	 */
	public static ArrayList<Point> getMatchPatternPoints(String s, String pattern) {
		ArrayList<Point> result = new ArrayList<Point>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(s);
		while (m.find()) {
			Point point = new Point(m.start(), m.end());
			result.add(point);
		}
		return result;
	}

	/**
	 * Turns null into "" so that feedNextUrl is never null for the replace calls in the switch
	 * methods; the other two setters do the same for their URLs.
	 */
	public static void setFeedNextUrl(String url) {
		if (url == null)
			feedNextUrl = "";
		else
			feedNextUrl = url;
	}

	public static void setUserFeedNextUrl(String url) {
		if (url == null)
			userFeedNextUrl = "";
		else
			userFeedNextUrl = url;
	}

	public static void setHashtagNextUrl(String url) {
		if (url == null)
			hashtagNextUrl = "";
		else
			hashtagNextUrl = url;
	}

	public static boolean hasUser(String id) {
		if (instagramUsers == null)
			return false;
		return instagramUsers.containsKey(id);
	}

	/**
	 * Creates the map on first use. A user already cached under the same id has the new data
	 * merged into the existing instance, so references already handed out stay current. An unknown
	 * id is stored as given.
	 */
	public static void addUser(InstagramUser user) {
		if (instagramUsers == null)
			instagramUsers = new HashMap<String, InstagramUser>();

		if (App.hasUser(user.id))
			instagramUsers.get(user.id).merge(user);
		else
			instagramUsers.put(user.id, user);
	}

	/**
	 * Plain text replacement on the URL: "...&count=15" or "...&count=18" becomes "...&count=9". A
	 * URL with neither string, or an empty one, is left unchanged.
	 */
	public static void switchFeedNextList() {
		feedNextUrl = feedNextUrl.replace("count=" + firstcount,
				"count=" + nextcount);
		feedNextUrl = feedNextUrl.replace("count=" + countgrid, "count="
				+ nextcount);
	}

	/**
	 * Rewrites to the grid page size: "count=15" or "count=9" becomes "count=18". Running the list
	 * switch and then this one turns "count=15" into "count=9" and then into "count=18".
	 */
	public static void switchFeedNextGrid() {
		feedNextUrl = feedNextUrl.replace("count=" + firstcount, "count="
				+ countgrid);
		feedNextUrl = feedNextUrl.replace("count=" + nextcount, "count="
				+ countgrid);
	}

	public static void switchUserFeedNextList() {
		userFeedNextUrl = userFeedNextUrl.replace("count=" + firstcount,
				"count=" + nextcount);
		userFeedNextUrl = userFeedNextUrl.replace("count=" + countgrid,
				"count=" + nextcount);
	}

	public static void switchUserFeedNextGrid() {
		userFeedNextUrl = userFeedNextUrl.replace("count=" + firstcount,
				"count=" + countgrid);
		userFeedNextUrl = userFeedNextUrl.replace("count=" + nextcount,
				"count=" + countgrid);
	}

	public static void switchHashtagNextList() {
		hashtagNextUrl = hashtagNextUrl.replace("count=" + firstcount, "count="
				+ nextcount);
		hashtagNextUrl = hashtagNextUrl.replace("count=" + countgrid, "count="
				+ nextcount);
	}

	public static void switchHashtagNextGrid() {
		hashtagNextUrl = hashtagNextUrl.replace("count=" + firstcount, "count="
				+ countgrid);
		hashtagNextUrl = hashtagNextUrl.replace("count=" + nextcount, "count="
				+ countgrid);
	}

	/**
	 * Every forwarding method from here on works the same way: it calls the method of the same
	 * purpose on app if app exists, and otherwise does nothing.
	 */
	public static void tokenReady() {
		if (app != null) {
			app.ready();
		}
	}

	public static void clientSuccess(String data) {
		if (app != null) {
			app.clientSuccess(data);
		}
	}

	public static void clientError() {
		if (app != null) {
			app.clientError();
		}
	}

	public static void tokenSuccess(String data) {
		if (app != null) {
			app.tokenSuccess(data);
		}
	}

	public static void feedFirstSuccess(String data) {
		if (app != null) {
			app.feedFirstSuccess(data);
		}
	}

	/**
	 * This and feedMoreSuccess share one handler and differ only in the flag: true here, false for
	 * loading more.
	 */
	public static void feedSuccess(String data) {
		if (app != null) {
			app.feedSuccess(data, true);
		}
	}

	public static void feedMoreSuccess(String data) {
		if (app != null) {
			app.feedSuccess(data, false);
		}
	}

	public static void userFeedSuccess(String data, String id) {
		if (app != null) {
			app.userFeedSuccess(data, id, true);
		}
	}

	/**
	 * Forwards to loadUserFeedUsername rather than to a method with a matching name.
	 */
	public static void userFeedUsernameSuccess(String data, String id) {
		if (app != null) {
			app.loadUserFeedUsername(data, id);
		}
	}

	public static void userFeedMoreSuccess(String data, String id) {
		if (app != null) {
			app.userFeedSuccess(data, id, false);
		}
	}

	public static void userFeedPrivate(String id) {
		if (app != null) {
			app.userFeedPrivate(id);
		}
	}

	/**
	 * Uses the two-argument handler, while hashtagMoreSuccess calls the three-argument form with
	 * false.
	 */
	public static void hashtagSuccess(String data, String tag) {
		if (app != null) {
			app.hashtagSuccess(data, tag);
		}
	}

	public static void hashtagMoreSuccess(String data, String tag) {
		if (app != null) {
			app.hashtagSuccess(data, tag, false);
		}
	}

	public static void hashtagError(String tag) {
		if (app != null) {
			app.hashtagError(tag);
		}
	}

	public static void hashtagMoreError(String tag) {
		if (app != null) {
			app.hashtagMoreError(tag);
		}
	}

	public static void tokenError() {
		if (app != null) {
			app.tokenError();
		}
	}

	public static void feedError() {
		if (app != null) {
			app.feedError();
		}
	}

	public static void feedFirstError() {
		if (app != null) {
			app.feedFirstError();
		}
	}

	public static void feedRefreshError() {
		if (app != null) {
			app.feedRefreshError();
		}
	}

	public static void feedMoreError() {
		if (app != null) {
			app.feedMoreError();
		}
	}

	public static void userFeedError() {
		if (app != null) {
			app.userFeedError();
		}
	}

	public static void userFeedMoreError() {
		if (app != null) {
			app.userFeedMoreError();
		}
	}

	public static void likesSuccess(String data, String id) {
		if (app != null) {
			app.likesSuccess(data, id);
		}
	}

	public static void likesError(String id) {
		if (app != null) {
			app.likesError(id);
		}
	}

	public static void followerSuccess(String data, String id) {
		if (app != null) {
			app.followerSuccess(data, id);
		}
	}

	public static void followerError(String id) {
		if (app != null) {
			app.followerError(id);
		}
	}

	public static void followingSuccess(String data, String id) {
		if (app != null) {
			app.followingSuccess(data, id);
		}
	}

	public static void followingError(String id) {
		if (app != null) {
			app.followingError(id);
		}
	}

	public static void commentSuccess(String data, String id) {
		if (app != null) {
			app.commentSuccess(data, id);
		}
	}

	public static void commentError(String id) {
		if (app != null) {
			app.commentError(id);
		}
	}

	public static void followSuccess(String id) {
		if (app != null) {
			app.followSuccess(id);
		}
	}

	public static void followError(String id, String message) {
		if (app != null) {
			app.followError(id, message);
		}
	}

	public static void unfollowSuccess(String id) {
		if (app != null) {
			app.unfollowSuccess(id);
		}
	}

	public static void unfollowError(String id, String message) {
		if (app != null) {
			app.unfollowError(id, message);
		}
	}

	public static void searchUserSuccess(String data, String query) {
		if (app != null) {
			app.searchUserSuccess(data, query);
		}
	}

	public static void searchUserError(String query) {
		if (app != null) {
			app.searchUserError(query);
		}
	}

	public static void searchHashtagSuccess(String data, String query) {
		if (app != null) {
			app.searchHashtagSuccess(data, query);
		}
	}

	public static void searchHashtagError(String query) {
		if (app != null) {
			app.searchHashtagError(query);
		}
	}

	/**
	 * Returns the "code" query parameter, or null when uri is null or the code is absent. If an
	 * "error" parameter is present, it logs the error details and returns null even when a code
	 * was also given.
	 */
	public static String retrieveAccessCode(Uri uri) {
		String accessCode = null;

		if (uri != null) {
			accessCode = uri.getQueryParameter("code");
			String error = uri.getQueryParameter("error");
			String errorReason = uri.getQueryParameter("error_reason");
			String errorDescription = uri.getQueryParameter("error_description");

			if (error != null) {
				Log.e("App", "OAuth access code error.");
				Log.e("App", error);
				Log.e("App", errorReason);
				Log.e("App", errorDescription);
				accessCode = null;
			}
		}

		return accessCode;
	}

	/**
	 * Expects JSON with a top-level access_token and a user object holding id, username, full_name
	 * and profile_picture. It returns a five-entry map in which profile_picture is stored under
	 * the key "profile_picture_url". A missing key or malformed JSON raises JSONException, which
	 * gives null; the stack trace is printed only when DEBUG is true.
	 */
	public static Map<String, String> parseAccessToken(String data) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			JSONObject json = new JSONObject(data);
			JSONObject user = json.getJSONObject("user");

			map.put("access_token", json.getString("access_token"));
			map.put("user_id", user.getString("id"));
			map.put("username", user.getString("username"));
			map.put("full_name", user.getString("full_name"));
			map.put("profile_picture_url", user.getString("profile_picture"));

			return map;
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static void openUser(String id) {
		if (app != null) {
			app.openUser(id);
		}
	}

	public static void openUser(String id, String username) {
		if (app != null) {
			app.openUser(id, username);
		}
	}

	public static void openUserByUsername(String username) {
		if (app != null) {
			app.openUserByUsername(username);
		}
	}

	public static void openLike(String id) {
		if (app != null) {
			app.openLike(id);
		}
	}

	public static void openComment(String id) {
		if (app != null) {
			app.openComment(id);
		}
	}

	public static void openZoom(String id) {
		if (app != null) {
			app.openZoom(id);
		}
	}

	public static void openMedia(String id) {
		if (app != null) {
			app.openMedia(id);
		}
	}

	public static void openHashtag(String id) {
		if (app != null) {
			app.openHashtag(id);
		}
	}

	public static void likeMedia(String id) {
		if (app != null) {
			app.likeMedia(id);
		}
	}

	public static void unlikeMedia(String id) {
		if (app != null) {
			app.unlikeMedia(id);
		}
	}

	public static void openProfile(InstagramUser user) {
		if (app != null) {
			app.openProfile(user);
		}
	}

	/**
	 * Forwards to profileDetail; userDetailPrivate below goes to profileDetailPrivate.
	 */
	public static void userDetailSuccess(String data, String userid) {
		if (app != null) {
			app.profileDetail(data, userid);
		}
	}

	public static void userDetailPrivate(String userid) {
		if (app != null) {
			app.profileDetailPrivate(userid);
		}
	}

	public static void relationshipSuccess(String data, String userid) {
		if (app != null) {
			app.relationshipSuccess(data, userid);
		}
	}

	public static void relationshipError(String userid) {
		if (app != null) {
			app.relationshipError(userid);
		}
	}

	public static void tokenExpired() {
		if (app != null) {
			app.tokenExpired();
		}
	}

	public static void adsSuccess(String data) {
		if (app != null) {
			app.adsSuccess(data);
		}
	}

	public static void save(String uri) {
		if (app != null) {
			app.save(uri);
		}
	}

	/**
	 * Posts the toast through runOnUiThread, so network code can call this from a background
	 * thread. app serves as the Context.
	 */
	public static void networkError() {
		if (app != null) {
			app.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(App.app,
						"Network Error. Please enable your internet connection.",
						Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void openLink(String link) {
		if (!link.startsWith("http://") && !link.startsWith("https://"))
			link = "http://" + link;

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		app.startActivity(browserIntent);
	}

	/**
	 * Opens a mailto: URI with ACTION_VIEW, so the system picks an app that handles email
	 * addresses.
	 */
	public static void sendEmail(String email) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
		app.startActivity(browserIntent);
	}
}
