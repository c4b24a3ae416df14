/*
 * Reads a hashtag result's "name" and "media_count" into an InstagramHashtag; each key is read on
 * its own, so a missing one leaves name null or count 0 without affecting the other.
 */
package com.weldavo.instazoom.instagram;

import com.weldavo.instazoom.App;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramHashtag {
    public String name;
    public int count;

    public static InstagramHashtag parse(JSONObject obj){
        final InstagramHashtag hashtag = new InstagramHashtag();
        try{
            hashtag.name = obj.getString("name");
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        try{
            hashtag.count = obj.getInt("media_count");
        }catch(JSONException e){
            if(App.DEBUG){ e.printStackTrace(); }
        }
        return hashtag;
    }
}
