/*
 * Binds InstagramHashtag search results to hashtag_item rows, with a ViewHolder kept in each row's
 * tag. Each bind sets the "#name" text, a post count in singular or plural, and a click listener
 * that opens that tag through App.openHashtag.
 */
package com.weldavo.instazoom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldavo.instazoom.App;
import com.weldavo.instazoom.R;
import com.weldavo.instazoom.instagram.InstagramHashtag;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;

/**
 * Adapter for the hashtag results of a search. Rows show the tag and its media count; a row opens
 * the tag.
 */
@SuppressWarnings("static-access")
public class HashtagListAdapter extends BaseAdapter 
{
    private CordovaActivity activity;
    private ArrayList<InstagramHashtag> items;

    /**
     * Static and overwritten by each constructor, so all instances share the latest activity's
     * inflater.
     */
    private static LayoutInflater inflater = null;

    public HashtagListAdapter(CordovaActivity a, ArrayList<InstagramHashtag> d) 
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
        // Positions serve as ids.
        return position;
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;
        
        final InstagramHashtag hashtag = items.get(position);      
        
        View vi = convertView;
            
        if (convertView == null) 
        {
            vi = inflater.inflate(R.layout.hashtag_item, null);
                
            holder = new ViewHolder();
            holder.name = (TextView)vi.findViewById(R.id.name);
            holder.count = (TextView)vi.findViewById(R.id.count);
            	
            vi.setTag(holder);
        }
        else {
                
            holder = (ViewHolder)vi.getTag();
        }
            
        // The '#' is added only for display. App.openHashtag receives the bare name.
        holder.name.setText("#" + hashtag.name);
        // A count of exactly 1 gives "1 post"; other counts give forms such as "0 posts" or "12
        // posts".
        holder.count.setText(hashtag.count + (hashtag.count == 1 ? " post" : " posts"));
        
        // Set again on every bind and captures the current final item, so a recycled row opens the
        // tag it now shows.
        vi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				App.openHashtag(hashtag.name);
			}
		});

        return vi;
    }
    
    class ViewHolder 
    {
        TextView name;
        TextView count;
    }
}
