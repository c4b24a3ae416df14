/*
 * Turns one media post JSON object into an InstagramItem holding both API values and display-ready
 * text, spans and View visibility flags for showing the post. parse fills the fields in a fixed
 * order, each read in its own try block so a missing key only leaves that field at its default.
 * Caption hashtags, @mentions and links, and the users tagged in the photo, become clickable spans
 * that call App to open a tag, user or link. Tags are read before the caption because tags not
 * written in it are appended to it.
 */
package com.weldavo.instazoom.instagram;

import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.weldavo.instazoom.App;
import com.weldavo.instazoom.NonUnderlinedClickableSpan;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramItem {
    // read from api
    public String id;
    /**
     * parse sets this to a blank InstagramUser first and replaces it only when "user" parses.
     */
    public InstagramUser user;
    /**
     * Milliseconds, from the seconds in "created_time" times 1000.
     */
    public Long taken_time;
    /**
     * caption starts as "" and, when present, is the text plus a space and any appended tags.
     */
    public String caption, link, type;
    public String standard_resolution, low_resolution, thumbnail;
    /**
     * Width of the standard-resolution image.
     */
    public int standard_size;
    /**
     * Tag names from "tags", in array order; parse always leaves this non-null.
     */
    public ArrayList<String> tags;
    public ArrayList<InstagramUser> users;
    public int like_count, comment_count;
    public ArrayList<InstagramUser> likes;
    /**
     * Video URLs, read only for posts whose type is "video".
     */
    public String vid_low, vid_standard;
    public ArrayList<InstagramComment> comments;

    // temp
    public String taken_diff;
    public boolean user_has_liked = false;
    public String like_count_str, comment_count_str;
    /**
     * caption_span is empty when the caption is absent or blank; users_span joins tagged usernames
     * with ", ".
     */
    public SpannableStringBuilder caption_span, users_span;
    public boolean ads = false;
    /**
     * Each holds View.VISIBLE or View.GONE. Video and zoom are always set; the like, comment and
     * liked ones stay 0, which is View.VISIBLE, when their key is missing.
     */
    public int caption_visibility, users_visibility, video_visibility, zoom_visibility, like_count_visibility, comment_count_visibility, liked_visibility;
    public String permalink;

    /**
     * Keeps caption non-null for posts without a caption.
     */
    public InstagramItem(){
        caption = "";
    }

    public static InstagramItem parse(JSONObject post){
        final InstagramItem item = new InstagramItem();
        item.user = new InstagramUser();
        try{
            item.id = post.getString("id");
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            JSONObject user = post.getJSONObject("user");
            item.user = InstagramUser.parse(user);
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            item.taken_time = post.getLong("created_time")*1000;
            Long diff = System.currentTimeMillis() - item.taken_time;
            // Same scheme as in InstagramComment with one-letter units; long division truncates
            // before ceil, so 90 000 ms gives "1m" and exactly one hour gives "60m".
            if(diff <= (60 * 1000)){
                item.taken_diff = (int) Math.ceil((diff / 1000)) + "s";
            }else if(diff <= (60 * 60 * 1000)){
                item.taken_diff = (int) Math.ceil((diff / (60 * 1000))) + "m";
            }else if(diff <= (60 * 60 * 24 * 1000)){
                item.taken_diff = (int) Math.ceil((diff / (60 * 60 * 1000))) + "h";
            }else if(diff <= (60 * 60 * 24 * 7 * 1000)){
                item.taken_diff = (int) Math.ceil((diff / (60 * 60 * 24 * 1000))) + "d";
            }else{
                item.taken_diff = (int) Math.ceil((diff / (60 * 60 * 24 * 7 * 1000))) + "w";
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            item.type = post.getString("type");
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            item.link = post.getString("link");
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        // tags must be parsed before the caption, which reads item.tags. The list is set first, so
        // it holds even when "tags" is absent.
        item.tags = new ArrayList<String>();
        try{
            JSONArray tagsData = post.getJSONArray("tags");
            int tagcount = tagsData.length();
            if(tagcount > 0){
                for (int j = 0; j < tagcount; j++){
                    String mtag = tagsData.getString(j);
                    item.tags.add(mtag);
                }
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        SpannableStringBuilder str = new SpannableStringBuilder();
        item.caption_visibility = View.GONE;
        try{
            // A JSON null caption equals null here and is skipped; a missing key throws and is
            // caught, leaving caption "".
            if(!post.get("caption").equals(null)){
                JSONObject cap = post.getJSONObject("caption");
                // The trailing space separates text from appended tags, e.g. "hi" plus tag "sun"
                // gives "hi #sun ".
                item.caption = cap.getString("text") + " ";
                // A blank caption stays hidden, and then missing tags are not appended either.
                if(!item.caption.trim().isEmpty()){
                    item.caption_visibility = View.VISIBLE;
                    str.append(item.caption);
                    if(item.tags.size() > 0){
                        String appendTags = "";
                        for(String tag : item.tags){
                            // Tags already written in the caption are skipped, ignoring case, so
                            // none is shown twice. A longer tag that starts with this one is not
                            // this one.
                            if(App.getMatchPattern(item.caption.toLowerCase(), "#" + Pattern.quote(tag.toLowerCase()) + "(?![\\w-])").isEmpty()){
                                appendTags += "#" + tag + " ";
                            }
                        }
                        // The string and the builder get the same text, so offsets found in
                        // item.caption below fit str.
                        item.caption += appendTags;
                        str.append(appendTags);
                    }
                    // Hashtags here may contain '-' and '.', unlike in comments; the appended tags
                    // match too and become clickable.
                    ArrayList<Point> _hashtag_points = App.getMatchPatternPoints(item.caption, "#[-a-zA-Z0-9_.]+");
                    if(_hashtag_points.size() > 0){
                        for(Point p : _hashtag_points){
                            final String tag = item.caption.substring(p.x, p.y).trim();
                            str.setSpan(new NonUnderlinedClickableSpan() {
                                @Override
                                public void onClick(View widget) { App.openHashtag(tag.replace("#", "")); }
                            }, p.x, p.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    ArrayList<Point> _username_points = App.getMatchPatternPoints(item.caption, "@[a-zA-Z_0-9.]+");
                    if(_username_points.size() > 0){
                        for(Point p : _username_points){
                            final String un = item.caption.substring(p.x, p.y);
                            int end = p.y;
                            // A trailing dot is cut from the span and from the opened name, e.g.
                            // "@ann." links "@ann" and opens "ann".
                            if(un.endsWith(".")){
                                end = p.y - 1;
                            }
                            str.setSpan(new NonUnderlinedClickableSpan() {
                                @Override
                                public void onClick(View widget) { App.openUserByUsername(un.replace("@", "").replaceAll("\\.$", "")); }
                            }, p.x, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // Spans are added independently, so text inside a matched link can also carry
                    // a hashtag or mention span.
                    ArrayList<Point> _link_points = App.getMatchPatternPoints(item.caption, App.LINK_PATTERN);
                    if(_link_points.size() > 0){
                        for(Point p : _link_points){
                            final String link = item.caption.substring(p.x, p.y).trim();
                            str.setSpan(new NonUnderlinedClickableSpan() {
                                @Override
                                public void onClick(View widget) { App.openLink(link); }
                            }, p.x, p.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        // Assigned even when the caption was skipped, so caption_span is never null after parse.
        item.caption_span = str;

        try{
            // A missing "images" skips both URLs; inside it, the standard and thumbnail entries
            // fail separately.
            JSONObject images = post.getJSONObject("images");
            try{
                JSONObject standard = images.getJSONObject("standard_resolution");
                item.standard_resolution = standard.getString("url");
                // A missing width keeps the URL already read and leaves the size 0.
                item.standard_size = standard.getInt("width");
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
            try{
                JSONObject thumb = images.getJSONObject("thumbnail");
                item.thumbnail = thumb.getString("url");
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        // Created before the try, so users and users_span exist even without "users_in_photo".
        item.users = new ArrayList<InstagramUser>();
        item.users_span = new SpannableStringBuilder();
        item.users_visibility = View.GONE;
        try{
            JSONArray users_data = post.getJSONArray("users_in_photo");
            int length = users_data.length();
            if(length > 0){
                // Visible once the array is non-empty, even if a later entry fails and stops the
                // loop early.
                item.users_visibility = View.VISIBLE;
                for(int j=0; j<length; j++){
                    final InstagramUser user = InstagramUser.parse(users_data.getJSONObject(j).getJSONObject("user"));
                    // Each tagged user is passed to App.addUser as well as listed here.
                    App.addUser(user);
                    item.users.add(user);
                    // Offsets skip the ", " separator: for "ann, bob", bob's span runs 5 to 8.
                    int start = item.users_span.length();
                    int end = start + user.username.length();
                    if(j == 0){
                        item.users_span.append(user.username);
                    }else{
                        item.users_span.append(", " + user.username);
                        start = start + 2;
                        end = end + 2;
                    }
                    final String userId = user.id;
                    final String username = user.username;
                    item.users_span.setSpan(new NonUnderlinedClickableSpan() {
                        @Override
                        public void onClick(View widget) { App.openUser(userId, username); }
                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        // type must be set: a post without "type" makes parse throw NullPointerException here,
        // since only JSONException is caught.
        if(item.type.equals("video")){
            try{
                JSONObject vid = post.getJSONObject("videos");
                try{
                    JSONObject standard = vid.getJSONObject("standard_resolution");
                    item.vid_standard = standard.getString("url");
                }catch(JSONException e){
                    if(App.DEBUG){ e.printStackTrace(); }
                }
                try{
                    JSONObject low = vid.getJSONObject("low_resolution");
                    item.vid_low = low.getString("url");
                }catch(JSONException e){
                    if(App.DEBUG){ e.printStackTrace(); }
                }
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
            // The video control shows and zoom hides for every video post, even when its video
            // URLs failed to parse.
            item.video_visibility = View.VISIBLE;
            item.zoom_visibility = View.GONE;
        }else{
            item.video_visibility = View.GONE;
            item.zoom_visibility = View.VISIBLE;
        }
        try{
            JSONObject likes = post.getJSONObject("likes");
            item.like_count = likes.getInt("count");
            // Zero hides the label; 1 gives "1 LIKE" and 12 gives "12 LIKES".
            if(item.like_count == 0){
                item.like_count_str = "";
                item.like_count_visibility = View.GONE;
            }else if(item.like_count == 1){
                item.like_count_str = "1 LIKE";
                item.like_count_visibility = View.VISIBLE;
            }else{
                item.like_count_str = item.like_count + " LIKES";
                item.like_count_visibility = View.VISIBLE;
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            boolean user_liked = post.getBoolean("user_has_liked");
            item.user_has_liked = user_liked;
            if(item.user_has_liked){
                item.liked_visibility = View.VISIBLE;
            }else{
                item.liked_visibility = View.GONE;
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            JSONObject comments = post.getJSONObject("comments");
            item.comment_count = comments.getInt("count");
            // Same rule as likes: 0 hides the label, 1 gives "1 COMMENT", 5 gives "5 COMMENTS".
            if(item.comment_count == 0){
                item.comment_count_visibility = View.GONE;
                item.comment_count_str = "";
            }else{
                if(item.comment_count == 1){
                    item.comment_count_visibility = View.VISIBLE;
                    item.comment_count_str = "1 COMMENT";
                }else{
                    item.comment_count_visibility = View.VISIBLE;
                    item.comment_count_str = item.comment_count + " COMMENTS";
                }
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        return item;
    }
}
