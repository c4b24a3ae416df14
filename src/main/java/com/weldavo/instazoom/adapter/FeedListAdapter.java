/*
 * Binds each feed entry to a full-width row showing the poster, the photo or video, like and
 * comment counts, and captions, with all view references kept in a MediaHolder tagged on the row.
 * getView fills every field from the InstagramItem, which already carries display strings and
 * visibility values. It then loads the photo from BitmapCache or through the image loader, and
 * resets the row's VideoPlayer for the item's low-resolution video. Listeners route taps to App
 * for profiles, likes, comments, zoom and saving, and the double-tap and liked-icon handlers
 * update the item's like state and the row's views directly. Tags on views carry the user, image
 * URL and media id, which listeners and the loader callback read back.
 */
package com.weldavo.instazoom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weldavo.instazoom.App;
import com.weldavo.instazoom.BitmapCache;
import com.weldavo.instazoom.History;
import com.weldavo.instazoom.OnDoubleTapListener;
import com.weldavo.instazoom.R;
import com.weldavo.instazoom.instagram.InstagramItem;
import com.weldavo.instazoom.instagram.InstagramUser;
import com.weldavo.instazoom.util.Log;
import com.weldavo.instazoom.view.GestureImageView;
import com.weldavo.instazoom.view.VideoCallback;
import com.weldavo.instazoom.view.VideoPlayer;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;

@SuppressWarnings("static-access")
public class FeedListAdapter extends BaseAdapter 
{
    private CordovaActivity activity;
    private ArrayList<InstagramItem> items;

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public FeedListAdapter(CordovaActivity a, ArrayList<InstagramItem> d) 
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
        MediaHolder holder;
        
        final InstagramItem media = items.get(position);      
        if (media == null) {
        	
        	return null;
        }
        
        View vi = convertView;
            
        // Only a null convertView leads to inflation; any other view passed in is expected to
        // carry a MediaHolder tag from this adapter.
        if (convertView == null) 
        {
            vi = inflater.inflate(R.layout.media_list_item, null);
                
            holder = new MediaHolder();
            holder.pic = (ImageView)vi.findViewById(R.id.pic);
            holder.name = (TextView)vi.findViewById(R.id.name);
            holder.time = (TextView)vi.findViewById(R.id.time);
            holder.mediacase = (FrameLayout)vi.findViewById(R.id.mediacase);
            holder.media = (GestureImageView)vi.findViewById(R.id.media);
            holder.video = (ImageView)vi.findViewById(R.id.video);
            holder.video_player = (VideoPlayer)vi.findViewById(R.id.video_player);
            holder.users = (TextView)vi.findViewById(R.id.users);
            holder.caption = (TextView)vi.findViewById(R.id.caption);
            holder.like = (TextView)vi.findViewById(R.id.like);
            holder.comment = (TextView)vi.findViewById(R.id.comment);
            holder.zoom = (ImageView)vi.findViewById(R.id.zoom);
            holder.save = (ImageView)vi.findViewById(R.id.save);
            holder.play = (ImageView)vi.findViewById(R.id.play);
            holder.mute = (ImageView)vi.findViewById(R.id.mute);
            holder.unmute = (ImageView)vi.findViewById(R.id.unmute);
            holder.liked = (ImageView)vi.findViewById(R.id.liked);
            holder.like_indicator = (ImageView)vi.findViewById(R.id.like_indicator);
            holder.loading = (ProgressBar)vi.findViewById(R.id.media_loading);
            	
            // The frame and the image are both App.width on each side, so every photo is shown as
            // a square as wide as App.width.
            holder.mediacase.setLayoutParams(new LinearLayout.LayoutParams(App.width, App.width));
            holder.media.setLayoutParams(new FrameLayout.LayoutParams(App.width, App.width));
            	
            vi.setTag(holder);
        }
        else {
                
            holder = (MediaHolder)vi.getTag();
        }
            
        // The poster is stored on the avatar so its click listener can read the user back from the
        // view.
        holder.pic.setTag(media.user);
            
        holder.name.setText(media.user.username);
        holder.time.setText(media.taken_diff);
            
        // The tag records which URL this row now wants; the loader callback below compares against
        // it to detect a row that was rebound to another item.
        holder.media.setTag(media.standard_resolution);
        // Alpha is set back to fully opaque on every bind, whatever an earlier use of the row
        // left.
        holder.media.setAlpha(1.0F);
        
        holder.like.setText(media.like_count_str);
        holder.like.setVisibility(media.like_count_visibility);
        holder.comment.setText(media.comment_count_str);
        holder.comment.setVisibility(media.comment_count_visibility);
        holder.liked.setVisibility(media.liked_visibility);
        holder.users.setVisibility(media.users_visibility);
        holder.users.setText(media.users_span);
        holder.users.setMovementMethod(LinkMovementMethod.getInstance());
        holder.users.setLinkTextColor(Color.rgb(17, 111, 162));
        
        holder.caption.setText(media.caption_span);
        holder.caption.setVisibility(media.caption_visibility);
        holder.caption.setMovementMethod(LinkMovementMethod.getInstance());
        holder.caption.setLinkTextColor(Color.rgb(17, 111, 162));
        
        // Each bind starts with the spinner, player, mute and unmute controls hidden; only the
        // item's own visibility value decides the video badge and play button.
        holder.loading.setVisibility(View.GONE);
        
        holder.zoom.setVisibility(media.zoom_visibility);
        // The save button carries the media id, which its listener reads back.
        holder.save.setTag(media.id);
        
        holder.video_player.setVisibility(View.GONE);
        holder.video.setVisibility(media.video_visibility);
        holder.play.setVisibility(media.video_visibility);
        holder.mute.setVisibility(View.GONE);
        holder.unmute.setVisibility(View.GONE);
        
        final String id = media.id;
        final String type = media.type;
        
        // Cleared so the previous item's avatar does not show until the new one loads.
        holder.pic.setImageDrawable(null);
        
        // A cached bitmap is shown at once with no loader request; otherwise the view is blanked
        // and the loader fetches the image.
        if (BitmapCache.has(media.standard_resolution)) {
        	        	
        	holder.media.setImageBitmap(BitmapCache.get(media.standard_resolution));
        }
        else {
        	
        	holder.media.setImageDrawable(null);
        	ImageLoader.getInstance().displayImage(media.standard_resolution, holder.media, App.listOptions, new ImageLoadingListener() {

		        @Override
		        public void onLoadingStarted(String imageUri, View view) {
		        	
		        }
    
		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		        	
	            }
    
		        @Override
		        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
		        	
		            // Caching runs on the activity's thread pool, and any change to the view is
		            // posted back with runOnUiThread.
		            activity.getThreadPool().execute(new Runnable() {
		            	
		                public void run() {
		                
		                	// Every completed image is cached under its URL, so the next bind of
		                	// that item takes the BitmapCache path.
		                	BitmapCache.add(imageUri, loadedImage);
		                	
		                	// the view may have been recycled for another image meanwhile
		                	if (view.getTag() != null) {
		                		
		                		final String uri = (String)view.getTag();
		                		
		                		// A tag naming another URL means the row was rebound while this
		                		// image loaded. It then shows that URL's bitmap if it is cached,
		                		// and is blanked otherwise. When the tag matches, nothing more is
		                		// done here.
		                		if (!imageUri.equals(uri)) {
		                			
		                			if (BitmapCache.has(uri)) {
		                			
			                			activity.runOnUiThread(new Runnable() {
			                           
		                					@Override
			                                public void run() {
			                        	
			                					((ImageView)view).setImageBitmap(BitmapCache.get(uri));
			                                }
			                            });
		                			}
		                			else {
		                				
		                				activity.runOnUiThread(new Runnable() {
			                           
		                					@Override
			                                public void run() {
			                        	
		                						((ImageView)view).setImageDrawable(null);
			                                }
			                            });		                				
		                			}
		                		}
		                	}
		                }
		            });
		        }

		        @Override
		        public void onLoadingCancelled(String imageUri, View view) {
		        }
	        });
        }
        
        holder.pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reads the user from the avatar's tag, which is set on each bind.
				InstagramUser user = (InstagramUser)v.getTag();
				App.openProfile(user);
			}
		});
		
		ImageLoader.getInstance().displayImage(media.user.profile_picture, holder.pic, App.picOptions);

		
		// The row's player is reset and then started for this item's low-resolution video on every
		// bind; its callbacks only log.
		holder.video_player.reset();
		holder.video_player.start(media.vid_low, activity, holder, new VideoCallback() {
			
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
		
        holder.name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				App.openUser(id);
			}
		});
        
        // Final copy so the listeners can reach this row's views. Each bind replaces every
        // listener, so they act on the item the row currently shows.
        final MediaHolder mediaHolder = holder;
        
        holder.like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The row's holder is recorded in History before the likes screen opens.
				History.lastMediaHolder = mediaHolder;
				App.openLike(id);
			}
		});
        
        holder.comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				App.openComment(id);
			}
		});
		
        holder.zoom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Zoom works only for items whose type is "image"; for any other type the tap does
				// nothing.
				if (type.equals("image")) {
					
					History.lastMediaHolder = mediaHolder;
					App.openZoom(id);
				}
			}
		});
		
		holder.save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (v.getTag() != null) {
					
					// Shadows the captured id with the button's tag, which holds the id set on the
					// latest bind.
					String id = (String)v.getTag();
					App.save(id);
				}
			}
		});

        holder.play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Does nothing while the video plays. Otherwise a downloaded video resumes, and
				// one not yet downloaded starts downloading, unless a download is already running.
				if (!mediaHolder.video_player.isPlaying()) {
					
					if (mediaHolder.video_player.isDownloaded()) {

						Log.d("FeedListAdapter", "VideoPlayer resume");
						mediaHolder.video_player.resume();
				    }
				    else {
				    	
				    	if (!mediaHolder.video_player.isDownloading()) {
				    	
				    		Log.d("FeedListAdapter", "VideoPlayer startDownloading");
				    		mediaHolder.video_player.startDownloading();
				    	}
					}
				}
			}
		});
		
        holder.mute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Mute and unmute act only while the video is playing.
				if (mediaHolder.video_player.isPlaying()) {
					
					mediaHolder.video_player.mute();
				}
			}
		});

        holder.unmute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (mediaHolder.video_player.isPlaying()) {
					
					mediaHolder.video_player.unmute();
				}
			}
		});
		        
        holder.media.setOnDoubleTapListener(new OnDoubleTapListener() {
        	
        	// Captures the item object itself, so the like changes below write into the same
        	// InstagramItem that the list holds.
        	final InstagramItem item = media;
        	
			@Override
			public void onSingleTap() {
				
				// Single taps act only once the player reports ready. A playing video toggles its
				// sound; otherwise the same resume-or-download steps as the play button apply.
				if (mediaHolder.video_player.isReady()) {

					if (mediaHolder.video_player.isPlaying()) {
					
						mediaHolder.video_player.toogleMute();
					}
					else if (mediaHolder.video_player.isDownloaded()) {
	
						Log.d("FeedListAdapter", "VideoPlayer resume");
						mediaHolder.video_player.resume();
				    }
				    else {
				    	
				    	if (!mediaHolder.video_player.isDownloading()) {
				    	
				    		Log.d("FeedListAdapter", "VideoPlayer startDownloading");
				    		mediaHolder.video_player.startDownloading();
				    	}
					}
				}
			}
			
			@Override
			public void onDoubleTap() {
				
				Log.d("FeedListAdapter", "onDoubleClick");
				
                // A double tap flips the like state. Unliking lowers the count but never below
                // zero, and liking raises it; either change is also sent through App.
                if (item.user_has_liked) {
                	
                	item.user_has_liked = false;
                	item.liked_visibility = View.GONE;
                    if (item.like_count > 0) {

                    	item.like_count--;
                    }
                    
                    App.unlikeMedia(id);
                }
                else {
                	
                	item.user_has_liked = true;
                	item.liked_visibility = View.VISIBLE;
                    item.like_count++;

                    App.likeMedia(id);
                }
                
                // Rebuilds the label: a count of 0 gives an empty, hidden label, 1 gives "1 LIKE",
                // and 5, for example, gives "5 LIKES".
                if (item.like_count == 0) {
                    
                	item.like_count_str = "";
                	item.like_count_visibility = View.GONE;
                }
                else if (item.like_count == 1) {
                		
                	item.like_count_str = item.like_count + " LIKE";
                	item.like_count_visibility = View.VISIBLE;
                }                
                else {
                	
                	item.like_count_str = item.like_count + " LIKES";
                	item.like_count_visibility = View.VISIBLE;
                }
              
                // The row's views are updated directly, so the change shows at once.
                mediaHolder.like.setText(item.like_count_str);
                mediaHolder.like.setVisibility(item.like_count_visibility);
                
                mediaHolder.liked.setVisibility(item.liked_visibility);

                // The changed item is put back into App.instagramItems under its id, so code
                // reading that map sees the new like state.
                App.instagramItems.put(id, item);
			}
			
			@Override
			public void onLongTap() {
				
				Log.d("FeedListAdapter", "onLongClick");
				// A long press zooms only images, recording the holder first as the zoom button
				// does.
				if (type.equals("image")) {
					
					History.lastMediaHolder = mediaHolder;
					App.openZoom(id);
				}
			}
        });
        
        holder.liked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

            	// Tapping the liked indicator always unlikes. It uses the same decrement, floor at
            	// zero and label rebuild as the double-tap path, applied to the captured media.
            	media.user_has_liked = false;
            	media.liked_visibility = View.GONE;
                if (media.like_count > 0) {

                	media.like_count--;
                }
                
                App.unlikeMedia(id);
                
                if (media.like_count == 0) {
                    
                	media.like_count_str = "";
                	media.like_count_visibility = View.GONE;
                }
                else if (media.like_count == 1) {
                		
                	media.like_count_str = media.like_count + " LIKE";
                	media.like_count_visibility = View.VISIBLE;
                }                
                else {
                	
                	media.like_count_str = media.like_count + " LIKES";
                	media.like_count_visibility = View.VISIBLE;
                }
              
                mediaHolder.like.setText(media.like_count_str);
                mediaHolder.like.setVisibility(media.like_count_visibility);
                
                mediaHolder.liked.setVisibility(media.liked_visibility);
			}
		});
    
        return vi;
    }
}
