/*
 * Holds the views of one feed row so FeedListAdapter can bind and reach them without repeated
 * lookups. The adapter fills every field when it inflates a row and stores the holder as that
 * row's tag.
 */
package com.weldavo.instazoom.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldavo.instazoom.view.GestureImageView;
import com.weldavo.instazoom.view.VideoPlayer;

public class MediaHolder {
    
    public ImageView pic;
    public TextView name;
    public TextView time;
    public FrameLayout mediacase;
    public GestureImageView media;
	public ImageView video;
	/**
	 * Each row has its own player, which the adapter resets and starts again every time the row is
	 * rebound.
	 */
	public VideoPlayer video_player;
    public TextView users;
    public TextView caption;
    public TextView like;
    public TextView comment;
    public ImageView zoom;
    public ImageView save;
    public ImageView play;
    public ImageView mute;
    public ImageView unmute;
    public ImageView liked;
    public ImageView like_indicator;
    public ProgressBar loading;

}
