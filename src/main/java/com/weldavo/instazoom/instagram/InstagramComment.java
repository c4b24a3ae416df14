/*
 * Turns one comment JSON object into an InstagramComment holding its author, a clickable display
 * text and a relative age string. Each key is read in its own try block, so a missing key leaves
 * only its field null and parsing carries on. The display text is the author's username followed
 * by the comment, and hashtags and @mentions in it get spans that call App to open the tag or
 * user.
 */
package com.weldavo.instazoom.instagram;

import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.weldavo.instazoom.App;
import com.weldavo.instazoom.NonUnderlinedBoldClickableSpan;
import com.weldavo.instazoom.NonUnderlinedClickableSpan;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramComment {
    public String id;
    public InstagramUser from;
    public String text;
    /**
     * Creation time in milliseconds, from the seconds in "created_time".
     */
    public Long time;
    /**
     * Relative age such as "5 minutes ago", fixed when parse runs.
     */
    public String time_str;
    /**
     * Username prefix plus text with clickable spans; stays null when "text" is missing.
     */
    public SpannableStringBuilder text_span;

    public static InstagramComment parse(JSONObject comment){
        final InstagramComment item = new InstagramComment();
        try{
            item.id = comment.getString("id");
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        // A placeholder author keeps from non-null when the "from" key is missing.
        item.from = new InstagramUser();
        try{
            JSONObject user = comment.getJSONObject("from");
            // id and username are required: if either is missing, the optional keys below are
            // skipped and from keeps only what was set before it.
            item.from.id = user.getString("id");
            item.from.username = user.getString("username");
            try{
                item.from.full_name = user.getString("full_name");
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
            try{
                item.from.profile_picture = user.getString("profile_picture");
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
            try{
                item.from.bio = user.getString("bio");
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
            try{
                item.from.website = user.getString("website");
            }catch(JSONException e){
                if(App.DEBUG){ e.printStackTrace(); }
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            final String userId = item.from.id;
            final String username = item.from.username;
            // A missing "text" skips the whole span build, so text_span stays null while from is
            // still filled.
            item.text = comment.getString("text");
            SpannableStringBuilder str = new SpannableStringBuilder();
            // The username and a space come before the text, so all offsets below index into this
            // combined string. An author without a username gets no prefix.
            if(username != null){
                str.append(username + " ");
                // The bold span covers the name without its trailing space, e.g. "ann" spans 0 to
                // 3.
                str.setSpan(new NonUnderlinedBoldClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        App.openUser(userId, username);
                    }
                }, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            str.append(item.text);

            // Each point gives start x and end y into the combined string; the prefix username has
            // no '#', so only the comment text can match.
            ArrayList<Point> _hashtag_points = App.getMatchPatternPoints(str.toString(), "#[a-zA-Z0-9_]+");
            if(_hashtag_points.size() > 0){
                for(Point p : _hashtag_points){
                    // replace drops every '#', so "#sun" opens "sun".
                    final String tag = str.toString().substring(p.x, p.y).trim();
                    str.setSpan(new NonUnderlinedClickableSpan() {
                        @Override
                        public void onClick(View widget) { App.openHashtag(tag.replace("#", "")); }
                    }, p.x, p.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Mentions may contain dots, unlike hashtags here, and are matched in the same
            // combined string.
            ArrayList<Point> _username_points = App.getMatchPatternPoints(str.toString(), "@[a-zA-Z_0-9.]+");
            if(_username_points.size() > 0){
                for(Point p : _username_points){
                    final String un = str.toString().substring(p.x, p.y);
                    int end = p.y;
                    // A trailing dot is left out of the span and the name, e.g. "@bob." underlines "@bob".
                    if(un.endsWith(".")){
                        end = p.y - 1;
                    }
                    str.setSpan(new NonUnderlinedClickableSpan() {
                        @Override
                        public void onClick(View widget) { App.openUserByUsername(un.replace("@", "").replaceAll("\\.$", "")); }
                    }, p.x, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            item.text_span = str;
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            // A missing "created_time" leaves both time and time_str null.
            item.time = comment.getLong("created_time")*1000;
            Long diff = System.currentTimeMillis() - item.time;
            int temp = 0;
            if(diff <= 60000) { // diff in range seconds
                // Long division truncates before ceil, so counts round down: 90 000 ms gives "1
                // minute ago". Bounds are inclusive, so exactly 60 000 ms gives "60 seconds ago",
                // and under a second gives 0, which takes the singular word.
                temp = (int) Math.ceil(diff / 1000);
                item.time_str = temp + " " + (temp > 1 ? "seconds" : "second") + " ago";
            }else if(diff <= 3600000) { // diff in range minutes
                temp = (int) Math.ceil(diff / (60 * 1000));
                item.time_str = temp + " " + (temp > 1 ? "minutes" : "minute") + " ago";
            }else if(diff <= 86400000) { // diff in range hours
                temp = (int) Math.ceil(diff / (60 * 60 * 1000));
                item.time_str = temp + " " + (temp > 1 ? "hours" : "hour") + " ago";
            }else if(diff <= 604800000) { // diff in range days
                temp = (int) Math.ceil(diff / (60 * 60 * 24 * 1000));
                item.time_str = temp + " " + (temp > 1 ? "days" : "day") + " ago";
            }else { // diff in range weeks
                // Weeks is the last unit, so a year-old comment reads "52 weeks ago".
                temp = (int) Math.ceil(diff / (60 * 60 * 24 * 7 * 1000));
                item.time_str = temp + " " + (temp > 1 ? "weeks" : "week") + " ago";
            }
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        return item;
    }
}
