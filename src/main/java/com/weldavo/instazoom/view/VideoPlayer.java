/*
 * A VideoView that downloads a clip to a local file, plays it, and switches the overlays of a
 * MediaHolder row to match. Calls come in order: start(url, activity, holder, callback) arms the
 * player, then startDownloading fetches url through a DownloadAsyncTask, and onFinished passes the
 * file to setVideoURI. The MediaPlayer then calls onPrepared, which begins muted playback, and
 * later onCompletion, which restores the row's image and play button. reset clears the download
 * flags and isReady but keeps url, holder and callback.
 */
package com.weldavo.instazoom.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.weldavo.instazoom.adapter.MediaHolder;
import com.weldavo.instazoom.download.DownloadAsyncTask;
import com.weldavo.instazoom.download.DownloadCallback;
import com.weldavo.instazoom.util.Log;

public class VideoPlayer 
extends VideoView
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private Activity activity;
	private String url;
	private MediaPlayer mediaPlayer;
	private DownloadCallback downloadCallback;
	private MediaHolder holder;
	private VideoCallback callback;
	private boolean isDownloading;
	private boolean isDownloaded;
	/**
	 * True only after start received a non-null activity, holder and callback; onPrepared touches
	 * the holder views only while it is set.
	 */
	private boolean isReady;
	/**
	 * Playback volume on a 0 to 100 scale, where 0 means muted.
	 */
	private int volume = 0;

	public VideoPlayer(Context context, AttributeSet attributes) {
		super(context, attributes);
		url = "";
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		isDownloading = false;
		isDownloaded = false;
		isReady = false;
	}

	public void reset() {
		isDownloading = false;
		isDownloaded = false;
		isReady = false;
	}

	public void start(String url, Activity activity, 
			MediaHolder holder, VideoCallback callback) {
		// If any of the three is null, nothing is stored and isReady keeps its old value. Activity
		// and holder are assigned together only here, so a non-null holder in the download
		// callbacks means activity is set too.
		if (activity != null 
				&& holder != null 
				&& callback != null) {
			this.activity = activity;
			this.url = url;
			// Every newly started clip begins muted.
			this.volume = 0;
			this.holder = holder;
			this.callback = callback;
			isReady = true;
		}
	}
	
	public boolean isReady() {
		return isReady;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (isReady) {
			// Near-zero alpha fades holder.media almost fully out while keeping it in the layout;
			// onCompletion sets the alpha back to 1.
			holder.media.setAlpha(0.01f);
			this.mediaPlayer = mediaPlayer;

			// mediaPlayer must be stored before this call, because setVolume does nothing while it
			// is null.
			setVolume(volume);
			
			start();
			holder.video.setVisibility(View.INVISIBLE);
			holder.play.setVisibility(View.GONE);
			
			if (isMute()) {
				holder.mute.setVisibility(View.GONE);
				holder.unmute.setVisibility(View.VISIBLE);
			} else {
				holder.unmute.setVisibility(View.GONE);
				holder.mute.setVisibility(View.VISIBLE);
			}
		}

		// The callback hears onPrepared even when the player was not armed.
		if (callback != null) {
			callback.onPrepared();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (callback != null) {
			callback.onError();
		}
		// Returning false reports the error as not handled by this listener.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (holder != null) {
			holder.media.setAlpha(1f);
			holder.mute.setVisibility(View.GONE);
			holder.unmute.setVisibility(View.GONE);
			holder.play.setVisibility(View.VISIBLE);
			holder.video.setVisibility(View.VISIBLE);
		}

		if (callback != null) {
			callback.onCompletion();
		}
	}

	/**
	 * The download callbacks run off the UI thread, so all view changes are posted through
	 * activity.runOnUiThread. The file path from onFinished is played as a URI. A download whose
	 * player was started again with another clip meanwhile reports nothing.
	 */
	public void startDownloading() {
		if (url != null) {
			Log.d("VideoPlayer", "startDownloading");
			isDownloading = true;
			isDownloaded = false;
			final String downloadUrl = url;
			downloadCallback = new DownloadCallback() {
				@Override
				public void onStarting() {
					if (holder != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.video.setVisibility(View.INVISIBLE);
								holder.loading.setVisibility(View.VISIBLE);
							}
						});

					}
				}

				@Override
				public void onProgress() {

				}

				@Override
				public void onFinished(final String path) {
					if (!downloadUrl.equals(url)) {
						return;
					}
					// The flags change on the callback's thread, before the UI update is posted.
					successDownloading();

					if (holder != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.video.setVisibility(View.INVISIBLE);
								holder.loading.setVisibility(View.GONE);
								setVisibility(View.VISIBLE);

								try {
									Uri uri = Uri.parse(path);
									// Setting the URI starts asynchronous preparation, which leads
									// to onPrepared once the file is ready.
									setVideoURI(uri);
									requestFocus();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}

				@Override
				public void onError(String message) {
					if (!downloadUrl.equals(url)) {
						return;
					}
					errorDownloading();
					if (holder != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.video.setVisibility(View.VISIBLE);
								holder.loading.setVisibility(View.GONE);
							}
						});
					}
				}
			};

			DownloadAsyncTask downloadTask = new DownloadAsyncTask(
					downloadCallback);
			// The task runs off the UI thread and startDownloading returns at once, with
			// isDownloading already true.
			downloadTask.execute(url);
		}
	}

	public void successDownloading() {
		isDownloading = false;
		isDownloaded = true;
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void errorDownloading() {
		isDownloading = false;
		isDownloaded = false;
	}

	public void cancelDownload() {

	}
	
	public void mute() {
		setVolume(0);
		if (holder != null) {
			holder.unmute.setVisibility(View.VISIBLE);
			holder.mute.setVisibility(View.GONE);
		}
	}
	
	public boolean isMute() {
		return volume == 0;
	}
	
	public void toogleMute() {
		if (isMute())
			unmute();
		else
			mute();
	}
	
	public void unmute() {
		setVolume(100);
		if (holder != null) {
			holder.mute.setVisibility(View.VISIBLE);
			holder.unmute.setVisibility(View.GONE);
		}
	}
	
	// Maps a 0..100 volume to a logarithmic player gain
	private void setVolume(int value) {
		// Example: value 100 makes the log term 0, giving gain 1. Value 50 gives 1 - ln 50 / ln
		// 100, about 0.15. Value 0 gives 1 - 1 = 0. Values above 100 also make the log term 0,
		// giving full gain.
		float volume = (float) (1 - (((100-value) > 0 ? Math.log(100-value) : 0) / Math.log(100)));
		if (mediaPlayer != null) {
			// The stored volume changes only when a player exists. Calling mute or unmute before
			// onPrepared flips the icons but leaves isMute unchanged.
			this.volume = value;
			mediaPlayer.setVolume(volume, volume);
		}
	}
}
