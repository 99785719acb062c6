/*
 * Plays one video whose URL and title come from the launching intent, using a TimaPlayer created
 * in setupPlayer. The activity forwards back presses, configuration changes, pause, resume and
 * destroy to the player. Each of these forwards checks for null, because an empty URL ends
 * onCreate before the player exists. For local media with SNS sharing ready, a top-right icon
 * shares the video, and buffering on an http or rtsp stream shows a hint toast.
 */
package com.quarero.dr.eyes.medialist;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.config.HotStatus;
import com.quarero.dr.utils.TimaUtil;
import com.quarero.dr.utils.ToastUtil;
import com.quarero.lib.ijkplayer.TimaPlayer;

public class PlayVideoActivity extends TimaActivity
{
	private String videoUrl;
	private String videoTitle;
	private Toast toast;
	
	/**
	 * Cancels the previous toast first, so repeated buffering events replace the hint instead of
	 * queuing copies.
	 */
	private void showToast(String msg)
	{
		if (toast != null)
		{
			toast.cancel();
			toast = null;
		}
		
		toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private TimaPlayer player = null;
	
	private void setupPlayer()
	{
		player = new TimaPlayer(this);
		player.gesture(true);
		if (HotStatus.isLocal() && TimaUtil.isShareSnsReady(this))
		{
			player.setTopRightIcon(R.drawable.plugin_sns_publish_selector, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TimaUtil.shareToSNS(PlayVideoActivity.this, videoUrl, true);
				}
			});
		}
		player.onComplete(new Runnable()
		{
			
			@Override
			public void run()
			{
			}
		}).onInfo(new TimaPlayer.OnInfoListener()
		{
			@Override
			public void onInfo(int what, int extra)
			{
				switch (what)
				{
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					// The scheme check is case-insensitive, so a URL starting with "RTSP:" also
					// triggers the hint.
					String videoUrlLowercase = videoUrl.toLowerCase();
					if (videoUrlLowercase.startsWith("http:") || videoUrlLowercase.startsWith("rtsp:"))
					{
						showToast(getString(R.string.play_download_first_for_smoothly_playback));
					}
					break;
				}
				
			}
		}).onError(new TimaPlayer.OnErrorListener()
		{
			
			@Override
			public void onError(int what, int extra)
			{
			}
		});
		player.setTitle(videoTitle);
		player.play(videoUrl);
	}
	
	@Override
	public void onBackPressed()
	{
		// The player gets the back press first; the activity closes only when the player does not
		// consume it or no player exists.
		if (player == null || !player.onBackPressed())
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (player != null)
		{
			player.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_play_video);
		videoUrl = getIntent().getStringExtra("url");
		videoTitle = getIntent().getStringExtra("name");
		if (TextUtils.isEmpty(videoUrl))
		{
			ToastUtil.showToast(this, "Empty video URL");
			finish();
		} else
		{
			// Only URLs starting with lowercase "http", which includes https, are passed through
			// TimaUtil.encodeSpace before playing.
			if (videoUrl.startsWith("http"))
			{
				videoUrl = TimaUtil.encodeSpace(videoUrl);
			}
			Log.d("PlayVideo", "Playing URL:" + videoUrl);
			setupPlayer();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (player != null)
		{
			player.onDestroy();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (player != null)
		{
			player.onPause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (player != null)
		{
			player.onResume();
		}
	}
}
