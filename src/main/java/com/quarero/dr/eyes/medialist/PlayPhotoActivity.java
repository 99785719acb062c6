/*
 * Full-screen photo viewer that pages through the list, local flag and start index read from
 * HotStatus. A PhotoPagerAdapter over that same list builds each page with Glide, and
 * onPageSelected keeps currentPosition, currentItem and the toolbar in step. Toolbar clicks
 * delete, download or share the current item. Delete and download run through MediaDataAccess with
 * listener classes that read and write this activity's package-private fields and call
 * updateControls, showToast and onBackPressed. Tapping a photo toggles both bars, and leaving
 * reports RESULT_OK when a successful delete or download set resultChanged.
 */
package com.quarero.dr.eyes.medialist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.config.HotStatus;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.dao.MediaDataAccess;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.dr.utils.TimaUtil;
import com.quarero.dr.view.HViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PlayPhotoActivity extends TimaActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	private LayoutInflater inflater;
	private TextView nameView;
	private View topBar, bottomBar;
	private View deleteButton, downloadButton, shareButton;
	private ImageButton shareSnsButton;
	private MediaConfig mediaConfig;
	HViewPager viewPager;
	/**
	 * Shares its list object with items, since onCreate passes items to its constructor.
	 */
	PhotoPagerAdapter photoAdapter;
	List<MediaItem> items;
	/**
	 * False while the pager is dragging or settling; onClick ignores actions then, so they never
	 * hit an item that is scrolling away.
	 */
	private boolean pagerIdle = true;
	/**
	 * Set by the delete and download listeners on success and turned into the activity result in
	 * onBackPressed.
	 */
	boolean resultChanged = false;
	private boolean localMode;

	private String photoPath;
	private Handler handler;
	/**
	 * The item on the selected page; every toolbar action and updateControls works on it.
	 */
	MediaItem currentItem;
	int currentPosition = 0;
	/**
	 * Cleared before each delete or download starts, set by the cancel listeners, and read by the
	 * failure callbacks to pick the canceled toast.
	 */
	boolean cancelRequested = false;
	/**
	 * Set to this at the start of onCreate; the listeners, toasts and Glide calls use it as the
	 * context.
	 */
	Activity activity;

	/**
	 * Both bars are switched together, based on the top bar's current state.
	 */
	private void toggleBars()
	{
		if (topBar.getVisibility() == View.VISIBLE)
		{
			topBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		} else
		{
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each page is a freshly inflated view that is also returned as the page key, which
	 * isViewFromObject compares by identity.
	 */
	class PhotoPagerAdapter extends PagerAdapter
	{
		private List<MediaItem> items;

		public PhotoPagerAdapter(List<MediaItem> items)
		{
			this.items = items;
		}

		/**
		 * Removes the items from the shared list; because getItemPosition returns POSITION_NONE,
		 * the pager then rebuilds its pages.
		 */
		public void removeItems(List<MediaItem> less)
		{
			items.removeAll(less);
			notifyDataSetChanged();
		}
				
		private void loadImage(final MediaItem item, final View loadingView, final PhotoView pv)
		{
			Glide.with(activity).load(item.url).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget< GlideDrawable >()
			{
				void showDrawable(GlideDrawable drawable, GlideAnimation< ? super GlideDrawable > glideAnimation)
				{
					pv.setImageDrawable(drawable);
					loadingView.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation< ? super GlideDrawable > glideAnimation)
				{
					showDrawable(resource, glideAnimation);
				}
				
				@Override
				public void onLoadFailed(java.lang.Exception e, Drawable errorDrawable)
				{
					loadingView.setVisibility(View.INVISIBLE);
				}
			} );
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		// Forces every page to be recreated on notifyDataSetChanged
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			final MediaItem item = items.get(position);
			Log.d("PlayPhotoActivity.java", "instantiateItem:" + item);
			View view = inflater.inflate(R.layout.photo_view_item, container, false);
			final PhotoView pv = (PhotoView) view.findViewById(R.id.photo_view);
			final View loadingView = view.findViewById(R.id.loading_view);

			// Tapping the photo shows or hides the top and bottom bars.
			pv.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
			{
				@Override
				public void onPhotoTap(View view, float x, float y)
				{
					toggleBars();
				}
			});
			// In local mode url is used as a file path (shareLocalImage opens it as a File), so it
			// loads straight into the view without animation.
			if (localMode)
			{
				Glide.with(activity).load(item.url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(pv);
			} else
			{
				// Remote pages show the small thumbnail first; its request caches only the source
				// data.
				DrawableRequestBuilder< String > thumbnail = Glide.with(activity).load(item.thumbnail).diskCacheStrategy(DiskCacheStrategy.SOURCE);
				// An already downloaded copy under photoPath is preferred over fetching the full
				// image again.
				if (MediaUtils.isDownloaded(item, photoPath))
				{
					Glide.with(activity).load(MediaUtils.buildLocalPath(photoPath, item)).thumbnail(thumbnail).into(pv);
				} else
				{
					loadingView.setVisibility(View.VISIBLE);
					// The tag records which URL this loading view waits for; the listener hides
					// the view only when the finished request's model matches.
					loadingView.setTag(item.url);
					Glide.with(activity).load(item.url)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.mipmap.default_pic)
						.thumbnail(thumbnail)
						.listener(new RequestListener< String, GlideDrawable >()
						{
							@Override
							public boolean onResourceReady(GlideDrawable resource, String model, Target< GlideDrawable > target, boolean isFromMemoryCache,
									boolean isFirstResource)
							{
								Log.d("PlayPhotoActivity.java", "onResourceReady:" + model + ", isFirstResource:" + isFirstResource);
								if (model.equals(loadingView.getTag()))
								{
									loadingView.setVisibility(View.GONE);
								}
								// Returning false lets Glide go on and put the image into the
								// PhotoView itself.
								return false;
							}

							@Override
							public boolean onException(Exception e, String model, Target< GlideDrawable > target, boolean isFirstResource)
							{
								Log.d("PlayPhotoActivity.java", "Load error:" + e + ", isFirstResource:" + isFirstResource);
								if (model.equals(loadingView.getTag()))
								{
									loadingView.setVisibility(View.GONE);
								}
								// Also false, so Glide's own failure handling still runs; the
								// loading view is hidden either way.
								return false;
							}
						})
						.into(pv);
				}
			}

			container.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

	/**
	 * Nothing changes while currentItem is null. Local mode never offers download and shows both
	 * share buttons only if SNS sharing is ready. A remote item already saved locally hides all
	 * three buttons, and a remote item not yet saved shows only download. The delete button is not
	 * touched here.
	 */
	final void updateControls()
	{
		if (currentItem != null)
		{
			nameView.setText(currentItem.name);
			if (localMode)
			{
				downloadButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.VISIBLE);
				if (TimaUtil.isShareSnsReady(this))
				{
					shareSnsButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.VISIBLE);
				} else
				{
					shareSnsButton.setVisibility(View.INVISIBLE);
					shareButton.setVisibility(View.GONE);
				}
			} else if (MediaUtils.isDownloaded(currentItem, photoPath))
			{
				downloadButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				shareSnsButton.setVisibility(View.GONE);
			} else
			{
				downloadButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.GONE);
				shareSnsButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Local items are shared by their url as a path and remote ones by their downloaded copy; a
	 * missing file gives a toast instead of a share.
	 */
	private void shareLocalImage()
	{
		String localpath;
		if (localMode)
		{
			localpath = currentItem.url;
		} else
		{
			localpath = MediaUtils.buildLocalPath(photoPath, currentItem);
		}

		File localFile = new File(localpath);
		if (localFile.exists())
		{
			TimaUtil.shareImage(this, localpath);
		} else
		{
			showToast(getString(R.string.media_file_not_exists));
		}
	}

	/**
	 * Asks for confirmation first; only the OK button goes on to delete, and the message shown
	 * depends on localMode.
	 */
	private void confirmDelete()
	{
		if (currentItem == null)
		{
			return;
		}
		final TimaDialog dialog = new TimaDialog(this, R.layout.media_list_common_yes_no_dialog);
		View.OnClickListener dialogButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getId() == R.id.btn_ok)
				{
					dialog.dismiss();
					deleteCurrentFile();
				} else
				{
					dialog.dismiss();
				}
			}
		};
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(dialogButtonListener);
		dialog.findViewById(R.id.btn_ok).setOnClickListener(dialogButtonListener);
		dialog.findViewById(R.id.tv_dialog_sub_msg).setVisibility(View.GONE);
		TextView msgView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
		if (localMode)
		{
			msgView.setText(R.string.media_delete_this_file_from_downloaded);
		} else
		{
			msgView.setText(R.string.media_delete_this_file_from_dvr);
		}
		dialog.show();
	}

	private void deleteCurrentFile()
	{
		// The same one-item list goes to the delete call and to the listener.
		List< MediaItem > items = new ArrayList< MediaItem >();
		items.add(currentItem);
		// Reset so that a cancel from an earlier run does not turn this run's failure into a
		// canceled toast.
		cancelRequested = false;
		MediaDataAccess.getInstance().deleteFiles(TimaRequest.FILE_TYPE_PICTURE, localMode, items, new DeleteActionListener(this, handler, items));
	}

	private void downloadCurrentFile()
	{
		List< MediaItem > items = new ArrayList< MediaItem >();
		items.add(currentItem);
		cancelRequested = false;
		MediaDataAccess.getInstance().downloadFiles(items, false, new DownloadActionListener(this, handler));
	}

	protected void showToast(String string)
	{
		Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
	}

	public void clickBack(View view)
	{
		onBackPressed();
	}

	/**
	 * Uses the same path rule and existence check as shareLocalImage, but hands the file to SNS
	 * sharing.
	 */
	public void doShareSNS()
	{
		String localpath;
		if (localMode)
		{
			localpath = currentItem.url;
		} else
		{
			localpath = MediaUtils.buildLocalPath(photoPath, currentItem);
		}

		File localFile = new File(localpath);
		if (localFile.exists())
		{

			TimaUtil.shareToSNS(this, localpath, false);
		} else
		{
			showToast(getString(R.string.media_file_not_exists));
		}
	}

	@Override
	public void onBackPressed()
	{
		// Also reached from DeleteActionListener when the last photo is deleted, so the caller
		// still gets RESULT_OK.
		if (resultChanged)
		{
			setResult(RESULT_OK);
		} else
		{
			setResult(RESULT_CANCELED);
		}
		viewPager.setAdapter(null);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (pagerIdle && currentItem != null)
		{
			int id = v.getId();
			if (id == R.id.action_delete)
			{
				confirmDelete();
			} else if (id == R.id.action_download)
			{
				downloadCurrentFile();
			} else if (id == R.id.action_share)
			{
				shareLocalImage();
			} else if (id == R.id.btn_share_sns)
			{
				doShareSNS();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		inflater = LayoutInflater.from(this);
		handler = new Handler();
		mediaConfig = MediaConfig.getInstance();

		items = HotStatus.getItems();
		localMode = HotStatus.isLocal();
		photoPath = mediaConfig.getPhotoPath();
		// HotStatus supplies the list, the local flag and the start index; this activity keeps the
		// list object it is given and removes deleted items from it.
		int currentItemIndex = HotStatus.getPos();

		// An empty or missing list ends the activity before any view is set up.
		if (items == null || items.size() == 0)
		{
			finish();
			Toast.makeText(this, R.string.media_empty_photo_list, Toast.LENGTH_SHORT).show();
			return;
		}

		setContentView(R.layout.activity_media_play_photo);
		shareSnsButton = (ImageButton) findViewById(R.id.btn_share_sns);
		nameView = (TextView) findViewById(R.id.tvPhotoName);
		topBar = findViewById(R.id.photo_view_top_bar);
		bottomBar = findViewById(R.id.photo_view_bottom_bar);
		viewPager = (HViewPager) findViewById(R.id.photo_view_pager);
		deleteButton = findViewById(R.id.action_delete);
		downloadButton = findViewById(R.id.action_download);
		shareButton = findViewById(R.id.action_share);

		deleteButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		shareSnsButton.setOnClickListener(this);

		photoAdapter = new PhotoPagerAdapter(items);
		viewPager.setAdapter(photoAdapter);
		// currentItem is set by hand because the page-change listener is added only after the
		// start page is selected, so onPageSelected does not fire for it.
		currentItem = items.get(currentItemIndex);
		updateControls();
		viewPager.setCurrentItem(currentItemIndex);
		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Any state other than idle, such as dragging or settling, blocks toolbar actions.
		pagerIdle = state == ViewPager.SCROLL_STATE_IDLE;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Keeps currentPosition and currentItem matching the visible page, e.g. swiping to page 3
		// makes items.get(3) the target of the next action.
		currentPosition = position;
		currentItem = items.get(position);
		updateControls();
	}
}
