/*
 * Lists users, one row each with an avatar, a username and an optional full name. getView reuses
 * rows through a ViewHolder tag, trims names for display and hides the full name when it is empty.
 * Tapping the name block opens that user by id and username, and tapping the avatar opens the
 * profile of the user stored in the avatar's tag.
 */
package com.weldavo.instazoom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldavo.instazoom.App;
import com.weldavo.instazoom.R;
import com.weldavo.instazoom.instagram.InstagramUser;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;

@SuppressWarnings("static-access")
public class LikeListAdapter extends BaseAdapter 
{
    private CordovaActivity activity;
    private ArrayList<InstagramUser> items;

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public LikeListAdapter(CordovaActivity a, ArrayList<InstagramUser> d) 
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
        return position;
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;
        
        final InstagramUser user = items.get(position);      
        
        View vi = convertView;
            
        if (convertView == null) 
        {
            vi = inflater.inflate(R.layout.user_like_item, null);
                
            holder = new ViewHolder();
            holder.pic = (ImageView)vi.findViewById(R.id.pic);
            holder.name = (LinearLayout)vi.findViewById(R.id.name);
            holder.username = (TextView)vi.findViewById(R.id.username);
            holder.fullname = (TextView)vi.findViewById(R.id.fullname);
            	
            vi.setTag(holder);
        }
        else {
                
            holder = (ViewHolder)vi.getTag();
        }
            
        // The avatar's tag holds the row's user, which its click listener reads back.
        holder.pic.setTag(user);
            
        holder.username.setText(user.username.trim());
        
        // An empty full name hides the field, and a non-empty one is set and made visible again,
        // because a reused row may have hidden it. The check runs on the untrimmed value, so a
        // name of only spaces shows as an empty visible line.
        if (user.full_name.isEmpty()) {
        	
        	holder.fullname.setVisibility(View.GONE);
        }
        else {

        	holder.fullname.setText(user.full_name.trim());
        	holder.fullname.setVisibility(View.VISIBLE);
        }
        
        holder.name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Uses the user captured for this position, while the avatar listener reads its
				// tag.
				App.openUser(user.id, user.username);
			}
		});
        
        // Cleared so a reused row does not show the previous avatar while the new one loads.
        holder.pic.setImageDrawable(null);
        holder.pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InstagramUser user = (InstagramUser)v.getTag();
				
				// A tap on an avatar without a tag does nothing.
				if (user != null) {
					
					App.openProfile(user);				
				}
			}
		});
    
        ImageLoader.getInstance().displayImage(user.profile_picture, holder.pic, App.picOptions);

        return vi;
    }
    
    class ViewHolder 
    {
        ImageView pic;
        LinearLayout name;
        TextView username;
        TextView fullname;
    }
}
