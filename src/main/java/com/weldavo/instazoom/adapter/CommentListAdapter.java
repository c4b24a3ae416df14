/*
 * Binds InstagramComment items to comment_item rows and reuses a recycled row's views through a
 * ViewHolder kept in the row's tag. The comment text span and age string come ready on the
 * comment; the adapter only sets them. It loads the author picture through the shared ImageLoader
 * and makes the picture open the author's profile.
 */
package com.weldavo.instazoom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldavo.instazoom.App;
import com.weldavo.instazoom.R;
import com.weldavo.instazoom.instagram.InstagramComment;
import com.weldavo.instazoom.instagram.InstagramUser;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;

/**
 * Adapter for the comments of a media item. Rows show the author's picture, the comment text with
 * its clickable author, #tags and @users, and the comment's age.
 */
@SuppressWarnings("static-access")
public class CommentListAdapter extends BaseAdapter 
{
    private CordovaActivity activity;
    /**
     * The caller's list is held by reference, so the rows show its changes once the adapter is
     * notified.
     */
    private ArrayList<InstagramComment> items;

    /**
     * Static and reassigned by every constructor, so all instances use the inflater of the latest
     * activity.
     */
    private static LayoutInflater inflater = null;

    public CommentListAdapter(CordovaActivity a, ArrayList<InstagramComment> d) 
    {
        activity = a;
        items = d;    
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() 
    {
        return items.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        // The position serves as the id, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;
        
        final InstagramComment comment = items.get(position);      
        
        View vi = convertView;
            
        // New rows look up their views once. Recycled rows take those views from the tag.
        if (convertView == null) 
        {
            vi = inflater.inflate(R.layout.comment_item, null);
                
            holder = new ViewHolder();
            holder.pic = (ImageView)vi.findViewById(R.id.pic);
            holder.text = (TextView)vi.findViewById(R.id.comment);
            holder.time = (TextView)vi.findViewById(R.id.time);
            
            // The spans of the text only react to clicks through the link movement method.
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            // The fixed link colour for the author, #tag and @user spans.
            holder.text.setLinkTextColor(Color.rgb(17, 111, 162));
            	
            vi.setTag(holder);
        }
        else {
                
            holder = (ViewHolder)vi.getTag();
        }
            
        // The pic tag holds the author, so the click listener opens the current row's author
        // after recycling.
        holder.pic.setTag(comment.from);
        holder.text.setText(comment.text_span);
        holder.time.setText(comment.time_str);
        
        // Clears the recycled row's previous picture so no stale author shows while the new image
        // loads.
        holder.pic.setImageDrawable(null);
        // A listener is set on every bind. It reads the author from the view's tag rather than
        // holding the comment.
        holder.pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InstagramUser user = (InstagramUser)v.getTag();
				
				if (user != null) {
					
					App.openProfile(user);				
				}
			}
		});
    
        // Dereferences comment.from, so each comment needs a non-null author here, even though the
        // click listener checks for null.
        ImageLoader.getInstance().displayImage(comment.from.profile_picture, holder.pic, App.picOptions);

        return vi;
    }
    
    /**
     * Inner holder for the three views of one row.
     */
    class ViewHolder 
    {
        ImageView pic;
        TextView text;
        TextView time;
    }
}
