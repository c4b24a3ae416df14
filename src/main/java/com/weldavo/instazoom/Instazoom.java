/*
 * Runs the app's screens inside one Cordova activity: feed, search, user feed, hashtag feed, a
 * shared list for likes, followers and following, comments, single media, zoom, login and a
 * profile overlay, each a layout that is shown or hidden in place. Requests go out through
 * callApi, which runs a JavaScript function in the Cordova page, and the page answers by calling
 * public methods here such as feedSuccess, userFeedSuccess or likesSuccess, which post their view
 * changes with runOnUiThread. Shared data lives in static App fields (lists, adapters, next-page
 * URLs, in-flight flags, caches by id) and in the History stack, whose top entry decides which
 * screen is shown and what back restores. Until ready is called, callApi drops every request, so
 * the feed starts only after the page reports ready and a token exists, either restored from
 * preferences in onCreate or stored by tokenSuccess after login.
 */
package com.weldavo.instazoom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.android.widget.PullAndLoadListView;
import com.custom.android.widget.PullToRefreshListView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ortiz.touch.TouchImageView;
import com.weldavo.instazoom.adapter.CommentListAdapter;
import com.weldavo.instazoom.adapter.FeedGridAdapter;
import com.weldavo.instazoom.adapter.FeedListAdapter;
import com.weldavo.instazoom.adapter.HashtagListAdapter;
import com.weldavo.instazoom.adapter.LikeListAdapter;
import com.weldavo.instazoom.adapter.MediaHolder;
import com.weldavo.instazoom.download.DownloadAsyncTask;
import com.weldavo.instazoom.download.DownloadCallback;
import com.weldavo.instazoom.instagram.InstagramComment;
import com.weldavo.instazoom.instagram.InstagramHashtag;
import com.weldavo.instazoom.instagram.InstagramItem;
import com.weldavo.instazoom.instagram.InstagramUser;
import com.weldavo.instazoom.util.Log;
import com.weldavo.instazoom.util.Utils;
import com.weldavo.instazoom.view.GestureImageView;
import com.weldavo.instazoom.view.VideoCallback;
import com.weldavo.instazoom.view.VideoPlayer;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Instazoom extends CordovaActivity implements CordovaInterface{

	private String TAG = "Instazoom";
	
	CordovaWebView web; // cordova web view
	/**
	 * Set only by ready; while it is false, callApi discards requests and the list and grid
	 * load-more checks refuse to start a page fetch.
	 */
	boolean isWebReady = false; // cordova web view is ready;
	
	/**
	 * Top-level screens. Each is toggled between VISIBLE and GONE, and their view ids are what
	 * History stores and what closeView, closeViewBack and openView switch on.
	 */
	FrameLayout feed;
	LinearLayout search;
	FrameLayout user;
	FrameLayout like;
	FrameLayout hashtag;
	FrameLayout comment;
	FrameLayout media;
	FrameLayout zoom;
	RelativeLayout login;
	
	/**
	 * Login screen parts: the logo shows while idle, and the box holding the auth web view plus
	 * the loading overlay shows during sign-in; cancelLogin returns to the logo state.
	 */
	LinearLayout loginbox;
	WebView auth;
	ImageView loginlogo;
	RelativeLayout loginloading;
	
	RelativeLayout feedHeader;
	/**
	 * Feed screen: the list and the grid both wrap App.feedList and only one is visible at a time.
	 * feedGridLoading is the grid's footer spinner for next pages, and feedLoading is the
	 * full-screen overlay that shows either feedProgress or the feedRefresh retry icon.
	 */
	PullAndLoadListView feedList;
	GridViewWithHeaderAndFooter feedGrid;
    ImageView feedListBtn;
    ImageView feedGridBtn;
    View feedGridFooter;
    View feedGridLoading;
    ImageView feedPic;
    FrameLayout feedLoading;
    ProgressBar feedProgress;
    ImageView feedRefresh;
    
    /**
     * User feed screen, built like the feed screen. userProfile is a separate panel used by
     * userFeedPrivate for private accounts, with its own follow button whose tag holds the user
     * id.
     */
    PullAndLoadListView userList;
    GridViewWithHeaderAndFooter userGrid;
    View userGridLoading;
    ImageView userPic;
    ImageView userListBtn;
    ImageView userGridBtn;
    FrameLayout userLoading;
    ProgressBar userProgress;
    ImageView userRefresh;
    FrameLayout userProfile;
    ImageView userProfilePic;
    TextView userProfileUsername;
    TextView userProfileFullname;
    TextView userProfileBio;
    TextView userProfileWebsite;
    Button userProfileBtn;
    TextView userProfileDescription;
    
    /**
     * Hashtag screen, built like the feed screen with a list and a grid over App.hashtagList.
     */
    PullAndLoadListView hashtagList;
    GridViewWithHeaderAndFooter hashtagGrid;
    FrameLayout hashtagLoading;
    ProgressBar hashtagProgress;
    ImageView hashtagRefresh;
    ImageView hashtagListBtn;
    ImageView hashtagGridBtn;
    View hashtagGridLoading;
    
    /**
     * One list screen serves likes of a media item, followers and following; the like frame's tag
     * records which of these it shows. The comment screen has its own list, overlay and retry
     * icon.
     */
    ImageView likeRefresh;
    ListView likeList;
    FrameLayout likeLoading;
    ProgressBar likeProgress;
    ProgressBar  commentProgress;
    ImageView commentRefresh;
    ListView  commentList;
    FrameLayout commentLoading;
    
    /**
     * Profile overlay. profile's tag holds the shown user id, profileBtn's tag the same id for the
     * follow or logout button, and profilePic and profileUsername carry the InstagramUser for
     * their click handlers.
     */
    RelativeLayout profile;
    ImageView profilePic;
    TextView profileUsername;
    TextView profileFullname;
    TextView profileBio;
    TextView profileWebsite;
    LinearLayout profilePost;
    LinearLayout profileFollower;
    LinearLayout profileFollowing;
    TextView profilePostCount;
    TextView profileFollowerCount;
    TextView profileFollowingCount;
    LinearLayout profileStats;
    Button profileBtn;
    
    /**
     * Search screen; search's own tag holds the selected type, "user" or "hashtag", read by
     * doSearch.
     */
    EditText searchInput;
    ListView searchList;
    TextView searchUser;
    TextView searchHashtag;
    
    LinearLayout mediaView;
    ScrollView mediaScroll;
    
    /**
     * Zoom screen: a pinch-zoomable image with icons for like, comment and save, plus the author's
     * name, which taps on the image show and hide together.
     */
    TouchImageView zoomView;
    ProgressBar zoomLoading;
    RelativeLayout zoomIcons;
    ImageView zoomLike;
    ImageView zoomComment;
    ImageView zoomSave;
    TextView zoomUsername;
    
    TextView mediaTitle;
    TextView userTitle;
    TextView likeTitle;
    TextView commentTitle;
    TextView hashtagTitle;
    
    /**
     * Debounces typing in the search box; created in onCreate on the UI thread, so its delayed
     * tasks run there and may touch views directly.
     */
    Handler searchHandler;
    String currentSearch = null;
    
    /**
     * Holder of the card built by the last openMedia. closeView and closeViewBack read its video
     * player when leaving the media screen, so that case relies on openMedia having run first.
     */
    MediaHolder mediaHolder;
    
	
	/**
	 * Binds the views, adds headers and footers to the grids and lists, prepares search state and
	 * analytics, measures the screen width, restores a stored session and loads the Cordova start
	 * page. The feed does not start here; ready does that once the page reports it can take calls.
	 */
	@SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
       
        Log.d(TAG, "onCreate");
        
        setContentView(R.layout.main_layout);
       
        feed = (FrameLayout) findViewById(R.id.feed);
        search = (LinearLayout) findViewById(R.id.search);
        user = (FrameLayout) findViewById(R.id.user);
        like = (FrameLayout) findViewById(R.id.like);
        comment = (FrameLayout) findViewById(R.id.comment);
        hashtag = (FrameLayout) findViewById(R.id.hashtag);
        media = (FrameLayout) findViewById(R.id.media);
        zoom = (FrameLayout) findViewById(R.id.zoom);
        
        login = (RelativeLayout) findViewById(R.id.login);
        
        web = (CordovaWebView) findViewById(R.id.web);
        
        loginbox  = (LinearLayout) findViewById(R.id.login_box);
        auth  = (WebView) findViewById(R.id.login_web);
        loginlogo = (ImageView) findViewById(R.id.login_logo);
        loginloading = (RelativeLayout) findViewById(R.id.login_loading);
        
        feedHeader = (RelativeLayout) findViewById(R.id.feed_header);
        
        feedList = (PullAndLoadListView) findViewById(R.id.feed_list);
        feedGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.feed_grid_hf);
        
        feedListBtn = (ImageView) findViewById(R.id.feed_list_btn);
        feedGridBtn = (ImageView) findViewById(R.id.feed_grid_btn);
        
        // Each grid gets a spacer header from list_top and a loading footer from grid_loading. The
        // footer starts GONE and is shown only while a next page is being fetched, then hidden
        // again by the success or error callbacks.
        LayoutInflater inflater = LayoutInflater.from(this);
		View feedGridTop = inflater.inflate(R.layout.list_top, null);
		feedGridLoading =  inflater.inflate(R.layout.grid_loading, null);
		feedGrid.addHeaderView(feedGridTop);
		feedGrid.addFooterView(feedGridLoading);
		feedGridLoading.setVisibility(View.GONE);
		
		feedPic = (ImageView) findViewById(R.id.feed_pic);
		feedPic.setAlpha(0.9f);
		feedLoading = (FrameLayout) findViewById(R.id.feed_loading);
		feedProgress = (ProgressBar) findViewById(R.id.feed_progress);
		feedRefresh = (ImageView) findViewById(R.id.feed_refresh);
		
		userList = (PullAndLoadListView) findViewById(R.id.user_list);
	    userGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.user_grid); 
	    
	    View userGridTop = inflater.inflate(R.layout.list_top, null);
	    userGridLoading =  inflater.inflate(R.layout.grid_loading, null);
	    userGrid.addHeaderView(userGridTop);
		userGrid.addFooterView(userGridLoading);
		userGridLoading.setVisibility(View.GONE);
		
		userPic = (ImageView) findViewById(R.id.user_pic);
		userPic.setAlpha(0.9f);
		userListBtn = (ImageView) findViewById(R.id.user_list_btn);
		userGridBtn = (ImageView) findViewById(R.id.user_grid_btn);
	    userLoading = (FrameLayout) findViewById(R.id.user_loading);
	    userProgress = (ProgressBar) findViewById(R.id.user_progress);
	    userRefresh = (ImageView) findViewById(R.id.user_refresh);
	    userProfile = (FrameLayout) findViewById(R.id.user_profile);
	    userProfilePic = (ImageView) findViewById(R.id.user_profile_pic);
	    userProfileUsername = (TextView) findViewById(R.id.user_profile_username);
	    userProfileFullname = (TextView) findViewById(R.id.user_profile_fullname);
	    userProfileBio = (TextView) findViewById(R.id.user_profile_bio);
	    userProfileWebsite = (TextView) findViewById(R.id.user_profile_website);
	    userProfileBtn = (Button) findViewById(R.id.user_profile_btn);
	    userProfileDescription = (TextView) findViewById(R.id.user_profile_description);
		
		mediaScroll = (ScrollView) findViewById(R.id.media_scroll);
		mediaView = (LinearLayout) findViewById(R.id.media_view);
		
		hashtagTitle = (TextView) findViewById(R.id.hashtag_title);
		hashtagList = (PullAndLoadListView) findViewById(R.id.hashtag_list);
		hashtagGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.hashtag_grid);
		hashtagLoading = (FrameLayout) findViewById(R.id.hashtag_loading);
		hashtagProgress = (ProgressBar) findViewById(R.id.hashtag_progress);
		hashtagRefresh = (ImageView) findViewById(R.id.hashtag_refresh);
		hashtagListBtn = (ImageView) findViewById(R.id.hashtag_list_btn);
		hashtagGridBtn = (ImageView) findViewById(R.id.hashtag_grid_btn);
		View hashtagGridTop = inflater.inflate(R.layout.list_top, null);
		hashtagGridLoading =  inflater.inflate(R.layout.grid_loading, null);
		hashtagGrid.addHeaderView(hashtagGridTop);
		hashtagGrid.addFooterView(hashtagGridLoading);
		hashtagGridLoading.setVisibility(View.GONE);
		
		zoomView = (TouchImageView) findViewById(R.id.zoom_view);
		zoomLoading = (ProgressBar) findViewById(R.id.zoom_loading);
		zoomIcons = (RelativeLayout) findViewById(R.id.zoom_icons);
		zoomUsername = (TextView) findViewById(R.id.zoom_username);
		zoomLike = (ImageView) findViewById(R.id.zoom_like_btn);
		zoomComment = (ImageView) findViewById(R.id.zoom_comment_btn);
		zoomSave = (ImageView) findViewById(R.id.zoom_save_btn);
		
		likeList = (ListView) findViewById(R.id.like_list);
		View likeListTop = inflater.inflate(R.layout.list_top, null);
		likeList.addHeaderView(likeListTop);
		likeLoading = (FrameLayout) findViewById(R.id.like_loading);
		likeProgress = (ProgressBar) findViewById(R.id.like_progress);
		likeRefresh = (ImageView) findViewById(R.id.like_refresh);
		
		commentList = (ListView) findViewById(R.id.comment_list);
		View commentListTop = inflater.inflate(R.layout.comment_list_top, null);
		commentList.addHeaderView(commentListTop);
		commentLoading = (FrameLayout) findViewById(R.id.comment_loading);
		commentProgress = (ProgressBar) findViewById(R.id.comment_progress);
		commentRefresh = (ImageView) findViewById(R.id.comment_refresh);
		
		mediaTitle = (TextView) findViewById(R.id.media_title);
		userTitle = (TextView) findViewById(R.id.user_title);
		likeTitle = (TextView) findViewById(R.id.like_title);
		commentTitle = (TextView) findViewById(R.id.comment_title);
		
		profile = (RelativeLayout) findViewById(R.id.profile);
		profilePic = (ImageView) findViewById(R.id.profile_pic);
		profileUsername = (TextView) findViewById(R.id.profile_username);
		profileFullname = (TextView) findViewById(R.id.profile_fullname);
		profileBio = (TextView) findViewById(R.id.profile_bio);
		profileWebsite = (TextView) findViewById(R.id.profile_website);
		profilePost = (LinearLayout) findViewById(R.id.profile_post);
		profileFollower = (LinearLayout) findViewById(R.id.profile_follower);
		profileFollowing = (LinearLayout) findViewById(R.id.profile_following);
		profilePostCount = (TextView) findViewById(R.id.profile_post_count);
		profileFollowerCount = (TextView) findViewById(R.id.profile_follower_count);
		profileFollowingCount = (TextView) findViewById(R.id.profile_following_count);
		profileStats = (LinearLayout) findViewById(R.id.profile_stats);
		profileBtn = (Button) findViewById(R.id.profile_btn);
	
			
		// A tap on the zoomed image toggles the icon bar and the username together, so both are
		// always in the same state.
		zoomView.setMaxZoom(App.maxZoom);
		zoomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (zoomIcons.getVisibility()==View.GONE){
					zoomIcons.setVisibility(View.VISIBLE);
					zoomUsername.setVisibility(View.VISIBLE);
				}else{
					zoomIcons.setVisibility(View.GONE);
					zoomUsername.setVisibility(View.GONE);
				}
			}
		});
		
	    
		
		// Search results live in App so they persist while the search screen is closed and
		// reopened. The current queries start empty, and because doSearch never sends an empty
		// query, the first non-empty query always counts as new and is sent.
		searchHandler = new Handler();
		App.curSearchUserQuery = "";
		App.searchUserList = new ArrayList<InstagramUser>();
		App.searchUserAdapter = new LikeListAdapter(this, App.searchUserList);
	
		App.curSearchHashtagQuery = "";
		App.searchHashtagList = new ArrayList<InstagramHashtag>();
		App.searchHashtagAdapter = new HashtagListAdapter(this, App.searchHashtagList);
	
		searchUser = (TextView) findViewById(R.id.search_user);
		searchHashtag = (TextView) findViewById(R.id.search_hashtag);
		searchInput = (EditText) findViewById(R.id.search_input);
		searchList = (ListView) findViewById(R.id.search_list);
		
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				final String query = s.toString();
				// The latest text is stored as the input's tag. Each delayed task keeps its own
				// snapshot and runs doSearch only if the snapshot still equals the tag after the
				// delay. Typing "a" then "ab" quickly posts two tasks: the "a" task finds the tag
				// "ab" and does nothing, and only the "ab" task searches.
				searchInput.setTag(s.toString());
				
				// search only once the input has stayed unchanged for a second
				searchHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (query.equals(searchInput.getTag())) {  
							doSearch();
						}  
						
					}
				}, 1000);
			}
		});
		
		// Selects the user tab at start; the input is empty, so the doSearch it triggers sends
		// nothing.
		searchUser(null);
		
		App.initImageLoader(getApplicationContext());
		
		Config.init(this.getActivity());
		
		appView = web;
		
		// Every later track call reports through this tracker, so it must exist before any open...
		// method runs.
		App.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X"); // Replace with actual tracker/property Id
		App.tracker.setAppName(App.APP_NAME);
		
		// If the package cannot be found, the tracker simply has no app version; nothing else
		// depends on it.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			App.tracker.setAppVersion(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			if (App.DEBUG) e.printStackTrace();
		}
		
		// App.width is the screen width in pixels; openMedia uses it for both sides of the square
		// media area, so a 1080-pixel-wide screen gives a 1080 by 1080 image box.
		WindowManager wm = (WindowManager) getActivity().getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		App.width = size.x;
		Log.d(TAG, "Width: "+App.width);
		
		
		// Other classes reach this activity through App.app, for example for toasts and for
		// runOnUiThread from background callbacks, so it must be set before any of them runs.
		App.app = this;
		
		// Cache of every parsed media item by id; feed, user feed, hashtag and ad parsing all put
		// into it, and openZoom, openMedia, save and onToggleLike read from it, so their ids must
		// have been parsed first.
		App.instagramItems = new HashMap<String, InstagramItem>();
		
	    // A stored token skips the login screen and rebuilds App.user from preferences. The feed
	    // still waits for ready, since no request can be sent before the page is loaded.
	    App.token = Utils.getAccessToken(this);
	    
	    
	    if (App.token != null){	
	    	login.setVisibility(View.GONE);
	    	
	    	App.user = new InstagramUser();
	    	App.user.id = Utils.getUserId(this);
	    	App.user.username = Utils.getUsername(this);
	    	App.user.full_name = Utils.getFullname(this);
	    	App.user.profile_picture = Utils.getProfilePicture(this);
	    }
		
		web.loadUrl(Config.getStartUrl());
     
    }   
	
	
	/**
	 * Called when the page reports it is ready. It enables callApi and, if a session exists,
	 * starts the feed; without a token the login screen stays until tokenSuccess calls feedStart
	 * itself.
	 */
	public void ready(){
		isWebReady = true;
		if (App.token != null){
			feedStart();
		}
	}
	
	public void doAuth(View view){
		Log.d(TAG, "doAuth");
		getClient();
	}
	
	/**
	 * Shows the login box with its spinner and asks the page for the client data; the answer
	 * arrives through clientSuccess or clientError.
	 */
	private void getClient(){
		loginlogo.setVisibility(View.GONE);
		loginbox.setVisibility(View.VISIBLE);
		loginloading.setVisibility(View.VISIBLE);
		callApi("api.getClient()");
	}
	
	/**
	 * Both authorization_uri and redirect_uri must be present and non-empty. A missing key throws
	 * JSONException and an empty value skips the branch; both end in loginFailed. On success the
	 * auth web view is set up on the UI thread and redirectUri is kept in App for matching later
	 * navigations.
	 */
	public void clientSuccess(String data){
		try {
			JSONObject result = new JSONObject(data);
			final String authorizationUri = result.getString("authorization_uri");
			App.redirectUri = result.getString("redirect_uri");
			if(!(authorizationUri == null || authorizationUri.isEmpty() || App.redirectUri == null || App.redirectUri.isEmpty())){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						doAuth(authorizationUri);
					}
				});
				
				return;
			}
		} catch (JSONException e) {
			if (App.DEBUG) e.printStackTrace();
		}
		loginFailed();
	}
	
	public void clientError(){
		loginFailed();
	}

	/**
	 * Starts a fresh sign-in: cookies are removed, cache and form data are cleared and saving
	 * passwords and form data is turned off, so a previous account is not reused. The client
	 * installed here then checks each navigation for the redirect URI.
	 */
	private void doAuth(String authorizationUri){
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        
        WebSettings settings = auth.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        
        auth.clearCache(true);
        auth.clearFormData();
        
        auth.setWebViewClient(new WebViewClient() {
    
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
            	Log.d(TAG, "webViewClient: "+newUrl);
            	// Reaching the redirect URI ends the web part: the code is read from the URL and
            	// exchanged for a token through the page, and the spinner stays up until
            	// tokenSuccess or loginFailed. Any other URL is loaded in the same view; returning
            	// true keeps the system from opening it elsewhere.
            	if (newUrl.startsWith(App.redirectUri)) { 
            		loginloading.setVisibility(View.VISIBLE);
            		String code = App.retrieveAccessCode(Uri.parse(newUrl));
            		getAccessToken(code);
            	}else{
            		view.loadUrl(newUrl); 
            	}
            	
            	return true;
            }
            
            @Override
            public void onPageFinished (WebView view, String url){
            	// The spinner shown by getClient stays up until the login form page has finished
            	// loading.
            	if(url.contains("instagram.com/accounts/login/")){
            		loginloading.setVisibility(View.GONE);
            	}
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error in the auth view aborts the whole sign-in and returns to the logo
                // screen.
                loginFailed();
            }
        });
        
        auth.loadUrl(authorizationUri);
    }

	
	/**
	 * Posted to the UI thread because it is reached from page callbacks as well as from UI code.
	 * It hides the spinner, shows a toast and resets the login screen through cancelLogin.
	 */
	private void loginFailed(){
		runOnUiThread(new Runnable() {  
            @Override
            public void run() {
            	loginloading.setVisibility(View.GONE);
            	Toast.makeText(App.app,  "Login failed!", Toast.LENGTH_SHORT).show();
            	
            	cancelLogin(null);
            }
          });
	}
	
	private void getAccessToken(String code){
		// The code is escaped with jsArg before it is placed in the quoted JavaScript argument;
		// the reply comes back through tokenSuccess or tokenError.
		callApi("api.getToken('"+jsArg(code)+"')");
	}
	
	/**
	 * Reached when the page reports the token is no longer valid; logout runs on the UI thread
	 * because it changes views.
	 */
	public void tokenExpired(){
		runOnUiThread(new Runnable() {  
            @Override
            public void run() {
            	Toast.makeText(App.app,  "Session expired!", Toast.LENGTH_SHORT).show();
            	logout();
            }
          });
	}
	
	/**
	 * Stores every pair of the parsed token reply in preferences after clearing the file, which
	 * also removes the cached last_feed written by saveFeed. The token is then read back through
	 * Utils.getAccessToken, so a reply without the key that helper reads counts as a failure. On
	 * success App.user is rebuilt from the same map, the login screen closes and the feed starts;
	 * otherwise loginFailed runs.
	 */
	public void tokenSuccess(String data){
		Map<String, String> oauthMap = App.parseAccessToken(data);
		
		if (oauthMap != null){
			SharedPreferences sharedPreferences = getSharedPreferences(App.PREFS_NAME, 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			editor.clear();
			
			@SuppressWarnings("rawtypes")
			Iterator it = oauthMap.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        editor.putString((String) pairs.getKey(), (String) pairs.getValue());
		        Log.d(TAG, "getToken: "+pairs.getKey());
		    }
			
			editor.commit();
			
			App.token = Utils.getAccessToken(this); 
			if (App.token !=null){					
				
				App.user = new InstagramUser();
				App.user.id = oauthMap.get("user_id");
				App.user.username = oauthMap.get("username");
				App.user.full_name = oauthMap.get("full_name");
				App.user.profile_picture = oauthMap.get("profile_picture_url");
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						loginloading.setVisibility(View.GONE);
						login.setVisibility(View.GONE);
						feedStart();
					}					
				});						
				
				return;
			}
		}
		loginFailed();
	}
	
	public void tokenError(){
		loginFailed();
	}
	
	/**
	 * Blanks the auth view and clears its cache, form data and history so the next sign-in starts
	 * clean, then returns to the logo state. The View argument is not read, so code callers pass
	 * null.
	 */
	public void cancelLogin(View view){
		auth.loadUrl("about:blank");
		auth.clearCache(true);
        auth.clearFormData();
        auth.clearHistory();
        
		loginbox.setVisibility(View.GONE);
		loginloading.setVisibility(View.GONE);
		loginlogo.setVisibility(View.VISIBLE);
		login.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Ends the session: stored preferences, App data and the bitmap cache are cleared, then the
	 * tags that screens compare to skip reloads are set to null so a later session fetches fresh
	 * data instead of matching old ids.
	 */
	private void logout(){
		
		Utils.clearPreferences(this);

		App.clearAllData();
		
		BitmapCache.clear();
		
		zoom.setTag(null);
		like.setTag(null);
		media.setTag(null);
		comment.setTag(null);
		userPic.setTag(null);
		profile.setTag(null);
		profilePic.setTag(null);
		profileUsername.setTag(null);
		profileBtn.setTag(null);
		
		// Read before anything is cleared, because closeView needs the id of the screen on top and
		// History.clear runs last.
		int currentView = History.current().view;
		closeProfile();
		closeView(currentView);
		
		cancelLogin(null);
		History.clear();
	}
	
	/**
	 * List and grid share one data list, so switching only swaps visibility and button
	 * backgrounds; nothing is fetched.
	 */
	public void openFeedList(View view){
		feedGridBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg));
		feedListBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg_active));
		feedGrid.setVisibility(View.GONE);
		feedList.setVisibility(View.VISIBLE);
		track("Feed List");
	}
	
	public void openFeedGrid(View view){
		feedListBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg));
		feedGridBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg_active));
		feedList.setVisibility(View.GONE);
		feedGrid.setVisibility(View.VISIBLE);
		track("Feed Grid");
	}
	
	/**
	 * Spinner form of the feed overlay, used while a first page loads.
	 */
	private void feedLoading(){
		feedRefresh.setVisibility(View.GONE);
		feedProgress.setVisibility(View.VISIBLE);
		feedLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Retry form of the overlay: the feedRefresh icon replaces the spinner, and its listener from
	 * feedTrigger reloads the first page.
	 */
	private void feedRefresh(){
		feedProgress.setVisibility(View.GONE);
		feedRefresh.setVisibility(View.VISIBLE);
		feedLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Makes the feed the History root, creates new id and item lists with a list adapter and a
	 * grid adapter over the same list, and shows the list view. The view setup runs on the UI
	 * thread because tokenSuccess may call this from a page callback.
	 */
	private void feedStart(){
		Log.d(TAG, "startFeed");
		
		History.push(feed.getId());
		
		// feedIds mirrors feedList's ids and is used only for duplicate checks; the two are
		// created, filled and cleared together.
		App.feedIds = new ArrayList<String>();
		App.feedList = new ArrayList<InstagramItem>();
		App.feedAdapter = new FeedListAdapter(this, App.feedList);
		App.feedGridAdapter = new FeedGridAdapter(this, App.feedList);
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				openFeedList(null);
				
				feed.setVisibility(View.VISIBLE);
				
				// Listeners are set after the lists exist, since they read App.feedNextUrl and
				// App.isFeedMore.
				feedTrigger();
				
				if (App.user != null){
					feedPic.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(App.user.profile_picture, feedPic,  App.picOptions);
				}
				
				feedList.setAdapter(App.feedAdapter);
				feedGrid.setAdapter(App.feedGridAdapter);
				
				
			
			}					
		});
		
		// With a cached feed, feedReload fills the list and then asks for a refresh. Without one,
		// the full-screen loader is shown and a first page of App.firstcount items is requested.
		String lastFeed = Utils.getLastFeed(App.app);
		if(lastFeed != null){
			feedReload(lastFeed);
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					feedLoading();
					callApi("api.getFeed('"+jsArg(App.token)+"', "+App.firstcount+")");					
				}					
			});
		}
	}
	
	
	
	
	/**
	 * Wires pull-to-refresh, the retry icon, list load-more and grid scrolling for the feed. Both
	 * load-more paths share App.isFeedMore so only one page request runs at a time, and an empty
	 * App.feedNextUrl means there is no further page.
	 */
	private void feedTrigger(){
		feedList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh asks again for the first App.firstcount items; the reply
				// rebuilds the list rather than appending.
				callApi("api.refreshFeed('"+jsArg(App.token)+"', "+App.firstcount+")");
			}
		});
		
		feedRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				feedLoading();
				callApi("api.getFeed('"+jsArg(App.token)+"', "+App.firstcount+")");
			}
		});
		
		feedList.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {   
            @Override
            public void onLoadMore() {
                boolean visible = feedList.getVisibility() == View.VISIBLE;
                // Runs only when the page is ready, the list is the visible view, no page is in
                // flight and a next URL exists.
                if(isWebReady && visible && !App.isFeedMore && !App.feedNextUrl.isEmpty()){
	                Log.d(TAG, "onLoadMoreList");
	                App.switchFeedNextList();
	                feedMore();
                }
            }
        });
		
		feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	if(scrollState == SCROLL_STATE_FLING) {
		            // Pause fetcher to ensure smoother scrolling when flinging
		            ImageLoader.getInstance().pause();
		        } else {
		            ImageLoader.getInstance().resume();
		        }
		    }

		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		feedGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            
            }

            // Checks the scroll position on every scroll event and fetches the next page when the
            // last item is on screen.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if(view.getVisibility() == View.VISIBLE){
	                if (totalItemCount > 0){
	                    // Example: totalItemCount 32, firstVisibleItem 24 and visibleItemCount 8
	                    // give 32, which is at least 32 and triggers a fetch; firstVisibleItem 23
	                    // gives 31 and does not.
	                    int lastInScreen = firstVisibleItem + visibleItemCount;
	                    if(lastInScreen >= totalItemCount){
	                    	if(isWebReady && !App.isFeedMore && !App.feedNextUrl.isEmpty()){
	                    		Log.d(TAG, "onLoadMoreGrid");
	                    		App.switchFeedNextGrid();
		    	                feedGridLoading.setVisibility(View.VISIBLE);
		                        feedMore();
	                    	}
	                    }
	                }
            	}
            }
        });
		
	}
	
	/**
	 * Sets the in-flight flag before sending; feedSuccess, feedError and feedMoreError clear it,
	 * and the load-more checks refuse to start while it is true.
	 */
	public void feedMore(){
		Log.d(TAG,"feedMore");
		App.isFeedMore = true;
		callApi("api.moreFeed('"+jsArg(App.feedNextUrl)+"')");
	}
	
	/**
	 * Fills the feed from the raw reply stored by saveFeed so it shows at once, then asks for a
	 * fresh first page to replace it. If the stored text fails to parse, it falls back to a full
	 * first load with the spinner; a stored reply whose data array is empty sends no request here.
	 */
	private void feedReload(String data){
		try{
			JSONObject result = new JSONObject(data);
			JSONArray jsonItems = result.getJSONArray("data");
			
			if (jsonItems.length() > 0){
				int length = jsonItems.length();
			
				Log.d(TAG, "jsonItems length : "+length);
			
				for(int i=0; i< length; i++){
					JSONObject jsonItem =  jsonItems.getJSONObject(i);
					
					InstagramItem item = InstagramItem.parse(jsonItem);
					
					// feedIds holds feedList's ids in the same order, all but the ad's, and is used to
					// skip duplicate items. instagramItems is updated even for duplicates, so the item looked up
					// by id is always the latest parsed copy.
					if(!App.feedIds.contains(item.id)){
						App.feedIds.add(item.id);
						App.feedList.add(item);
					}
					
					App.instagramItems.put(item.id, item);
				}
				
				// A missing pagination object or next_url sets an empty next URL, which turns
				// load-more off until a later page supplies one.
				try{
					JSONObject jsonPagination = result.getJSONObject("pagination");
					App.setFeedNextUrl(jsonPagination.getString("next_url"));
				}catch(JSONException e){
					if (App.DEBUG) e.printStackTrace();
					App.setFeedNextUrl("");
				}
					
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Runs on the UI thread: only the visible view is notified and has its
						// loading indicator ended, and the refresh request is sent from here.
						feedLoading.setVisibility(View.GONE);
						if(feedList.getVisibility() == View.VISIBLE){
							App.feedAdapter.notifyDataSetChanged();
							feedList.onRefreshComplete();
						}
						if(feedGrid.getVisibility() == View.VISIBLE){
							feedGridLoading.setVisibility(View.GONE);
							App.feedGridAdapter.notifyDataSetChanged();
						}
						
						callApi("api.refreshFeed('"+jsArg(App.token)+"', "+App.firstcount+")");
					}					
				});
			}
		} catch (JSONException e) { 
			if (App.DEBUG) e.printStackTrace();
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					feedLoading();
					callApi("api.getFeed('"+jsArg(App.token)+"', "+App.firstcount+")");
				}					
			});
			
		} 
	}
	
	
	
	
/**
 * Handles feed pages from the page. A refresh replaces the list, clearing the ids first so
 * duplicate checks start over; a later page appends. Items already in feedIds are skipped but
 * still update App.instagramItems. After a refresh the like and comment screens are reset, the raw
 * reply is saved as the new cache and an ad is requested.
 */
public void feedSuccess(String data, boolean isRefresh){
		
		Log.d(TAG, "Feed Size: "+App.feedList.size());
		// Resumes image loading in case a fling paused it while the request was running.
		ImageLoader.getInstance().resume();
		Log.d(TAG, "feedSuccess: "+data);
		try{
			JSONObject result = new JSONObject(data);
			
			JSONArray jsonItems = result.getJSONArray("data");
			if (jsonItems.length() > 0){
				// Clearing happens only when the reply has items, so a refresh that returns
				// nothing keeps the old feed on screen.
				if(isRefresh){
					App.feedIds.clear();
					App.feedList.clear();
				}
				
				int length = jsonItems.length();
				
				Log.d(TAG, "jsonItems length : "+length);
				
				for(int i=0; i< length; i++){
					JSONObject jsonItem =  jsonItems.getJSONObject(i);
					
					InstagramItem item = InstagramItem.parse(jsonItem);
					
					if(!App.feedIds.contains(item.id)){
						App.feedIds.add(item.id);
						App.feedList.add(item);
					}
					
					App.instagramItems.put(item.id, item);
				}
				
				try{
					JSONObject jsonPagination = result.getJSONObject("pagination");
					App.setFeedNextUrl(jsonPagination.getString("next_url"));
				}catch(JSONException e){
					if (App.DEBUG) e.printStackTrace();
					App.setFeedNextUrl("");
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						feedLoading.setVisibility(View.GONE);
						// Both adapters are notified because they share App.feedList and only one
						// is visible; the other must be current when the user switches.
						App.feedAdapter.notifyDataSetChanged();
						App.feedGridAdapter.notifyDataSetChanged();
						if(feedList.getVisibility() == View.VISIBLE){
							// The list ends whichever animation started the request: the pull
							// header for a refresh, the footer for a next page.
							if(isRefresh){
								feedList.onRefreshComplete();
							}else{
								feedList.onLoadMoreComplete();
							}
						}
						
						if(feedGrid.getVisibility() == View.VISIBLE){
							feedGridLoading.setVisibility(View.GONE); 
						}
						App.isFeedMore = false;
					}					
				});
			}else{
				App.isFeedMore = false;
			}
			
			// resetLike and resetComment clear the ids those screens compare, so opening likes or
			// comments after a refresh fetches them again rather than showing older results.
			if(isRefresh){
				resetLike();
				resetComment();
				// The whole raw reply is stored; feedReload parses it on the next start.
				saveFeed(data);
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// An ad is requested after each refresh; adsSuccess places it at position
						// 1 of the refreshed list.
						callApi("api.getAds('"+jsArg(App.token)+"')");
					}					
				});
			}
		} catch (JSONException e) {   
			App.isFeedMore = false;
			App.setFeedNextUrl("");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					feedLoading.setVisibility(View.GONE);
				}
			});
			if (App.DEBUG) e.printStackTrace();
		} 
	}
	
	public void feedFirstSuccess(String data){
		feedSuccess(data, true);
	}
	
	/**
	 * Writes with commit, which finishes before returning; the file is the same one tokenSuccess
	 * clears, so a new login drops this cache.
	 */
	private void saveFeed(String data){
		SharedPreferences sharedPreferences = getSharedPreferences(App.PREFS_NAME, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
				
		editor.putString("last_feed", data);
    	
		editor.commit();
	}
	
	/**
	 * Clears the next URL, so no further load-more runs after this failure until a later
	 * successful page sets one.
	 */
	public void feedError(){
		App.isFeedMore = false;
		App.setFeedNextUrl("");
		ImageLoader.getInstance().resume();
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(App.app, "Couldn't refresh feed!", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	/**
	 * A failed first load turns the overlay into the retry icon; tapping it reloads the first page
	 * through the listener set in feedTrigger.
	 */
	public void feedFirstError(){
		ImageLoader.getInstance().resume();
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(feedList.getVisibility() == View.VISIBLE){
					feedList.onRefreshComplete();
				}
				feedRefresh();
				Toast.makeText(App.app, "Couldn't load feed!", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	/**
	 * A failed pull-to-refresh keeps the current list and only ends the pull animation.
	 */
	public void feedRefreshError(){
		ImageLoader.getInstance().resume();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(feedList.getVisibility() == View.VISIBLE){
					feedList.onRefreshComplete();
				}
				Toast.makeText(App.app, "Couldn't refresh feed!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Keeps App.feedNextUrl, so reaching the end of the list or grid again retries the same page.
	 */
	public void feedMoreError(){
		App.isFeedMore = false;
		ImageLoader.getInstance().resume();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(feedList.getVisibility() == View.VISIBLE){
					feedList.onLoadMoreComplete();
				}
				if(feedGrid.getVisibility() == View.VISIBLE){
					feedGridLoading.setVisibility(View.GONE);
				}
				Toast.makeText(App.app, "Couldn't load more feed!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	

	
	/**
	 * Closes the current screen, pushes search on History, focuses the input and shows the
	 * keyboard. The tab listeners are set again on each open, and the selected type persists in
	 * search's tag between opens.
	 */
	public void openSearch(View view){
		HistoryItem cur = History.current();
		closeView(cur.view);
		
		History.push(search.getId());
		
		search.setVisibility(View.VISIBLE);
		searchInput.requestFocus(); 
	    searchInput.requestFocusFromTouch();
	    
	    searchUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				searchUser(view);
			}
		});
	    
	    searchHashtag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				searchHashtag(view);
			}
		});
	    
	    toggleSearchKeyboard();
	}
	
	/**
	 * Stores the type in search's tag, marks the tab with one color and the other tab with
	 * another, and reruns the current text as a user query.
	 */
	private void searchUser(View view){
		
		search.setTag("user");
		searchUser.setTextColor(Color.parseColor("#166690"));
	    searchHashtag.setTextColor(Color.parseColor("#888888"));  
	    
		doSearch();
	}
	

	/**
	 * Same as searchUser for hashtags; switching tabs shows that type's kept results when the text
	 * has not changed.
	 */
	private void searchHashtag(View view){
		search.setTag("hashtag");
		searchHashtag.setTextColor(Color.parseColor("#166690"));  
	    searchUser.setTextColor(Color.parseColor("#888888"));
	    
		doSearch();
	}
	
	/**
	 * toggleSoftInputFromWindow flips the keyboard's state: it shows the keyboard when hidden and
	 * hides it when shown.
	 */
	private void toggleSearchKeyboard(){
		InputMethodManager inputMethodManager = 
        		(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	inputMethodManager.toggleSoftInputFromWindow(
				searchInput.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Hides the keyboard only when the search input has focus, then moves focus to the web view.
	 * getCurrentFocus returns null when nothing has focus.
	 */
	private void hideSearchKeyboard(){
		View view = getCurrentFocus();
		if(searchInput.equals(view)){
			toggleSearchKeyboard();
			web.requestFocus();
		}
	}
	
	/**
	 * Removes every '#', so "#sun" and "sun" are the same query. Each type keeps its last query in
	 * App: a new query clears the old results, shows a toast and sends a request, while the same
	 * query reattaches the kept results without a request. An empty query does nothing.
	 */
	private void doSearch(){
		String query = searchInput.getText().toString().replace("#", "");
		String type = "user";
		// A null tag falls back to user search.
		if (search.getTag() != null){
			type = (String) search.getTag();
		}
		
		Log.d(TAG, "doSearch: "+query);
		
		if(!query.isEmpty()){
			// escaped for use inside a single-quoted javascript string
			String jsQuery = jsArg(query);
			// The keyboard is hidden before results appear, and only when the input still has
			// focus.
			hideSearchKeyboard();
			if(type.equals("user")){
				if(!query.equals(App.curSearchUserQuery)){
					App.curSearchUserQuery = query;
					App.searchUserList.clear();
					App.searchUserAdapter.notifyDataSetChanged();
					searchList.setAdapter(App.searchUserAdapter);
					Toast.makeText(this, "Searching...", Toast.LENGTH_SHORT).show();
					callApi("api.searchUser('"+jsArg(App.token)+"', '"+jsQuery+"')");
				}else{
					App.searchUserAdapter.notifyDataSetChanged();
					searchList.setAdapter(App.searchUserAdapter);
				}
			}else{
				if(!query.equals(App.curSearchHashtagQuery)){
					App.curSearchHashtagQuery = query;
					App.searchHashtagList.clear();
					App.searchHashtagAdapter.notifyDataSetChanged();
					searchList.setAdapter(App.searchHashtagAdapter);
					Toast.makeText(this, "Searching...", Toast.LENGTH_SHORT).show();
					callApi("api.searchHashtag('"+jsArg(App.token)+"', '"+jsQuery+"')");
				}else{
					App.searchHashtagAdapter.notifyDataSetChanged();
					searchList.setAdapter(App.searchHashtagAdapter);
				}
			}
		}
	}

	/**
	 * Appends the parsed users to the search list and to the global user cache. The list was
	 * cleared when the query was sent, so results are not duplicated. A reply with no data or that
	 * fails to parse, or one for a query other than the last, changes nothing.
	 */
	public void searchUserSuccess(final String data, String query){
		Log.d(TAG, "searchUserSuccess: "+query+" "+data);
		if(!query.equals(App.curSearchUserQuery)) return;
		
		try {
			JSONObject result = new JSONObject(data);
			JSONArray jsonItems = result.getJSONArray("data");
			int length = jsonItems.length();
			if (length > 0){
				
				for (int i=0; i < length; i++){
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					InstagramUser user = InstagramUser.parse(jsonItem);
					App.addUser(user);
					App.searchUserList.add(user);
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						App.searchUserAdapter.notifyDataSetChanged();
					}					
				});
			}
		} catch (JSONException e) {
			if (App.DEBUG) e.printStackTrace();	
		} 
		
	}
	
	/**
	 * curSearchUserQuery stays set after a failure, so searching the same text again only
	 * reattaches the empty list and sends no request; a different text sends a new one.
	 */
	public void searchUserError(String query){
		Log.d(TAG, "searchUserError: "+query);
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(App.app, "Searching failed!", Toast.LENGTH_SHORT).show();
			}
			
		});
				
		
	}
	
	/**
	 * Works like searchUserSuccess for hashtags: replies for an older query are dropped and
	 * results are appended to the list cleared when the query was sent. Hashtags are not added to
	 * any shared cache.
	 */
	public void searchHashtagSuccess(final String data, String query){
		Log.d(TAG, "searchHashtagSuccess: "+query+" "+data);
		if(!query.equals(App.curSearchHashtagQuery)) return;
		
		try {
			JSONObject result = new JSONObject(data);
			JSONArray jsonItems = result.getJSONArray("data");
			int length = jsonItems.length();
			if (length > 0){
				
				for (int i=0; i < length; i++){
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					InstagramHashtag hashtag = InstagramHashtag.parse(jsonItem);
					App.searchHashtagList.add(hashtag);
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						App.searchHashtagAdapter.notifyDataSetChanged();
					}					
				});
			}
		} catch (JSONException e) {
			if (App.DEBUG) e.printStackTrace();	
		} 
		
	}
	
	public void searchHashtagError(String query){
		Log.d(TAG, "searchHashtagError: "+query);
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(App.app, "Searching failed!", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	/**
	 * Opens the user screen when only a username is known. The page looks the user up and answers
	 * through loadUserFeedUsername, which then loads the feed by id; until then the picture is
	 * hidden and untagged, so tapping it opens no profile.
	 */
	public void openUserByUsername(String username){
		Log.d(TAG, "openUser");
		
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(user.getId());
		this.openUserGrid(null);
		userTitle.setText(username.toUpperCase());
		// Stored on the new History entry so openView can reload this user after back.
		History.current().currentUsername = username;
		this.openUserGrid(null);
		userPic.setTag(null);
		userPic.setImageDrawable(null); 
		userPic.setVisibility(View.INVISIBLE);
		
		userProfile.setVisibility(View.GONE);
		userLoading.setVisibility(View.VISIBLE);
		user.setVisibility(View.VISIBLE);
		
		callApi("api.getUserFeedByUsername('"+jsArg(App.token)+"', '"+jsArg(username)+"')");
	}
	
	/**
	 * Opens the feed of the author of media item id, which must already be in App.instagramItems.
	 * The author from the item is replaced by the App.instagramUsers entry when one exists, so the
	 * picture and its tag use the fuller cached data.
	 */
	public void openUser(String id){
		Log.d(TAG, "openUser");
		
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(this.user.getId());
		this.openUserGrid(null);
		
		InstagramItem item = App.instagramItems.get(id);
		InstagramUser user = item.user;
		if(App.hasUser(user.id)){
			user = App.instagramUsers.get(user.id);
		}
		userPic.setTag(user);
		userPic.setImageDrawable(null); 
		userPic.setVisibility(View.INVISIBLE);
		ImageLoader.getInstance().displayImage(user.profile_picture, userPic,  App.picOptions);
		
		loadUserFeed(item.user.id, item.user.username);
	}
	
	/**
	 * Opens the user screen only when it is not already visible; closeProfile has already hidden
	 * the overlay before this runs.
	 */
	private void openUserFromProfile(String userId, String username){
		if (user.getVisibility() != View.VISIBLE){
			openUser(userId,username);
		}
	}
	
	/**
	 * Opens a user by id and name. The picture and its tag are set only if the user is cached;
	 * otherwise setUserPic fills them from the first feed item once the feed arrives.
	 */
	public void openUser(String userId, String username){
		Log.d(TAG, "openUser");
		
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(this.user.getId());
		this.openUserGrid(null);
		
		userPic.setTag(null);
		userPic.setImageDrawable(null); 
		if(App.hasUser(userId)){
			InstagramUser user = App.instagramUsers.get(userId);
			userPic.setTag(user);
			ImageLoader.getInstance().displayImage(user.profile_picture, userPic,  App.picOptions);
		}
		
		loadUserFeed(userId, username);
		
	}
	
	/**
	 * Spinner form of the user overlay; userRefresh is the retry form whose icon reloads the first
	 * page.
	 */
	private void userLoading(){
		userRefresh.setVisibility(View.GONE);
		userProgress.setVisibility(View.VISIBLE);
		userLoading.setVisibility(View.VISIBLE);
	}
	
	private void userRefresh(){
		userProgress.setVisibility(View.GONE);
		userRefresh.setVisibility(View.VISIBLE);
		userLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles the username lookup: the first result is taken as the user, stored with App.addUser
	 * and used for the header picture, and its feed is then loaded with the userId the page passed
	 * back. No results or bad JSON show a "Can't find this user!" toast instead.
	 */
	public void loadUserFeedUsername(final String data, final String userId){
		
		
		
		try {
			JSONObject result = new JSONObject(data);
			JSONArray jsonItems = result.getJSONArray("data");
			
			if (jsonItems.length() > 0){
					
				JSONObject jsonItem =  jsonItems.getJSONObject(0);
				final InstagramUser user = InstagramUser.parse(jsonItem);
				
				App.addUser(user);
				//update user pic
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						userPic.setTag(user);
						ImageLoader.getInstance().displayImage(user.profile_picture, userPic,  App.picOptions);
					}
				});
			
				loadUserFeed(userId);
				
				return;
			}
		} catch (JSONException e) {
			if (App.DEBUG) e.printStackTrace();
		}
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(App.app, "Can't find this user!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Sets the title and History name, switches to the grid, shows the loading overlay and the
	 * screen, then swaps in the feed for userId.
	 */
	public void loadUserFeed(String userId, String username){
		History.current().currentUsername = username;
		userTitle.setText(username.toUpperCase());
		this.openUserGrid(null);
		
		userProfile.setVisibility(View.GONE);
		userLoading();
		user.setVisibility(View.VISIBLE);
		
		loadUserFeed(userId);
	}
	
	
	/**
	 * Keeps one active user feed in App and stores inactive ones by user id in the …History maps.
	 * Going back to a user restores their list, next URL and fetch time. A feed is refetched only
	 * if it was last refreshed more than App.USER_FEED_RELOAD_TIME (three hours) ago.
	 */
	public void loadUserFeed(final String userId){
		
		// Recorded on the top History entry so openView can later tell whether the user screen
		// still shows this user.
		History.current().currentUserId = userId;
		
		// Same user as the active feed: nothing is swapped. A cached user marked private goes to
		// the private panel instead of the feed.
		if (userId.equals(App.curUserFeedId)){
			Log.d(TAG, "loadUserFeed : no reload");
			
			if(App.hasUser(userId) && App.instagramUsers.get(userId).isPrivate){
				userFeedPrivate(userId);
			}else{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						App.userListAdapter.notifyDataSetChanged();
						App.userGridAdapter.notifyDataSetChanged();
						setUserPic();
						
						// reload when the cached feed is older than three hours
						if((System.currentTimeMillis() - App.userFeedLast) > App.USER_FEED_RELOAD_TIME){
							callApi("api.getUserFeed('"+jsArg(App.token)+"', '"+jsArg(userId)+"', "+App.firstcount+")");
						}else{
							userLoading.setVisibility(View.GONE);
						}
					}					
				});			
			}	
		}else{
			Log.d(TAG, "loadUserFeed : reload");
			
			// First user ever opened: empty lists and no history maps are needed yet.
			if(App.curUserFeedId == null){
				App.curUserFeedId = userId;
				App.userFeedIds = new ArrayList<String>();
				App.userFeedList = new ArrayList<InstagramItem>();
				App.userFeedNextUrl = "";
			}else{
				
				
				// The history maps are created on first use. The outgoing user's ids, items, next
				// URL and fetch time are stored under its id before the active fields are
				// replaced, so that user can be restored later.
				if(App.userFeedIdsHistory == null) App.userFeedIdsHistory = new HashMap<String,ArrayList<String>>();
				if(App.userFeedListHistory == null) App.userFeedListHistory = new HashMap<String,ArrayList<InstagramItem>>();
				if(App.userFeedNextUrlHistory ==null) App.userFeedNextUrlHistory = new HashMap<String, String>();
				if(App.userFeedLastHistory ==null) App.userFeedLastHistory = new HashMap<String, Long>();
				
				if(App.userFeedIds != null){
					if(App.userFeedIdsHistory.containsKey(App.curUserFeedId)) App.userFeedIdsHistory.remove(App.curUserFeedId);
					App.userFeedIdsHistory.put(App.curUserFeedId, App.userFeedIds);
				}
				
				if(App.userFeedList != null){
					if(App.userFeedListHistory.containsKey(App.curUserFeedId)) App.userFeedListHistory.remove(App.curUserFeedId);
					App.userFeedListHistory.put(App.curUserFeedId, App.userFeedList);
				}
				
				// An empty next URL or a zero fetch time is skipped rather than stored.
				if(!App.userFeedNextUrl.isEmpty()){
					if(App.userFeedNextUrlHistory.containsKey(App.curUserFeedId)) App.userFeedNextUrlHistory.remove(App.curUserFeedId);
					App.userFeedNextUrlHistory.put(App.curUserFeedId, App.userFeedNextUrl);
				}
				
				if(App.userFeedLast > 0L){
					if(App.userFeedLastHistory.containsKey(App.curUserFeedId)) App.userFeedLastHistory.remove(App.curUserFeedId);
					App.userFeedLastHistory.put(App.curUserFeedId, App.userFeedLast);
				}
				
				App.curUserFeedId = userId;	
				
				// Restored by id. A user never seen before gets empty lists, an empty next URL and
				// fetch time 0, so the elapsed time computed later is the whole clock value and a
				// fetch follows.
				if (App.userFeedIdsHistory.containsKey(App.curUserFeedId)){
					App.userFeedIds = App.userFeedIdsHistory.get(App.curUserFeedId);
				}else{
					App.userFeedIds = new ArrayList<String>();
				}
				
				if (App.userFeedListHistory.containsKey(App.curUserFeedId)){
					App.userFeedList = App.userFeedListHistory.get(App.curUserFeedId);
				}else{
					App.userFeedList = new ArrayList<InstagramItem>();
				}
				
				if (App.userFeedNextUrlHistory.containsKey(App.curUserFeedId)){
					App.userFeedNextUrl = App.userFeedNextUrlHistory.get(App.curUserFeedId);
				}else{
					App.userFeedNextUrl = "";
				}
				
				if (App.userFeedLastHistory.containsKey(App.curUserFeedId)){
					App.userFeedLast = App.userFeedLastHistory.get(App.curUserFeedId);
				}else{
					App.userFeedLast = 0L;
				}
			}
			
			// New adapters are needed because the old ones still wrap the previous user's list
			// object.
			App.userListAdapter = new FeedListAdapter(this, App.userFeedList);
			App.userGridAdapter = new FeedGridAdapter(this, App.userFeedList);
			
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					// user's tag records which user the screen holds; openView compares it with
					// the History entry to skip a reload after back.
					user.setTag(userId);
					userList.setAdapter(App.userListAdapter);
					userGrid.setAdapter(App.userGridAdapter);
					// Listeners are rebound here because they capture userId; without this, a pull
					// or scroll would still load the previous user's feed.
					triggerUserFeed(userId);
					
					// Fetches only when the stored fetch time is older than
					// App.USER_FEED_RELOAD_TIME; otherwise the restored list is shown as is and
					// the overlay is hidden.
					long diff = (System.currentTimeMillis() - App.userFeedLast);
					setUserPic();
					if(diff > App.USER_FEED_RELOAD_TIME){
						callApi("api.getUserFeed('"+jsArg(App.token)+"', '"+jsArg(userId)+"', "+App.firstcount+")");
					}else{
						userLoading.setVisibility(View.GONE);
					}
				}					
			});
			
		}
	}
	
	
	/**
	 * Binds pull-to-refresh, load-more, scroll and retry for one user; every listener captures
	 * userId, and the requests carry it back so userFeedSuccess can drop pages for a user no
	 * longer active.
	 */
	private void triggerUserFeed(final String userId){
		userList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {   
            @Override
            public void onRefresh() {
            	if (isWebReady){
            		callApi("api.getUserFeed('"+jsArg(App.token)+"', '"+jsArg(userId)+"', "+App.firstcount+")");
            	}
            }
        });
		
		userList.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {   
            @Override
            public void onLoadMore() {
                boolean visible = userList.getVisibility() == View.VISIBLE;
                // Same guards as the feed: page ready, list visible, no user page in flight, and a
                // non-empty next URL.
                if(isWebReady && visible && !App.isUserMore && !App.userFeedNextUrl.isEmpty()){
	                Log.d(TAG, "onLoadMoreList");
	                App.switchUserFeedNextList();
	                userFeedMore(userId);
                }
            }
        });
		
		userList.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	if(scrollState == SCROLL_STATE_FLING) {
		            // Pause fetcher to ensure smoother scrolling when flinging
		            ImageLoader.getInstance().pause();
		        } else {
		            ImageLoader.getInstance().resume();
		        }
		    }

		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		userGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            
            }

            // Fetches the next page when the last grid item is on screen, guarded by
            // App.isUserMore and a non-empty next URL.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if(view.getVisibility() == View.VISIBLE){
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if(lastInScreen >= totalItemCount){
                    	if(isWebReady && !App.isUserMore && !App.userFeedNextUrl.isEmpty()){
                    		Log.d(TAG, "onLoadMoreGrid");
                    		App.switchUserFeedNextGrid();
                    		userGridLoading.setVisibility(View.VISIBLE);
                            userFeedMore(userId);
                    	}
                    }
            	}
            }
        });
		
		userRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userLoading();
				callApi("api.getUserFeed('"+jsArg(App.token)+"', '"+jsArg(userId)+"', "+App.firstcount+")");
			}
		});
	}
	
	/**
	 * Sets the in-flight flag before sending; userFeedSuccess and userFeedMoreError clear it.
	 */
	private void userFeedMore(String userId){
		Log.d(TAG,"userFeedMore");
		App.isUserMore = true;
		callApi("api.moreUserFeed('"+jsArg(App.userFeedNextUrl)+"', '"+jsArg(userId)+"')");
	}
	
	public void openUserList(View view){
		userGridBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg));
		userListBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg_active));
		userGrid.setVisibility(View.GONE);
		userList.setVisibility(View.VISIBLE);
		track("User List");
	}
	
	public void openUserGrid(View view){
		userListBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg));
		userGridBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg_active));
		userList.setVisibility(View.GONE);
		userGrid.setVisibility(View.VISIBLE);
		track("User Grid");
	}
	
	/**
	 * A reply for a user other than curUserFeedId only hides the overlay and clears the flag. For
	 * the active user, a refresh clears the lists before parsing, even if the reply then fails to
	 * parse, and stamps userFeedLast, which loadUserFeed compares with the reload time. Pages are
	 * deduplicated by id like the feed.
	 */
	public void userFeedSuccess(String data, final String userId, final boolean isRefresh){
		Log.d(TAG, "userFeedSuccess: "+data);
		ImageLoader.getInstance().resume();
		if (userId.equals(App.curUserFeedId)){
			
			if(isRefresh){
				App.userFeedIds.clear();
				App.userFeedList.clear();
			}
			
			try {
				JSONObject result = new JSONObject(data);
				
				JSONArray jsonItems = result.getJSONArray("data");
				
				if(isRefresh){
					App.userFeedLast = System.currentTimeMillis();
				}
				int length = jsonItems.length();
				if (length > 0){
					for (int i=0; i < length; i++){
						JSONObject jsonItem = jsonItems.getJSONObject(i);
						
						InstagramItem item = InstagramItem.parse(jsonItem);
						
						if(!App.userFeedIds.contains(item.id)){
							App.userFeedIds.add(item.id);
							App.userFeedList.add(item);
						}
						
						App.instagramItems.put(item.id, item);
					}
					
					// The next URL is updated only when the page has items, so an empty page keeps
					// the previous one.
					try{
						JSONObject jsonPagination = result.getJSONObject("pagination");
						App.setUserFeedNextUrl(jsonPagination.getString("next_url"));
					}catch(JSONException e){
						if (App.DEBUG) e.printStackTrace();
						App.setUserFeedNextUrl("");
					}
				}
			} catch (JSONException e) {
				if (App.DEBUG) e.printStackTrace();
			}
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(userList.getVisibility() == View.VISIBLE){
						App.userListAdapter.notifyDataSetChanged();
						if(isRefresh){
							userList.onRefreshComplete();
						}else{
							userList.onLoadMoreComplete();
						}
					}
					
					if(userGrid.getVisibility() == View.VISIBLE){
						userGridLoading.setVisibility(View.GONE);
						App.userGridAdapter.notifyDataSetChanged();
					}
					// Runs after the lists are notified, so the header picture follows the author
					// of the first item now shown.
					setUserPic();
					userLoading.setVisibility(View.GONE);
					App.isUserMore = false;
				}					
			});
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					userLoading.setVisibility(View.GONE);
					App.isUserMore = false;
				}					
			});
		}
	}
	
	/**
	 * Uses the author of the first feed item as the header user and picture tag; an empty list
	 * leaves the picture unchanged.
	 */
	private void setUserPic(){
		if (App.userFeedList.size() > 0){
			InstagramUser user = App.userFeedList.get(0).user;
			userPic.setTag(user);
			userPic.setImageDrawable(null); 
			userPic.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(user.profile_picture, userPic,  App.picOptions);
		}
	}
	
	/**
	 * Shows the private-account panel from the cached user; an uncached user shows nothing. A
	 * relationship of -1 is stored as NOT_FOLLOWING and marks the user private. The button's
	 * switch handles only NOT_FOLLOWING, which sends a follow request, and REQUEST_FOLLOW, which
	 * withdraws it.
	 */
	public void userFeedPrivate(final String userId){
		Log.d(TAG, "userFeedPrivate");
		
				
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(App.hasUser(userId)){
					
					final InstagramUser user = App.instagramUsers.get(userId);
					
					userLoading.setVisibility(View.GONE);
							
					userProfileUsername.setText(user.username);
					userProfileFullname.setText(user.full_name);
					userProfileBio.setText(user.bio);
					userProfileWebsite.setText(user.website);
					userProfileBtn.setTag(user.id);
						
					// user is the same object as the map entry, so the updated relationship is
					// what setUserProfileBtn receives next.
					if (user.relationship == -1){
						App.instagramUsers.get(userId).isPrivate = true;
						App.instagramUsers.get(userId).relationship = InstagramUser.NOT_FOLLOWING;
					}
					
					setUserProfileBtn(user.relationship);
					
					userProfileDescription.setText("This account is private.");
					
					userProfileBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							String userId = (String) view.getTag();
							
							switch(App.instagramUsers.get(userId).relationship){
							case InstagramUser.NOT_FOLLOWING:
								// The state changes before the request is sent; followError or
								// unfollowError roll it back if the call fails.
								App.instagramUsers.get(userId).relationship = InstagramUser.REQUEST_FOLLOW;
								setUserProfileBtn(InstagramUser.REQUEST_FOLLOW);
								callApi("api.follow('"+jsArg(App.token)+"','"+jsArg(userId)+"')");
								break;
							case InstagramUser.REQUEST_FOLLOW:
								App.instagramUsers.get(userId).relationship = InstagramUser.NOT_FOLLOWING;
								setUserProfileBtn(InstagramUser.NOT_FOLLOWING);
								callApi("api.unfollow('"+jsArg(App.token)+"','"+jsArg(userId)+"')");
								break;		
							}
							
						}
					});
							
					userProfilePic.setImageDrawable(null);
					ImageLoader.getInstance().displayImage(user.profile_picture, userProfilePic,  App.picOptions);		
							
					userProfile.setVisibility(View.VISIBLE);
				}
				
			}					
		});
	}
	
	/**
	 * Switches to the retry icon only when a full-screen load was showing; otherwise only the
	 * toast appears.
	 */
	public void userFeedError(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(userLoading.getVisibility() == View.VISIBLE){
					userRefresh();
				}
				Toast.makeText(App.app, "Couldn't load feed!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * Keeps App.userFeedNextUrl, so reaching the end again retries the same page.
	 */
	public void userFeedMoreError(){
		App.isUserMore = false;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(userList.getVisibility() == View.VISIBLE){
					userList.onLoadMoreComplete();
				}
				if(userGrid.getVisibility() == View.VISIBLE){
					userGridLoading.setVisibility(View.GONE);
				}
				Toast.makeText(App.app, "Couldn't load more feed!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	/**
	 * Like loadUserFeed, keeps one active tag in App and parks the others in the hashtag history
	 * maps keyed by tag. The swap runs on Cordova's thread pool and posts view changes back with
	 * runOnUiThread. Reopening the active tag only redraws its grid and hides the overlay without
	 * fetching.
	 */
	public void openHashtag(final String tag){
		Log.d(TAG, "openHashtag");
		
		// The title is set before the swap, so it shows the new tag while the old list may still
		// be attached.
		hashtagTitle.setText("#"+tag.toUpperCase());
		
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(hashtag.getId());
		this.openHashtagGrid(null);
		History.current().currentHashtag = tag; 
		
		hashtagLoading();
		hashtag.setVisibility(View.VISIBLE);
		
		getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				if(App.curHashtagId != null && tag.equals(App.curHashtagId)){
					if(tag.equals(App.curHashtagId)){
						App.app.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								App.hashtagGridAdapter.notifyDataSetChanged();
								hashtagLoading.setVisibility(View.GONE);
							}
						});		
					}
				}else{
					Log.d(TAG, "openHashtag : reload");
					
					if(App.curHashtagId == null){
						App.curHashtagId = tag;
						App.hashtagIds = new ArrayList<String>();
						App.hashtagList = new ArrayList<InstagramItem>();
						App.hashtagNextUrl = "";
					}else{
						
						if(App.hashtagIdsHistory == null) App.hashtagIdsHistory = new HashMap<String,ArrayList<String>>();
						if(App.hashtagListHistory == null) App.hashtagListHistory = new HashMap<String,ArrayList<InstagramItem>>();
						if(App.hashtagNextUrlHistory ==null) App.hashtagNextUrlHistory = new HashMap<String, String>();
						if(App.hashtagLastHistory ==null) App.hashtagLastHistory = new HashMap<String, Long>();
						
						// The outgoing tag's ids, items, next URL and fetch time are stored under
						// its name before the active fields switch to the new tag.
						if(App.hashtagIds != null){
							if(App.hashtagIdsHistory.containsKey(App.curHashtagId)) App.hashtagIdsHistory.remove(App.curHashtagId);
							App.hashtagIdsHistory.put(App.curHashtagId, App.hashtagIds);
						}
						
						if(App.hashtagList != null){
							if(App.hashtagListHistory.containsKey(App.curHashtagId)) App.hashtagListHistory.remove(App.curHashtagId);
							App.hashtagListHistory.put(App.curHashtagId, App.hashtagList);
						}
						
						if(!App.hashtagNextUrl.isEmpty()){
							if(App.hashtagNextUrlHistory.containsKey(App.curHashtagId)) App.hashtagNextUrlHistory.remove(App.curHashtagId);
							App.hashtagNextUrlHistory.put(App.curHashtagId, App.hashtagNextUrl);
						}
						if(App.hashtagLast > 0L){
							if(App.hashtagLastHistory.containsKey(App.curHashtagId)) App.hashtagLastHistory.remove(App.curHashtagId);
							App.hashtagLastHistory.put(App.curHashtagId, App.hashtagLast);
						}
						
						App.curHashtagId = tag;	
						
						// A tag never seen before gets empty lists, an empty next URL and fetch
						// time 0, so it is fetched below.
						if (App.hashtagIdsHistory.containsKey(App.curHashtagId)){
							App.hashtagIds = App.hashtagIdsHistory.get(App.curHashtagId);
						}else{
							App.hashtagIds = new ArrayList<String>();
						}
						
						if (App.hashtagListHistory.containsKey(App.curHashtagId)){
							App.hashtagList = App.hashtagListHistory.get(App.curHashtagId);
						}else{
							App.hashtagList = new ArrayList<InstagramItem>();
						}
						
						if (App.hashtagNextUrlHistory.containsKey(App.curHashtagId)){
							App.hashtagNextUrl = App.hashtagNextUrlHistory.get(App.curHashtagId);
						}else{
							App.hashtagNextUrl = "";
						}
						
						if (App.hashtagLastHistory.containsKey(App.curHashtagId)){
							App.hashtagLast = App.hashtagLastHistory.get(App.curHashtagId);
						}else{
							App.hashtagLast = 0L;
						}
					}
					
					App.hashtagListAdapter = new FeedListAdapter(App.app, App.hashtagList);
					App.hashtagGridAdapter = new FeedGridAdapter(App.app, App.hashtagList);
					
					
					App.app.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							
							hashtag.setTag(tag);
							hashtagList.setAdapter(App.hashtagListAdapter);
							hashtagGrid.setAdapter(App.hashtagGridAdapter);
							
							triggerHashtag(tag);
							
							// Fetches when the stored fetch time is older than
							// App.HASHTAG_RELOAD_TIME; otherwise the restored list is shown
							// without a request.
							if((System.currentTimeMillis() - App.hashtagLast) > App.HASHTAG_RELOAD_TIME){
								callApi("api.getHashtag('"+jsArg(App.token)+"','"+jsArg(tag)+"', "+App.firstcount+")");
							}else{
								hashtagLoading.setVisibility(View.GONE);
							}
						}					
					});
					
				}
			}
		});
	}
	
	/**
	 * Binds refresh, retry, list load-more and grid scrolling for one tag; the listeners capture
	 * tag, so openHashtag rebinds them each time the active tag changes.
	 */
	private void triggerHashtag(final String tag){
		hashtagList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {   
            @Override
            public void onRefresh() {
            	callApi("api.getHashtag('"+jsArg(App.token)+"','"+jsArg(tag)+"', "+App.firstcount+")");
            }
        });
		
		hashtagRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hashtagLoading();
				callApi("api.getHashtag('"+jsArg(App.token)+"','"+jsArg(tag)+"', "+App.firstcount+")");
			}
		});
		
		hashtagList.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {   
            @Override
            public void onLoadMore() {
                boolean visible = hashtagList.getVisibility() == View.VISIBLE;
                if(isWebReady && visible && !App.isHashtagMore && !App.hashtagNextUrl.isEmpty()){
                	Log.d(TAG, "onLoadMoreList");
                	App.switchHashtagNextList();
                	hashtagMore(tag);
                }
            }
        });
		
		hashtagList.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	if(scrollState == SCROLL_STATE_FLING) {
		            // Pause fetcher to ensure smoother scrolling when flinging
		            ImageLoader.getInstance().pause();
		        } else {
		            ImageLoader.getInstance().resume();
		        }
		    }

		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		hashtagGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if(view.getVisibility() == View.VISIBLE){
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if(lastInScreen >= totalItemCount){
                    	if(isWebReady && !App.isHashtagMore && !App.hashtagNextUrl.isEmpty()){
                    		Log.d(TAG, "onLoadMoreGrid");
                    		App.switchHashtagNextGrid();
                    		hashtagGridLoading.setVisibility(View.VISIBLE);
                            hashtagMore(tag);
                    	}
                    }
            	}
            }
        });
	}
	
	private void hashtagLoading(){
		hashtagRefresh.setVisibility(View.GONE);
		hashtagProgress.setVisibility(View.VISIBLE);
		hashtagLoading.setVisibility(View.VISIBLE);
	}
	
	private void hashtagRefresh(){
		hashtagProgress.setVisibility(View.GONE);
		hashtagRefresh.setVisibility(View.VISIBLE);
		hashtagLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets the in-flight flag before sending; hashtagSuccess and hashtagMoreError clear it, and
	 * the tag is passed so replies for another tag can be dropped.
	 */
	public void hashtagMore(String tag){
		Log.d(TAG,"hashtagMore");
		App.isHashtagMore = true;
		callApi("api.moreHashtag('"+jsArg(App.hashtagNextUrl)+"', '"+jsArg(tag)+"')");
	}
	
	public void openHashtagList(View view){
		hashtagListBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg_active));
		hashtagGridBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg));
		hashtagGrid.setVisibility(View.GONE);
		hashtagList.setVisibility(View.VISIBLE);
		track("Hashtag List");
	}
	
	public void openHashtagGrid(View view){
		hashtagGridBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg_active));
		hashtagListBtn.setBackground(getResources().getDrawable(R.drawable.header_btn_bg));
		hashtagList.setVisibility(View.GONE);
		hashtagGrid.setVisibility(View.VISIBLE);
		track("Hashtag Grid");
	}
	
	/**
	 * Treats the reply as a refresh, replacing the list when it has items.
	 */
	public void hashtagSuccess(String data, String tag){
		hashtagSuccess(data, tag, true);
	}
	
	/**
	 * A refresh with no items keeps the old list and its fetch time, so the next open tries again.
	 * A reply for a tag other than the active one only clears the in-flight flag.
	 */
	public void hashtagSuccess(String data, String tag, final boolean isRefresh){
		ImageLoader.getInstance().resume();
		if (!tag.equals(App.curHashtagId)){
			App.isHashtagMore = false;
			return;
		}
		
		try {
			JSONObject result = new JSONObject(data);
			JSONArray jsonItems = result.getJSONArray("data");
			
			if (jsonItems.length() > 0){
				if(isRefresh){
					// hashtagLast is set only when a refresh brings items, which is what
					// openHashtag compares with the reload time.
					App.hashtagLast = System.currentTimeMillis();
					App.hashtagIds.clear();
					App.hashtagList.clear();
				}
				int length = jsonItems.length();
				
				for (int i=0; i < length; i++){
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					InstagramItem item = InstagramItem.parse(jsonItem);
					
					if (!App.hashtagIds.contains(item.id)){
						App.hashtagIds.add(item.id);
						App.hashtagList.add(item);
					}
					App.instagramItems.put(item.id, item);
				}
				
				try{
					JSONObject jsonPagination = result.getJSONObject("pagination");
					App.setHashtagNextUrl(jsonPagination.getString("next_url"));
				}catch(JSONException e){
					if (App.DEBUG) e.printStackTrace();
					App.setHashtagNextUrl("");
				}
				
				// Only the visible view is notified; the other is refreshed when openHashtagList
				// or openHashtagGrid shows it next, since both share App.hashtagList.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(hashtagList.getVisibility() == View.VISIBLE){
							App.hashtagListAdapter.notifyDataSetChanged();
							if(isRefresh){
								hashtagList.onRefreshComplete();
							}else{
								hashtagList.onLoadMoreComplete();
							}
						}
						if(hashtagGrid.getVisibility() == View.VISIBLE){
							hashtagGridLoading.setVisibility(View.GONE);
							App.hashtagGridAdapter.notifyDataSetChanged();
						}
						hashtagLoading.setVisibility(View.GONE);
						App.isHashtagMore = false;
					}					
				});
			}else{
				App.isHashtagMore = false;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						hashtagLoading.setVisibility(View.GONE);
						hashtagGridLoading.setVisibility(View.GONE);
					}					
				});
			}
			
		} catch (JSONException e) {
			App.isHashtagMore = false;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					hashtagLoading.setVisibility(View.GONE);
					hashtagGridLoading.setVisibility(View.GONE);
				}					
			});
			if (App.DEBUG) e.printStackTrace();
		}
	}
	
	/**
	 * Switches to the retry icon only when the full-screen overlay was showing.
	 */
	public void hashtagError(String tag){
		ImageLoader.getInstance().resume();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(hashtagLoading.getVisibility() == View.VISIBLE){
					hashtagRefresh();
				}
				Toast.makeText(App.app, "Couldn't load feed!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	public void hashtagMoreError(String tag){
		App.isHashtagMore = false;
		ImageLoader.getInstance().resume();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(hashtagList.getVisibility() == View.VISIBLE){
					hashtagList.onLoadMoreComplete();
				}
				if(hashtagGrid.getVisibility() == View.VISIBLE){
					hashtagGridLoading.setVisibility(View.GONE);
				}
				Toast.makeText(App.app, "Couldn't load feed!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	
	
	
	/**
	 * Closes the current screen and pushes zoom with the item id; onToggleLike, onZoomSave,
	 * onZoomShare and onZoomComment read that id through History.current().currentItemId. zoom's
	 * tag keeps the shown id for reopenZoom.
	 */
	public void openZoom(String id){
		InstagramItem item = App.instagramItems.get(id);
		
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(zoom.getId(), id);
		
		zoom.setTag(id);
		zoom.setVisibility(View.VISIBLE);
		track("Zoom");
		loadZoom(item);
	}
	
	/**
	 * On back, the image is reloaded only when the requested id differs from the one in zoom's
	 * tag; otherwise the current image stays.
	 */
	public void reopenZoom(final String id){
		String curId = (String) zoom.getTag();
		zoom.setVisibility(View.VISIBLE);
		if (!id.equals(curId)){
			InstagramItem item = App.instagramItems.get(id);
			loadZoom(item);
		}
	}
	
	/**
	 * Sets the like icon and comment icon from the item, resets the zoom level and shows a
	 * placeholder with a spinner until the standard-resolution image loads. The save icon appears
	 * only after a successful load, so a failed load leaves it hidden.
	 */
	public void loadZoom(InstagramItem item){
		if(item.user_has_liked){
			zoomLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_full_small));
		}else{
			zoomLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like));
		}
		
		if (item.comment_count > 0){
			zoomComment.setVisibility(View.VISIBLE);
		}else{
			zoomComment.setVisibility(View.GONE);
		}
		
		zoomUsername.setTag(item.user);
		zoomUsername.setText(item.user.username);
		// The username tap opens the author's feed through App, using the user stored in the tag.
		zoomUsername.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				InstagramUser user = (InstagramUser) view.getTag();
				if (user != null){
					App.openUser(user.id, user.username);
				}
			}
		});
		
		zoomSave.setVisibility(View.GONE);
		
		zoomView.setVisibility(View.VISIBLE);
		zoomView.resetZoom();
		zoomView.setImageDrawable(getResources().getDrawable(R.drawable.media_bg));
		zoomLoading.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(item.standard_resolution, zoomView,   App.zoomOptions, new ImageLoadingListener() {
		    @Override
		    public void onLoadingStarted(String imageUri, View view) { }

		    @Override
		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

		    @Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		    	zoomSave.setVisibility(View.VISIBLE);
		    	
		        zoomLoading.setVisibility(View.GONE);
		        
		    }

		    @Override
		    public void onLoadingCancelled(String imageUri, View view) { }
		});		
	}
	
	
	/**
	 * Flips the like on the item of the top History entry at once, then sends likeMedia or
	 * unlikeMedia. Example: 1 like unliked gives 0 and hides the label; liked again gives "1
	 * LIKE"; from 1 liking gives "2 LIKES". The count is not lowered below 0.
	 */
	public void onToggleLike(){
		if (!History.current().currentItemId.isEmpty()){
			InstagramItem item = App.instagramItems.get(History.current().currentItemId);
		
			if(item.user_has_liked){
				item.user_has_liked = false;
				item.liked_visibility = View.GONE;
				if (item.like_count > 0)
					item.like_count--;
				App.unlikeMedia(History.current().currentItemId);
			}else{
				item.user_has_liked = true;
				item.liked_visibility = View.VISIBLE;
				item.like_count++;
				App.likeMedia(History.current().currentItemId);
			}
			if (item.like_count == 0){
				item.like_count_str = "";
				item.like_count_visibility = View.GONE;
			}else{
				if (item.like_count == 1){
					item.like_count_str = item.like_count+" LIKE";
				}else{
					item.like_count_str = item.like_count+" LIKES";
				}
				item.like_count_visibility = View.VISIBLE;
			}
		
			// lastMediaHolder is the media card that opened zoom or likes; it is updated so it
			// matches when the user goes back to it.
			if(History.lastMediaHolder != null){
				synchronized (History.lastMediaHolder) {
					History.lastMediaHolder.like.setText(item.like_count_str);
					History.lastMediaHolder.like.setVisibility(item.like_count_visibility);
					History.lastMediaHolder.liked.setVisibility(item.liked_visibility);
				}
			}
			
			// Each id in feedIds was added together with its item in feedList, so the loop finds
			// it. The item is set at that index and both feed adapters are notified so the row and
			// tile redraw.
			if (App.feedIds.contains(History.current().currentItemId)){
				int index = 0;
				while (!App.feedList.get(index).id.equals(History.current().currentItemId)) index++;
				Log.d(TAG,"feedList has id at "+index);
				App.feedList.set(index, item);
				synchronized(App.feedAdapter){
					App.feedAdapter.notifyDataSetChanged();
				}
				synchronized (App.feedGridAdapter) {
					App.feedGridAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public void onZoomComment(View view){
		openComment(History.current().currentItemId);
	}
	
	/**
	 * Reads the item again after the toggle to choose the filled or plain like icon.
	 */
	public void onZoomLike(View view){
		onToggleLike();
		
		InstagramItem item = App.instagramItems.get(History.current().currentItemId);
		
		if(item.user_has_liked){
			zoomLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_full_small));
		}else{
			zoomLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_like));
		}
	}
	
	public void onZoomSave(View view){
		final String id = History.current().currentItemId;
		if(!id.isEmpty()){
			Log.d(TAG, "onZoomSave: "+id);
			save(id);
		}
	}
	
	/**
	 * Downloads the standard-resolution image for photos or the low-resolution video URL for
	 * videos through DownloadAsyncTask; the callback reports the result as a toast. Any other type
	 * gets only the "Saving" toast. The id must already be in App.instagramItems.
	 */
	public void save(final String id){
		Log.d(TAG, "Save: "+id);
		final InstagramItem item = App.instagramItems.get(id);
		

		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				String type = item.type;
				// The toast says "photo" for items whose type is "image"; other types are shown as
				// they are.
				if(type.equals("image")){
					type = "photo";
				}
				Toast.makeText(App.app, "Saving "+type+"...", Toast.LENGTH_SHORT).show();
			}					
		});
							
		if(item.type.equals("image")){
			Log.d(TAG, "onZoomSave: image "+id);
			if(item != null){ 
				DownloadCallback callback = new DownloadCallback() {
					
					@Override
					public void onStarting() { 
						
					}
					
					@Override
					public void onProgress() {
						
					}
					
					@Override
					public void onFinished(String path) {
						saveFileResult(true, path);
					}
					
					@Override
					public void onError(String message) {
						saveFileResult(false, message);
					}
				};
				DownloadAsyncTask task = new DownloadAsyncTask(callback);
				task.execute(item.standard_resolution);
			}
		}else if(item.type.equals("video")){
				DownloadCallback callback = new DownloadCallback() {
					
					@Override
					public void onStarting() { 
						
					}
					
					@Override
					public void onProgress() {
						
					}
					
					@Override
					public void onFinished(String path) {
							// downloaded videos get an .mp4 extension when missing
							if(path.contains(".mp4")){
								saveVideoToFileResult(true, path);
							}else{
								// path += ".mp4" reports the new name whatever renameVideoFile
								// returns; when it returns false, saveVideoToFileResult shows the
								// failure text and ignores the path.
								saveVideoToFileResult(renameVideoFile(path), path +=".mp4");
							}
					}
					
					@Override
					public void onError(String message) {
						saveVideoToFileResult(false, message);
					}
				};
				DownloadAsyncTask task = new DownloadAsyncTask(callback);
				task.execute(item.vid_low);
		}
	}
	
	private void saveFileResult(final boolean saved, final String path){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
					
				String message;
				
				if(saved){
					message = "Photo has saved to "+path;
				}else{
					message = "Saving photo failed!";
				}
					
				Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * File.renameTo returns false rather than throwing when the rename fails, and that result is
	 * what the toast uses.
	 */
	private boolean renameVideoFile(String source){
		File from = new File(source);
		File to = new File(source+".mp4");
		return from.renameTo(to);
	}
	
	private void saveVideoToFileResult(final boolean saved, final String path){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
					
				String message;
				
				if(saved){
					message = "Video has saved to "+path;
				}else{
					message = "Saving video failed!";
				}
					
				Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * Shares the item's link as plain text through the system chooser; the item type, such as
	 * "image" or "video", appears in the text and in the chooser title.
	 */
	public void onZoomShare(View view){
		if (!History.current().currentItemId.isEmpty()){
			InstagramItem item = App.instagramItems.get(History.current().currentItemId);
			
			Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share from Instagram");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I found interesting "+item.type+" from instagram : "+item.link);
		    startActivity(Intent.createChooser(sendIntent, "Share "+item.type));
		}
	}
	
	/**
	 * Spinner form of the like screen overlay; likeRefresh is the retry form whose icon repeats
	 * the last request.
	 */
	private void likeLoading(){
		likeRefresh.setVisibility(View.GONE);
		likeProgress.setVisibility(View.VISIBLE);
		likeLoading.setVisibility(View.VISIBLE);
	}
	
	private void likeRefresh(){
		likeProgress.setVisibility(View.GONE);
		likeRefresh.setVisibility(View.VISIBLE);
		likeLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the id that reopenLike and likesSuccess compare, so the next open fetches again and
	 * any reply still in flight is ignored.
	 */
	private void resetLike(){
		like.setTag(null);
		App.curLikesId = null;
	}
	
	/**
	 * The like screen doubles as the follower list. The History entry and like's tag both hold
	 * userId plus "_follower", so openView and likesSuccess can tell the three uses apart; user 42
	 * gives "42_follower".
	 */
	public void openFollower(String userId){
		Log.d(TAG,"openFollower");
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(like.getId());
		History.current().currentUserId = userId+"_follower";
		track("Follower");
		reopenFollower(userId, true);
	}
	
	/**
	 * like's tag is stripped of "_follower" and compared with userId. A match reuses the loaded
	 * list, attaching it again only when going forward; anything else makes a new list and adapter
	 * and fetches. A tag of "42_following" stays "42_following" after the strip, so switching from
	 * following to followers of the same user fetches.
	 */
	public void reopenFollower(final String userId, boolean isForward){
		likeTitle.setText("FOLLOWER");
		like.setVisibility(View.VISIBLE);
		String followerId = (String) like.getTag();
		if(followerId!=null) followerId = followerId.replace("_follower", "");
		
		if (userId.equals(followerId)){
			if(isForward){
				likeList.setAdapter(App.likesAdapter);
			}
		}else{
			
			likeLoading();
			
			App.likesList = new ArrayList<InstagramUser>();
			App.likesAdapter = new LikeListAdapter(this, App.likesList);
			
			like.setTag(userId+"_follower");
			likeList.setAdapter(App.likesAdapter);
			
			triggerFollower();
			
			callApi("api.getFollower('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
		}
	}
	
	/**
	 * The retry listener reads the id from like's tag at click time, and reopenFollower,
	 * reopenFollowing and reopenLike each replace it when the screen changes use.
	 */
	private void triggerFollower(){
		likeRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				likeLoading();
				String userId = ((String) like.getTag()).replace("_follower", "");
				callApi("api.getFollower('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
			}
		});
	}
	
	/**
	 * Shares likesSuccess, which strips the suffix from like's tag before matching userId.
	 */
	public void followerSuccess(String data, String userId){
		likesSuccess(data, userId);
	}
	
	public void followerError(String userId){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(likeLoading.getVisibility() == View.VISIBLE){
					likeRefresh();
				}
				Toast.makeText(App.app, "Couldn't load follower!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * Same as openFollower with the "_following" suffix, for example "42_following" for user 42.
	 */
	public void openFollowing(String userId){
		Log.d(TAG,"openFollowing");
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(like.getId());
		History.current().currentUserId = userId+"_following";
		track("Following");
		reopenFollowing(userId, true);
	}
	
	public void reopenFollowing(final String userId, boolean isForward){
		likeTitle.setText("FOLLOWING");
		like.setVisibility(View.VISIBLE);
		String followerId = (String) like.getTag();
		if(followerId!=null) followerId = followerId.replace("_following", "");
		
		if (userId.equals(followerId)){
			if(isForward){
				likeList.setAdapter(App.likesAdapter);
			}
		}else{
			
			likeLoading();

			App.likesList = new ArrayList<InstagramUser>();
			App.likesAdapter = new LikeListAdapter(this, App.likesList);
			
			like.setTag(userId+"_following");
			likeList.setAdapter(App.likesAdapter);
			triggerFollowing();
			
			callApi("api.getFollowing('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
		}
	}
	
	private void triggerFollowing(){
		likeRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				likeLoading();
				String userId = ((String) like.getTag()).replace("_following", "");
				callApi("api.getFollowing('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
			}
		});
	}
	
	public void followingSuccess(String data, String userId){
		likesSuccess(data, userId);
	}
	
	public void followingError(String userId){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(likeLoading.getVisibility() == View.VISIBLE){
					likeRefresh();
				}
				Toast.makeText(App.app, "Couldn't load following!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * History and like's tag hold the bare media id, so a likes screen never matches the suffixed
	 * follower or following tags.
	 */
	public void openLike(final String id){
		Log.d(TAG,"openLike");
	
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(like.getId(),id);
		track("Like");
		reopenLike(id, true);
	}
	
	/**
	 * A matching tag reuses the loaded likes; otherwise a new list and adapter replace
	 * App.likesList and App.likesAdapter and the likes are fetched.
	 */
	public void reopenLike(final String id, boolean isForward){
		likeTitle.setText("LIKES");
		like.setVisibility(View.VISIBLE);
		String likeId = (String) like.getTag();
		if (id.equals(likeId)){
			if(isForward){
				likeList.setAdapter(App.likesAdapter);
			}
		}else{
			
			likeLoading();
			
			App.likesList = new ArrayList<InstagramUser>();
			App.likesAdapter = new LikeListAdapter(this, App.likesList);
			
			like.setTag(id);
			likeList.setAdapter(App.likesAdapter);
			triggerLike();
			
			callApi("api.getLikes('"+jsArg(App.token)+"', '"+jsArg(id)+"')");
		}
	}
	
	private void triggerLike(){
		likeRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				likeLoading();
				String id = (String) like.getTag();
				callApi("api.getLikes('"+jsArg(App.token)+"', '"+jsArg(id)+"')");
			}
		});
	}
	
	/**
	 * Serves likes, followers and following: suffixes are removed from like's tag before comparing
	 * with id. A matching reply replaces the list and adds each user to the App cache; any other
	 * reply only hides the overlay. The pagination next_url is only logged, so the list holds the
	 * first page.
	 */
	public void likesSuccess(final String data, final String id){
		Log.d(TAG,"likesSuccess: "+data);
		ImageLoader.getInstance().resume();
		String likeId = (String) like.getTag();
		// getTag is null after a reset, and then no reply matches.
		if(likeId != null && likeId.contains("_follower")){
			likeId = likeId.replace("_follower", "");
		}
		if(likeId != null && likeId.contains("_following")){
			likeId = likeId.replace("_following", "");
		}
		
		if (id.equals(likeId)){		
			App.likesList.clear();
			
			try {
				JSONObject result = new JSONObject(data);
				JSONArray jsonItems = result.getJSONArray("data");
				if (jsonItems.length() > 0){
					int length = jsonItems.length();
					for(int i=0; i< length; i++){
						JSONObject jsonItem =  jsonItems.getJSONObject(i);
						InstagramUser user = InstagramUser.parse(jsonItem);
						App.addUser(user);
						
						App.likesList.add(user);
					}
					
					try{
						JSONObject jsonPagination = result.getJSONObject("pagination");
						Log.d(TAG,"Next Like: "+jsonPagination.getString("next_url"));
					}catch(JSONException e){
						if (App.DEBUG) e.printStackTrace();
					}
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						likeLoading.setVisibility(View.GONE);
						App.likesAdapter.notifyDataSetChanged();
					}					
				});
					
			} catch (JSONException e) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						likeLoading.setVisibility(View.GONE);
					}					
				});
				if (App.DEBUG) e.printStackTrace();
			} 
		
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					likeLoading.setVisibility(View.GONE);
				}					
			});
		}
	}
	
	public void likesError(String id){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(likeLoading.getVisibility() == View.VISIBLE){
					likeRefresh();
				}
				Toast.makeText(App.app, "Couldn't load likes!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * Hides the tapped header picture while the overlay is open; closeProfile shows it again.
	 */
	public void openProfile(View view){
		Log.d(TAG, "openProfile");
		
		view.setVisibility(View.GONE);
		
		openProfile(App.user);
	}
	
	/**
	 * The view's tag must be an InstagramUser, set by setUserPic or openUser; an untagged picture
	 * does nothing.
	 */
	public void openUserProfile(View view){
		if (view.getTag() !=null){
			view.setVisibility(View.GONE);
			InstagramUser user = (InstagramUser) view.getTag();
			
			openProfile(user);
		}
	}
	
	/**
	 * For the user already in profile's tag, the overlay is shown with the cached button state.
	 * Otherwise every field is filled from the given user, the buttons are wired and the page is
	 * asked for what is missing: the relationship when it is negative, and the details when they
	 * were never fetched or are older than App.PROFILE_RELOAD_TIME. Negative counts show "..."
	 * until profileDetail fills them.
	 */
	public void openProfile(final InstagramUser user){
		track("Profile");
		
		String profileId = (String) profile.getTag();
		if (user.id.equals(profileId)){
			profile.setVisibility(View.VISIBLE);
			setProfileBtn(user.relationship);
		}else{
				
			App.addUser(user);
						
			profilePic.setTag(user);
			profileUsername.setTag(user);
			 
			profileUsername.setText(user.username);
			profileFullname.setText(user.full_name);
			profileBio.setText(user.bio_span);
			profileBio.setMovementMethod(LinkMovementMethod.getInstance());
			profileBio.setLinkTextColor(Color.rgb(17, 111, 162));
			profileWebsite.setText(user.website);
			profileWebsite.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					String link = (String) ((TextView)view).getText();
					App.openLink(link);
				}
			});
			
			// Hidden while its text and handler are set up, then shown near the end of this
			// method.
			profileBtn.setVisibility(View.INVISIBLE);
			profileBtn.setTag(user.id);
			profileBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String userId = (String) view.getTag();
					
					// On the signed-in user's own profile the button logs out.
					if(App.user.id.equals(userId)){
						logout();
					}else{	
						// Each branch updates the cached user at once and changes the follower
						// count by one for a real follow or unfollow; a private account moves to
						// REQUEST_FOLLOW with no count change. Example: public user with 10
						// followers, not followed: a tap makes FOLLOWING and 11, another tap makes
						// NOT_FOLLOWING and 10.
						switch(App.instagramUsers.get(userId).relationship){
							case InstagramUser.FOLLOWING:
								App.instagramUsers.get(userId).relationship = InstagramUser.NOT_FOLLOWING;
								App.instagramUsers.get(userId).follower_count--;
								profileFollowerCount.setText(String.valueOf(App.instagramUsers.get(userId).follower_count));
							
								callApi("api.unfollow('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
								break;
							case InstagramUser.NOT_FOLLOWING:
								if(App.instagramUsers.get(userId).isPrivate){
									App.instagramUsers.get(userId).relationship = InstagramUser.REQUEST_FOLLOW;
								}else{
									App.instagramUsers.get(userId).relationship = InstagramUser.FOLLOWING;
									App.instagramUsers.get(userId).follower_count ++;
									profileFollowerCount.setText(String.valueOf(App.instagramUsers.get(userId).follower_count));
								}
								callApi("api.follow('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
								break;
							case InstagramUser.REQUEST_FOLLOW:
								App.instagramUsers.get(userId).relationship = InstagramUser.NOT_FOLLOWING;
								callApi("api.unfollow('"+jsArg(App.token)+"', '"+jsArg(userId)+"')");
								break;		
						}
						
						setProfileBtn(App.instagramUsers.get(userId).relationship);	
					}
				}
			});
			
			profile.setTag(user.id);
			profile.setVisibility(View.VISIBLE);
			
			profileUsername.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					InstagramUser user = (InstagramUser) view.getTag(); 
					if (user != null){
						closeProfile();
						openUserFromProfile(user.id, user.username);
					}
				}
			});
			
			profilePic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					InstagramUser user = (InstagramUser) view.getTag(); 
					if (user != null){
						closeProfile();
						openUserFromProfile(user.id, user.username);
					}
				}
			});
			
			// A negative count means not yet loaded and is shown as "...".
			if (user.media_count >=0){
				profilePostCount.setText(String.valueOf(user.media_count));
			}else{
				profilePostCount.setText("...");
			}
			profilePost.setTag(user);
			profilePost.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					InstagramUser user = (InstagramUser) view.getTag(); 
					if (user != null){
						closeProfile();
						openUserFromProfile(user.id, user.username);
					}
				}
			});
			
			if (user.follower_count >=0){
				// A null tag makes the follower tap do nothing until profileDetail sets the user
				// once the count is known; the following count works the same way.
				profileFollower.setTag(user);
				profileFollowerCount.setText(String.valueOf(user.follower_count));
			}else{
				profileFollower.setTag(null);
				profileFollowerCount.setText("...");
			}
			profileFollower.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					InstagramUser user = (InstagramUser) view.getTag(); 
					if (user != null){
						closeProfile();
						openFollower(user.id);
					}
				}
			});
			
			if (user.following_count >=0){
				profileFollowing.setTag(user);
				profileFollowingCount.setText(String.valueOf(user.following_count));
			}else{
				profileFollowing.setTag(null);
				profileFollowingCount.setText("...");
			}
			profileFollowing.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					InstagramUser user = (InstagramUser) view.getTag(); 
					if (user != null){
						closeProfile();
						openFollowing(user.id);
					}
				}
			});
			
			profilePic.setImageDrawable(null);
			ImageLoader.getInstance().displayImage(user.profile_picture, profilePic,  App.picOptions);
			
			if(user.id.equals(App.user.id)){
				profileBtn.setText("Logout");
				profileBtn.setTextColor(Color.parseColor("#ffffff"));
				profileBtn.setBackground(getResources().getDrawable(R.drawable.logout_btn_bg));
			}else{
				// A negative relationship means unknown: the button shows "..." in follow style
				// until relationshipSuccess sets the real state.
				if(user.relationship < 0){
					profileBtn.setText("...");
					profileBtn.setTextColor(Color.parseColor("#116fa2"));
					profileBtn.setBackground(getResources().getDrawable(R.drawable.follow_btn_bg));
					callApi("api.getRelationship('"+jsArg(App.token)+"', '"+jsArg(user.id)+"')");
				}else{
					setProfileBtn(user.relationship);
				}
			}
			
			// reload details when never downloaded or older than five hours
			boolean reload = false;
			// Details are refetched if never downloaded (a negative time) or older than
			// App.PROFILE_RELOAD_TIME.
			if(user.download_time >= 0L){
				if((System.currentTimeMillis() - user.download_time) > App.PROFILE_RELOAD_TIME){
					reload = true;
				}
			}else{
				reload = true;
			}
			
			if(user.relationship==InstagramUser.REQUEST_FOLLOW){
				reload = false;
			}
			
			profileBtn.setVisibility(View.VISIBLE);
			if(reload){
				callApi("api.getUserDetail('"+jsArg(App.token)+"', '"+jsArg(user.id)+"')");
			}
			
		}
	}
	
	public void followSuccess(String userId){
	}
	
	/**
	 * Rolls back a follow that failed: the user becomes NOT_FOLLOWING and, when the state had been
	 * FOLLOWING, the follower added on the tap is removed. Values are copied to finals before
	 * posting, and each panel is redrawn only if it is visible and still shows this user. An empty
	 * message shows no toast.
	 */
	public void followError(final String userId, final String message){
		final int rel = App.instagramUsers.get(userId).relationship;
		App.instagramUsers.get(userId).relationship = InstagramUser.NOT_FOLLOWING;
		if(rel==InstagramUser.FOLLOWING) App.instagramUsers.get(userId).follower_count--;
		final boolean isPrivate = App.instagramUsers.get(userId).isPrivate;
		final int relationship = App.instagramUsers.get(userId).relationship;
		final int follower_count = App.instagramUsers.get(userId).follower_count;
		
		
		if(profile.getVisibility() == View.VISIBLE){
			String curUserid = (String)profileBtn.getTag();
			if(userId.equals(curUserid)){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(!isPrivate){
							profileFollowerCount.setText(String.valueOf(follower_count));
						}
						setProfileBtn(relationship);
						if(!message.isEmpty()){
							Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show();
						}
					}					
				});	
			}
		}
		
		if(userProfile.getVisibility() == View.VISIBLE){
			String curUserid = (String)userProfileBtn.getTag();
			if(userId.equals(curUserid)){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						setUserProfileBtn(relationship);
						if(!message.isEmpty()){
							Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show();
						}
					}					
				});	
			}
		}
	}
	
	public void unfollowSuccess(String userId){
	}
	
	/**
	 * Rolls back an unfollow that failed: private accounts return to REQUEST_FOLLOW, public ones
	 * to FOLLOWING with the count raised again. Example: a public user lowered from 11 to 10 by
	 * the tap goes back to 11.
	 */
	public void unfollowError(final String userId, final String message){
		if(App.instagramUsers.get(userId).isPrivate){
			App.instagramUsers.get(userId).relationship = InstagramUser.REQUEST_FOLLOW;
		}else{
			App.instagramUsers.get(userId).relationship = InstagramUser.FOLLOWING;
			App.instagramUsers.get(userId).follower_count++;
		}
		
		if(profile.getVisibility() == View.VISIBLE){
			
			String curUserid = (String)profileBtn.getTag();
			if(userId.equals(curUserid)){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(!App.instagramUsers.get(userId).isPrivate){
							profileFollowerCount.setText(String.valueOf(App.instagramUsers.get(userId).follower_count));
						}
						setProfileBtn(App.instagramUsers.get(userId).relationship);
						if(!message.isEmpty()){
							Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show();
						}
					}					
				});	
			}
		}
		
		if(userProfile.getVisibility() == View.VISIBLE){
			String curUserid = (String)userProfileBtn.getTag();
			if(userId.equals(curUserid)){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						setUserProfileBtn(App.instagramUsers.get(userId).relationship);
						if(!message.isEmpty()){
							Toast.makeText(App.app, message, Toast.LENGTH_SHORT).show();
						}
					}					
				});	
			}
		}
	}
	
	/**
	 * Maps outgoing_status "none", "follows" and "requested" to the three states; any other value
	 * leaves -1, which setProfileBtn has no case for, so the button keeps its "..." look. The
	 * cache is updated only for a known user, and the button only if the overlay still targets
	 * this user.
	 */
	public void relationshipSuccess(String data, String userId){
		try {
			JSONObject result = new JSONObject(data);
			JSONObject datas = result.getJSONObject("data");
			String relationship = datas.getString("outgoing_status");
			
			int rel = -1;
			if(relationship.equals("none")){
				rel = InstagramUser.NOT_FOLLOWING;
			}else if(relationship.equals("follows")){
				rel = InstagramUser.FOLLOWING;
			}else if(relationship.equals("requested")){
				rel = InstagramUser.REQUEST_FOLLOW;
			}
			
			if(App.hasUser(userId)){
				App.instagramUsers.get(userId).relationship = rel;
			}
			
			String profileId = (String) profileBtn.getTag();
			if(userId.equals(profileId)){
				final int urel = rel;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						setProfileBtn(urel);
					}					
				});
				
			}
		} catch (JSONException e) {
			if (App.DEBUG) e.printStackTrace();
		} 
	}
	
	private void setProfileBtn(int relationship){
		setProfileBtn(profileBtn, relationship);
	}

	private void setUserProfileBtn(int relationship){
		setProfileBtn(userProfileBtn, relationship);
	}
	
	/**
	 * Values other than the three states leave the button as it is.
	 */
	private void setProfileBtn(Button btn, int relationship){
		switch(relationship){
			case InstagramUser.FOLLOWING:
				btn.setText("FOLLOWING");
				btn.setTextColor(Color.parseColor("#ffffff"));
				btn.setBackground(getResources().getDrawable(R.drawable.following_btn_bg));
				break;
			case InstagramUser.NOT_FOLLOWING:
				btn.setText("+ FOLLOW");
				btn.setTextColor(Color.parseColor("#116fa2"));
				btn.setBackground(getResources().getDrawable(R.drawable.follow_btn_bg));
				break;
			case InstagramUser.REQUEST_FOLLOW:
				btn.setText("REQUESTED");
				btn.setTextColor(Color.parseColor("#ffffff"));
				btn.setBackground(getResources().getDrawable(R.drawable.request_btn_bg));
				break;		
		}
	}
	
	public void relationshipError(String userId){
	}
	
	/**
	 * Ignored unless the overlay still shows userId. The parsed user is stamped with the current
	 * time, so openProfile skips fetching it again until it ages past the reload time. For the
	 * signed-in user, App.user is merged and saved and the feed header picture reloads when its
	 * URL changed; other users go to App.addUser.
	 */
	public void profileDetail(final String data, String userId){
		
		String profileId = (String) profile.getTag();
		if (userId.equals(profileId)){
				
			try {
				JSONObject result = new JSONObject(data);
				JSONObject jsonUser = result.getJSONObject("data");
				final InstagramUser user = InstagramUser.parse(jsonUser);
				user.download_time = System.currentTimeMillis();
				if(user.id.equals(App.user.id)){
					if(!user.profile_picture.equals(App.user.profile_picture)){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ImageLoader.getInstance().displayImage(user.profile_picture, feedPic, App.picOptions);
							}
						});
					}
					App.user.merge(user);
					Utils.setUserData(this, user);
				}else{
					App.addUser(user);
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
								
						profileUsername.setText(user.username);
						profileFullname.setText(user.full_name);
						profileBio.setText(user.bio_span);
						
						profileWebsite.setText(user.website);
						
						profilePostCount.setText(String.valueOf(user.media_count));
						profileFollowerCount.setText(String.valueOf(user.follower_count));
						profileFollowingCount.setText(String.valueOf(user.following_count));
						
						// Tags are set here so the follower and following taps work once the
						// counts are known.
						profileFollower.setTag(user);
						profileFollowing.setTag(user);
							
					}					
				});
				
			} catch (JSONException e) {
				if (App.DEBUG) e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Marks the cached user private, so a later follow tap moves to REQUEST_FOLLOW without a count
	 * change; userId must already be in App.instagramUsers.
	 */
	public void profileDetailPrivate(String userId){
		App.instagramUsers.get(userId).isPrivate = true;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(App.app, "This account is private.", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void closeProfile(View view){
		closeProfile();
	}

	/**
	 * Restores the header picture that openProfile hid, on whichever of the feed or user screen is
	 * visible.
	 */
	public void closeProfile(){
		profile.setVisibility(View.GONE);
		if(feed.getVisibility() == View.VISIBLE) feedPic.setVisibility(View.VISIBLE);
		if(user.getVisibility() == View.VISIBLE) userPic.setVisibility(View.VISIBLE);
	}
	
	private void commentLoading(){
		commentRefresh.setVisibility(View.GONE);
		commentProgress.setVisibility(View.VISIBLE);
		commentLoading.setVisibility(View.VISIBLE);
	}
	
	private void commentRefresh(){
		commentProgress.setVisibility(View.GONE);
		commentRefresh.setVisibility(View.VISIBLE);
		commentLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the id that reopenComment and commentSuccess compare, so the next open fetches and
	 * replies still in flight are ignored.
	 */
	private void resetComment(){
		comment.setTag(null);
		App.curCommentId = null;
	}
	
	/**
	 * Closes the current screen, pushes comment with the media id and shows the comments for it.
	 */
	public void openComment(String id){
		Log.d(TAG,"openComment");
		HistoryItem cur = History.current();
		closeView(cur.view);
		History.push(comment.getId(),id);
		track("Comment");
		reopenComment(id, true);
	}
	
	/**
	 * A matching tag reuses the loaded comments and, going forward, scrolls to the newest;
	 * otherwise a new list and adapter are created and the comments are fetched.
	 */
	public void reopenComment(final String id, boolean isForward){
		String commentId = (String) comment.getTag();
		commentTitle.setText("COMMENTS");
		comment.setVisibility(View.VISIBLE);

		if (id.equals(commentId)){	
			if(isForward){
				scrollCommentToBottom();
			}
		}else{
			commentLoading();
			
			comment.setTag(id);
			App.commentList = new ArrayList<InstagramComment>();
			App.commentAdapter = new CommentListAdapter(this, App.commentList);
			commentList.setAdapter(App.commentAdapter);
			triggerComment();
			callApi("api.getComments('"+jsArg(App.token)+"','"+jsArg(id)+"')");
		}
	}
	
	private void triggerComment(){
		commentRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commentLoading();
				String id = (String) comment.getTag();
				callApi("api.getComments('"+jsArg(App.token)+"','"+jsArg(id)+"')");
			}
		});
	}
	
	/**
	 * Replaces the comment list only when the reply is for the item in comment's tag, and adds
	 * each commenter to the App user cache; the list then scrolls to the end. Other replies only
	 * hide the overlay.
	 */
	public void commentSuccess(final String data, final String id){
		Log.d(TAG,"commentSuccess: "+data);
		ImageLoader.getInstance().resume();
		String commentId = (String) comment.getTag();
		if (id.equals(commentId)){
			App.commentList.clear();
						
			try {
				JSONObject result = new JSONObject(data);
				JSONArray jsonItems = result.getJSONArray("data");
				if (jsonItems.length() > 0){
					int length = jsonItems.length();
					for(int i=0; i< length; i++){
								JSONObject jsonItem =  jsonItems.getJSONObject(i);
								InstagramComment comment = InstagramComment.parse(jsonItem);
								App.commentList.add(comment);
								App.addUser(comment.from);
					}
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						App.commentAdapter.notifyDataSetChanged();
						scrollCommentToBottom();	
						commentLoading.setVisibility(View.GONE);
					}					
				});
						
			} catch (JSONException e) {
				if (App.DEBUG) e.printStackTrace();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						commentLoading.setVisibility(View.GONE);
					}					
				});
			} 
				
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					commentLoading.setVisibility(View.GONE);
				}					
			});
		}
	}
	
	public void commentError(String id){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(commentLoading.getVisibility() == View.VISIBLE){
					commentRefresh();
				}
				Toast.makeText(App.app, "Couldn't load comment!", Toast.LENGTH_SHORT).show();
			}					
		});
	}
	
	/**
	 * Posted to the list so the selection is applied after the list has processed the new data.
	 */
	private void scrollCommentToBottom(){
		commentList.post(new Runnable() {
		    @Override
		    public void run() {
		    	commentList.setSelection(App.commentAdapter.getCount() - 1);
		    }
		});  
	}
	
	/**
	 * Forward open: closes the current screen and pushes media on History.
	 */
	public void openMedia(String id){
		openMedia(id, true);
	}
	
	/**
	 * Back navigation: rebuilds the card without touching History.
	 */
	public void reopenMedia(String id){
		openMedia(id, false);
	}
	
	/**
	 * Builds the single-media screen by inflating one media_list_item card after a spacer, filling
	 * it from the cached item and wiring its buttons. Going forward closes the current screen and
	 * pushes History; going back only rebuilds. The holder is kept in mediaHolder so closeView can
	 * stop its video.
	 */
	@SuppressLint("InflateParams")
	private void openMedia(final String id, boolean isForward){
		Log.d(TAG,"openMedia");
		
		InstagramItem item = App.instagramItems.get(id);
		
		if(isForward){
			HistoryItem cur = History.current();
			closeView(cur.view);
			
			History.push(media.getId(), id);
			track("Media");
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View listTop = inflater.inflate(R.layout.list_top, null);
		
		// The scroll is reset and old children are removed first, so the previous card is gone
		// before the new one is added.
		mediaScroll.scrollTo(0, 0);
		mediaView.removeAllViews(); 
		mediaView.addView(listTop);
		mediaView.invalidate();
		
		mediaTitle.setText("PHOTO");
		
		media.setTag(id);
		media.setVisibility(View.VISIBLE);
			
		View vi = inflater.inflate(R.layout.media_list_item, null);
		final MediaHolder holder = new MediaHolder();
				
		holder.pic = (ImageView) vi.findViewById(R.id.pic);
		holder.name = (TextView) vi.findViewById(R.id.name);
		holder.time = (TextView) vi.findViewById(R.id.time);
		
		holder.mediacase = (FrameLayout) vi.findViewById(R.id.mediacase);
		holder.media = (GestureImageView) vi.findViewById(R.id.media);
		
		holder.video = (ImageView) vi.findViewById(R.id.video);
		holder.video_player = (VideoPlayer) vi.findViewById(R.id.video_player);
		
		holder.users = (TextView) vi.findViewById(R.id.users);
		holder.caption = (TextView) vi.findViewById(R.id.caption);
		holder.like = (TextView) vi.findViewById(R.id.like);
		holder.comment = (TextView) vi.findViewById(R.id.comment);
		
		holder.zoom = (ImageView) vi.findViewById(R.id.zoom);
		holder.save = (ImageView) vi.findViewById(R.id.save);
		holder.play = (ImageView) vi.findViewById(R.id.play);
		holder.mute = (ImageView) vi.findViewById(R.id.mute);
		holder.unmute = (ImageView) vi.findViewById(R.id.unmute);
		holder.liked = (ImageView) vi.findViewById(R.id.liked);
		holder.like_indicator = (ImageView) vi.findViewById(R.id.like_indicator);
		
		holder.loading = (ProgressBar) vi.findViewById(R.id.media_loading);
				
		// The media area is a square of App.width on each side.
		holder.mediacase.setLayoutParams(new LinearLayout.LayoutParams(App.width, App.width));
		holder.media.setLayoutParams(new FrameLayout.LayoutParams(App.width, App.width));
				
		holder.pic.setTag(item.user);
		holder.media.setTag(item.standard_resolution);
		holder.name.setText(item.user.username);
		holder.time.setText(item.taken_diff);
			
		holder.like.setText(item.like_count_str);
		holder.like.setVisibility(item.like_count_visibility);
			
		holder.comment.setText(item.comment_count_str);
		holder.comment.setVisibility(item.comment_count_visibility);
				
		holder.liked.setVisibility(item.liked_visibility);

		holder.users.setVisibility(item.users_visibility);
		holder.users.setText(item.users_span);
		holder.users.setMovementMethod(LinkMovementMethod.getInstance());
		holder.users.setLinkTextColor(Color.rgb(17, 111, 162));
				
		holder.caption.setText(item.caption_span);
		holder.caption.setVisibility(item.caption_visibility);
		holder.caption.setMovementMethod(LinkMovementMethod.getInstance());
		holder.caption.setLinkTextColor(Color.rgb(17, 111, 162));
				
		holder.loading.setVisibility(View.GONE); 
				
		holder.zoom.setVisibility(item.zoom_visibility);
		holder.save.setTag(item.id);
		
		holder.video_player.setVisibility(View.GONE);
		holder.video.setVisibility(item.video_visibility);
		holder.play.setVisibility(item.video_visibility);
		holder.mute.setVisibility(View.GONE);
		holder.unmute.setVisibility(View.GONE);
		
		// Stored before the views are attached so a later closeView sees this card's player.
		mediaHolder = holder;
		
		mediaView.addView(vi);
		
		final String type = item.type;
		
		holder.video_player.reset();
		// The player gets the low-resolution video URL; the play, mute, unmute and tap handlers
		// drive it from there.
		holder.video_player.start(item.vid_low, this, holder, new VideoCallback(){

			@Override
			public void onPrepared() {
				Log.d("FeedListAdapter", "VideoPlayer onPrepared");
			}

			@Override
			public void onError() {
				Log.d("FeedListAdapter", "VideoPlayer onError");
			}

			@Override
			public void onCompletion() {
				Log.d("FeedListAdapter", "VideoPlayer onCompletion");
			}
			
		});
		
		// A bitmap cached by an earlier view is shown directly; otherwise it is loaded and then
		// added to BitmapCache on the thread pool, away from the UI thread.
		if(BitmapCache.has(item.standard_resolution)){
			holder.media.setImageBitmap(BitmapCache.get(item.standard_resolution));
		}else{
			ImageLoader.getInstance().displayImage(item.standard_resolution, holder.media, App.listOptions, new ImageLoadingListener() {
			   
				
				@Override
			    public void onLoadingStarted(String imageUri, View view) { }

			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

			    @Override
			    public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
			    	App.app.getThreadPool().execute(new Runnable() {
						
						@Override
						public void run() {
							BitmapCache.add(imageUri, loadedImage);
						}
					});
			    }

			    @Override
			    public void onLoadingCancelled(String imageUri, View view) { }
			});	
		}
		
		holder.pic.setImageDrawable(null);
		holder.pic.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				InstagramUser user = (InstagramUser) view.getTag();
				if (user != null){
					App.openProfile(user);
				}
			}
		});
		ImageLoader.getInstance().displayImage(item.user.profile_picture, holder.pic,  App.picOptions);
		holder.name.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				App.openUser(id);
			}
		});
				
		holder.like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// lastMediaHolder is set before opening likes or zoom so onToggleLike can update
				// this card while another screen is on top.
				History.lastMediaHolder = holder;
				App.openLike(id);
			}
		});
				
		holder.comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				App.openComment(id);
			}
		});
		
		holder.zoom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Zoom opens only for images; the icon's visibility comes from
				// item.zoom_visibility.
				if(type.equals("image")){
					History.lastMediaHolder = holder;
					App.openZoom(id);
				}
			}
		});
				
		holder.save.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View view) {
				if (view.getTag() != null){
					String id = (String) view.getTag();
					App.save(id);
				}
			}
		});
		
		holder.play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Play does nothing while playing; otherwise it resumes a downloaded video or
				// starts the download once.
				if (!holder.video_player.isPlaying()){
					if (holder.video_player.isDownloaded()){
						Log.d("FeedListAdapter", "VideoPlayer resume");
						holder.video_player.resume();
					}else if (!holder.video_player.isDownloading()){
						Log.d("FeedListAdapter", "VideoPlayer startDownloading");
						holder.video_player.startDownloading();
					}
				}
				
			}
		});
			
		holder.mute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (holder.video_player.isPlaying()){
					holder.video_player.mute();
				}
			}
		});
		
		holder.unmute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (holder.video_player.isPlaying()){
					holder.video_player.unmute();
				}
			}
		});
		
		// A single tap drives the video once the player is ready: mute toggle while playing,
		// resume when downloaded, otherwise start the download. A long tap zooms images, and a
		// double tap toggles the like and redraws this card from the item.
		holder.media.setOnDoubleTapListener(new OnDoubleTapListener() {
			
			@Override
			public void onSingleTap() {
				if (holder.video_player.isReady()){
					if(holder.video_player.isPlaying()){
						holder.video_player.toogleMute();
					}else if(holder.video_player.isDownloaded()){
						Log.d("FeedListAdapter", "VideoPlayer resume");
						holder.video_player.resume();
					}else if(!holder.video_player.isDownloading()){
						Log.d("FeedListAdapter", "VideoPlayer startDownloading");
						holder.video_player.startDownloading();
					}
				}
				
			}
			
			@Override
			public void onLongTap() {
				Log.d("FeedListAdapter", "onLongClick");
				if(type.equals("image")){
					History.lastMediaHolder = holder;
					App.openZoom(id);
				}
			}
			
			@Override
			public void onDoubleTap() {
				Log.d("FeedListAdapter", "onDoubleClick");
				// onToggleLike works on the item of the top History entry, which is this media's
				// id because openMedia pushed it, or because back left the media entry on top.
				onToggleLike();
				InstagramItem item = App.instagramItems.get(id);
				holder.like.setText(item.like_count_str);
				holder.like.setVisibility(item.like_count_visibility);
				holder.liked.setVisibility(item.liked_visibility);
			}
		});
		
		holder.liked.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onToggleLike();
								
				InstagramItem item = App.instagramItems.get(id);
				holder.like.setText(item.like_count_str);
				holder.like.setVisibility(item.like_count_visibility);
				holder.liked.setVisibility(item.liked_visibility);
			}
		});
	}
	
	/**
	 * The id is the media id; the like state has already been changed locally by onToggleLike.
	 */
	public void likeMedia(String id){
		callApi("api.likeMedia('"+jsArg(App.token)+"', '"+jsArg(id)+"')");
	}
	
	public void unlikeMedia(String id){
		callApi("api.unlikeMedia('"+jsArg(App.token)+"', '"+jsArg(id)+"')");
	}
	
	/**
	 * Runs a JavaScript call in the Cordova page by loading a javascript: URL; before ready the
	 * call is discarded without any error, so callers get no reply callback either.
	 */
	private void callApi(String function){
		if(isWebReady){
			web.loadUrl("javascript:"+function);
		}
	}
	
	// escapes a value for use inside a quoted javascript string of a javascript: url
	private static String jsArg(String value){
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
					|| c < 0x20 || c == '\u2028' || c == '\u2029'){
				String hex = Integer.toHexString(c);
				out.append("\\u");
				for (int j = hex.length(); j < 4; j++){
					out.append('0');
				}
				out.append(hex);
			}else{
				out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Hides a screen that another is pushed over, keeping its data so openView can show it again.
	 * Leaving search also hides the keyboard, and leaving media stops a playing video.
	 */
	public void closeView(int view){
		switch (view){
			case R.id.comment:
				comment.setVisibility(View.GONE);
				break;
			case R.id.feed:
				feed.setVisibility(View.GONE);
				break;
			case R.id.search:
				hideSearchKeyboard();
				search.setVisibility(View.GONE);
				break;
			case R.id.user:
				user.setVisibility(View.GONE);
				break;
			case R.id.hashtag:
				hashtag.setVisibility(View.GONE);
				break;
			case R.id.like:
				like.setVisibility(View.GONE);
				break;
			case R.id.media:
				if(mediaHolder.video_player.isPlaying()){
					mediaHolder.video_player.stopPlayback();
				}
				media.setVisibility(View.GONE);
				break;
			case R.id.zoom:
				zoom.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Hides the screen being popped. Unlike closeView it removes the media card, clears the zoom
	 * image and lastMediaHolder, and attaches the current comment and like adapters to their
	 * lists.
	 */
	public void closeViewBack(int view){
		switch (view){
			case R.id.comment:
				comment.setVisibility(View.GONE);
				commentList.setAdapter(App.commentAdapter);
				break;
			case R.id.feed:
				feed.setVisibility(View.GONE);
				break;
			case R.id.search:
				hideSearchKeyboard();
				search.setVisibility(View.GONE);
				break;
			case R.id.user:
				user.setVisibility(View.GONE);
				break;
			case R.id.hashtag:
				hashtag.setVisibility(View.GONE);
				break;
			case R.id.like:
				like.setVisibility(View.GONE);
				likeList.setAdapter(App.likesAdapter);
				break;
			case R.id.media:
				if(mediaHolder.video_player.isPlaying()){
					mediaHolder.video_player.stopPlayback();
				}
				mediaView.removeAllViews();
				media.setVisibility(View.GONE);
				break;
			case R.id.zoom:
				History.lastMediaHolder =null;
				zoomView.setImageDrawable(null);
				zoom.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Shows the screen that is on top of History after back. Screens that share views are rebuilt
	 * from the ids in the History entry through their reopen methods with isForward false; the
	 * user screen reloads only when its tag no longer matches the entry.
	 */
	public void openView(int view){
		switch (view){
			case R.id.comment:
				reopenComment(History.current().currentItemId,false);
				break;
			case R.id.feed:
				feed.setVisibility(View.VISIBLE);
				// The grid adapter is notified so likes toggled elsewhere show on return.
				App.feedGridAdapter.notifyDataSetChanged();
				break;
			case R.id.search:
				search.setVisibility(View.VISIBLE);
				break;
			case R.id.user:
				String lastUserId = (String) user.getTag();
				if (History.current().currentUserId.equals(lastUserId)){
					Log.d(TAG, "openView User : no reload");
					user.setVisibility(View.VISIBLE);
					App.userGridAdapter.notifyDataSetChanged();
				}else{
					Log.d(TAG, "openView User : reload");
					loadUserFeed(History.current().currentUserId, History.current().currentUsername);
				}
				break;
			case R.id.hashtag:
				hashtag.setVisibility(View.VISIBLE);
				break;
			// An item id means the likes of a media item; otherwise the user id suffix chooses
			// followers or following.
			case R.id.like:
				if(History.current().currentItemId != null){
					reopenLike(History.current().currentItemId,false);
				}else if(History.current().currentUserId != null){
					if(History.current().currentUserId.contains("_follower")){
						reopenFollower(History.current().currentUserId.replace("_follower", ""),false);
					}else{
						reopenFollowing(History.current().currentUserId.replace("_following", ""),false);
					}
				}
				break;
			case R.id.media:
				reopenMedia(History.current().currentItemId);
				break;
			case R.id.zoom:
				reopenZoom(History.current().currentItemId);
				break;
		}
	}
	
	
	/**
	 * The home key moves the task to the background; every key still reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {    
			//Home key
		    case KeyEvent.KEYCODE_HOME:
		        moveTaskToBack(true); 
			   
		    	return super.onKeyDown(keyCode, event);
			default:
				return super.onKeyDown(keyCode, event);	   			   
		}
	}
	
	/**
	 * For back, super is not called, so the activity's default back handling does not run; back
	 * decides what happens instead.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {    
			//Back key
		    case KeyEvent.KEYCODE_BACK:
		    	back(null);
		    	return false;
			default:
		    	return super.onKeyUp(keyCode, event);				   			   
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed");
  
		super.onBackPressed();
	}
	
	/**
	 * History is cleared before the activity is destroyed, so a later instance starts with an
	 * empty stack.
	 */
	@Override
	public void onDestroy(){
		
		History.clear();
		
		super.onDestroy();
	}
	
	/**
	 * Back closes the profile overlay first. Then it pops one History level. With only the root
	 * left, it finishes the activity, whose onDestroy clears History.
	 */
	public void back(View v){
		if(profile.getVisibility() == View.VISIBLE){
			closeProfile();
			return;
		}
		
		if(History.count() > 1){
			Log.d(TAG, "back");
			
			HistoryItem last = History.pop();
			HistoryItem current = History.current();
			
			// closeViewBack releases the popped screen before openView restores the one now on
			// top.
			if(last != null && current != null){
				closeViewBack(last.view);
		
				openView(current.view);
			
				Log.d(TAG, "History count: "+History.count());
			}
		}else{
			Log.d(TAG, "exit");
			finish();
		}
	}
	
	/**
	 * The reply's data is parsed as a single item, flagged as an ad with "ads" as its time text,
	 * kept in App.ads and inserted into the feed.
	 */
	public void adsSuccess(String data){
		try {
			JSONObject result = new JSONObject(data);
			JSONObject jsonItem = result.getJSONObject("data");
			
			InstagramItem item = InstagramItem.parse(jsonItem);
			item.ads = true;
			item.taken_diff = "ads";
			
			App.ads = item;
			
			insertAds();
			
		} catch (JSONException e) {
			if (App.DEBUG) e.printStackTrace();
		}
	}

	/**
	 * Inserts the ad as the second entry, and only when the feed has more than two items; with
	 * five items the feed becomes six with the ad at index 1. The ad goes into App.instagramItems
	 * so taps find it, but not into feedIds, and a later refresh clears feedList and so removes it
	 * before a new ad is requested.
	 */
	private void insertAds() {
		if (App.ads != null){
			if(App.feedList.size() > 2){
				App.instagramItems.put(App.ads.id, App.ads);
				App.feedList.add(1, App.ads);
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						App.feedAdapter.notifyDataSetChanged();
						App.feedGridAdapter.notifyDataSetChanged();
					}					
				});
			}
		}
	}
	
	/**
	 * Sets the screen name on the shared tracker and sends one screen view hit; every open...
	 * method calls this with its own name.
	 */
	private void track(String screenName){
		App.tracker.setScreenName(screenName);
		App.tracker.send(new HitBuilders.AppViewBuilder().build());
	}
    
}
