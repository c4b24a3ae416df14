/*
 * Backs a grid of media thumbnails from a list of InstagramItem objects. getView reuses or
 * inflates a grid cell and keeps its subviews in a ViewHolder stored as the cell's tag. It starts
 * a thumbnail download through the image loader only when the cell last showed a different URL.
 * Tapping a thumbnail opens the item, and a long press opens zoom for images and the item for
 * anything else.
 */
package com.weldavo.instazoom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weldavo.instazoom.App;
import com.weldavo.instazoom.R;
import com.weldavo.instazoom.instagram.InstagramItem;
import com.weldavo.instazoom.util.Log;
import com.weldavo.instazoom.view.SquareImageView;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;

@SuppressWarnings("static-access")
public class FeedGridAdapter extends BaseAdapter 
{
    private CordovaActivity activity;
    private ArrayList<InstagramItem> items;

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public FeedGridAdapter(CordovaActivity a, ArrayList<InstagramItem> d) 
    {
        activity = a;
        // Keeps the caller's list itself, not a copy, so getCount and getView see any later
        // changes the caller makes to it.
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
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {        
        InstagramItem media = items.get(position);      
        
        View vi = convertView;
        ViewHolder holder;

        // A recycled view is reused only if it is a FrameLayout; anything else is replaced by a
        // fresh inflation with a new holder.
        if (convertView == null || !(convertView instanceof FrameLayout)) {
        	
            vi = inflater.inflate(R.layout.media_grid_item, null);
            
            holder = new ViewHolder();
            holder.thumb = (SquareImageView)vi.findViewById(R.id.thumb);
            holder.video = (ImageView)vi.findViewById(R.id.video);
            
            vi.setTag(holder);
        }
        else {
        	
        	holder = (ViewHolder)vi.getTag();        	
        }    
        
        // Copied into finals so the listeners below capture this position's values.
        final String id = media.id;
        final String type = media.type;
        // The thumb's tag holds the URL this cell last requested, and is null on a freshly
        // inflated cell.
        String thumb = (String)holder.thumb.getTag();
         
        holder.video.setVisibility(media.video_visibility);
        
        // A cell rebound to the same URL keeps its picture and starts no fetch. On a new URL the
        // old drawable is cleared first, so the previous item does not show while the new one
        // loads.
        if (!media.thumbnail.equals(thumb)) 
        {
        	holder.thumb.setTag(media.thumbnail);
        	
        	holder.thumb.setImageDrawable(null);
        	ImageLoader.getInstance().displayImage(media.thumbnail, holder.thumb, App.gridOptions);
        }
        
        holder.thumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.d("FeedGridAdapter", "openMedia");
				App.openMedia(id);
			}
		});
		
		holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				Log.d("FeedListAdapter", "openZoom");
				if (type.equals("image")) {
				
					App.openZoom(id);
				}
				else {
					
					App.openMedia(id);
				}
				
				// Returning true consumes the long press, so the click listener does not fire as
				// well.
				return true;
			}
		});
    
        return vi;
    }

    public class ViewHolder {
    	
    	public SquareImageView thumb;
    	public ImageView video;
        public View mask;
    }
}
