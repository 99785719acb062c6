/*
 * Shows one media tab's files as a grid split into day sections, lets the user select items and
 * run delete, lock, unlock or download on them, and opens videos or photos on tap. onCreate
 * resolves the tab and sub-tab from the fragment arguments and must run before onCreateView, which
 * builds the views, the adapter and the UI Handler, registers two local broadcast receivers and
 * starts the first load once the tab's group is visible. Loads and batch actions go through
 * MediaDataAccess, whose listener objects update the adapter, the empty view and progress dialogs.
 * MediaItemAdapter keeps the flat item list plus a sectioned copy with inserted day headers.
 * Remote thumbnails are fetched on a single worker thread, which shares the synchronized
 * thumbnailPaths map with row binding on the UI thread.
 */
package com.quarero.dr.eyes.medialist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.eyes.medialist.PlayPhotoActivity;
import com.quarero.dr.eyes.medialist.PlayVideoActivity;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.config.HotStatus;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.medialist.config.MediaTab;
import com.quarero.dr.eyes.medialist.config.SubMediaTab;
import com.quarero.dr.eyes.medialist.dao.Cancelable;
import com.quarero.dr.eyes.medialist.dao.MediaDataAccess;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.dr.utils.TimaLogUtil;
import com.quarero.dr.view.aspectration.AspectRatioImageView;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Selection state lives on the MediaItem objects themselves through their checked flag, so the
 * adapter, the action panel and the select-all broadcasts all read the same items.
 */
public class MediaListFragment extends Fragment implements View.OnClickListener, OnMediaItemClickListener {
    private static final String SOURCE_FILE_NAME = "MediaListFragment.java";
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    protected static final String ARG_INDEX_KEY = "ARG_IDX";
    protected static final String ARG_SUB_INDEX_KEY = "ARG_SUB_IDX";
    /**
     * Also matched against the idx extra of group-change broadcasts, and used as the key into
     * MediaListActivity.GROUP_VISIBLE_MAP.
     */
    protected int tabIndex;
    protected int subTabIndex;
    private RecyclerView recyclerView;
    private View actionPanel;
    private View deleteButton;
    private View lockButton;
    private View unlockButton;
    private View downloadButton;
    private View emptyView;
    private TextView emptyMessage;
    MediaItemAdapter adapter;
    private DateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Date scratchDate;
    /**
     * Remote thumbnail cache keyed by thumbnail URL. An absent key means not yet requested, a key
     * mapped to null means queued or in progress, and a key mapped to a path means a decodable
     * file was saved at that path.
     */
    private Map<String, String> thumbnailPaths;
    protected MediaTab mediaTab;
    protected SubMediaTab subMediaTab;
    /**
     * Video or photo root from MediaConfig, chosen in onCreate by the sub-tab's video flag; bind
     * and playVideo look for downloaded copies and partial download caches under it.
     */
    private String mediaRootPath;

    /**
     * Last all-checked state announced by broadcastCheckingAll, so a broadcast goes out only when
     * that state flips.
     */
    private boolean allChecked = false;
    protected Activity activity;
    /**
     * Default swipe trigger distance in pixels, kept so exitCheckingMode can restore it after
     * enterCheckingMode raises it.
     */
    private int refreshTriggerDistance;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created in onCreateView; the data-access listeners are given it, and the thumbnail worker
     * posts adapter refreshes back through it.
     */
    protected Handler uiHandler;
    MediaDataAccess mediaDataAccess;

    private BroadcastReceiver checkingReceiver;
    private ExecutorService loaderExecutor;
    private BroadcastReceiver groupReceiver;
    /**
     * groupVisible turns true when this tab's group is shown. autoLoaded limits the automatic load
     * to one run, after which only a swipe or a photo-screen result reloads.
     */
    boolean groupVisible;
    boolean autoLoaded;

    private static final int REQUEST_PLAY_PHOTO = 1;
    /**
     * Short date of the moment onCreate ran. Header labels are compared with it so the current
     * day's header shows a word instead of a date; it is not recomputed later.
     */
    private String todayLabel;
    /**
     * Holds this fragment so inner classes and the worker thread can pass it to Glide.with.
     */
    private MediaListFragment selfRef;
    /**
     * Key for the item cache and the loaded status, built in onCreate; for example, local sub-tab
     * 0 of tab 1 gives LOCAL:PAGE:1:0. setPageID can replace it.
     */
    protected String pageId;
    /**
     * Reset at the start of each batch action and set by the progress dialog's cancel button. When
     * nothing succeeded, it decides between a canceled toast and a failed toast.
     */
    boolean cancelRequested;

    public String getPageID() {
        return pageId;
    }

    /**
     * Shares scratchDate and a non-thread-safe DateFormat with formatFileTime, so call both from
     * the UI thread only.
     */
    private String formatDate(long time) {
        scratchDate.setTime(time);
        return dateFormat.format(scratchDate);
    }

    /**
     * Called both from onCreateView and from the group-change receiver. Whichever runs first with
     * the group visible does the load, and the flag stops any later automatic load.
     */
    private void autoLoadIfVisible() {
        if (groupVisible && !autoLoaded) {
            autoLoaded = true;
            reload(false);
        }
    }

    /**
     * Enables or disables a view and, for a ViewGroup, its direct children only; deeper
     * descendants keep their state.
     */
    private void setViewEnabled(View view, boolean enable) {
        view.setEnabled(enable);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int n = viewGroup.getChildCount();
            for (int i = 0; i < n; i++) {
                viewGroup.getChildAt(i).setEnabled(enable);
            }
        }
    }

    /**
     * Worker task that downloads one remote thumbnail through Glide and records the local file
     * path in thumbnailPaths.
     */
    class ThumbnailFetcher implements Runnable {
        private MediaItem item;
        private int position;

        public ThumbnailFetcher(MediaItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public void run() {
            TimaLogUtil.d("Image thumbnail url fetchThumbFile:" + item.thumbnail);
            try {
                // get() blocks until Glide has the original-size file, which is why this runs on
                // loaderExecutor and not on the UI thread.
                File imageFile = Glide.with(selfRef)
                        .load(item.thumbnail)
                        .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding with inJustDecodeBounds reads only the image header, so no bitmap is
                // allocated. A saved file that does not decode leaves outWidth at 0 or below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                if (options.outWidth > 0) {
                    // Replaces the null marker put by queueThumbnail. The posted refresh rebinds
                    // the rows, so loadRemotePreview now finds the path and shows the file.
                    thumbnailPaths.put(item.thumbnail, imageFile.getAbsolutePath());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // When delete returns false, the key keeps its null value, so the row keeps
                    // the default picture and queueThumbnail does not submit the URL again.
                    if (imageFile.delete()) {
                        // 此处已经在子线程，故直接删除对应的key
                        thumbnailPaths.remove(item.thumbnail);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Dropping the key on any exception lets the next bind queue the same URL again.
                thumbnailPaths.remove(item.thumbnail);
            }
        }
    }

    /**
     * A URL is submitted only when it has no key yet. Putting null before the submit means that
     * three binds of the same row during scrolling leave one task queued, not three.
     */
    private void queueThumbnail(MediaItem item, int position) {
        //限制缩略图队列
        if (!thumbnailPaths.containsKey(item.thumbnail)) {
            TimaLogUtil.d("Add to executor:" + item.thumbnail);
            thumbnailPaths.put(item.thumbnail, null);
            loaderExecutor.submit(new ThumbnailFetcher(item, position));
        }
    }

    /**
     * Holder for both row layouts. Views that the header layout lacks are null, so content-only
     * setup is guarded, and bind uses only dateView for headers.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        //布局
        private TextView dateView;
        private TextView timeView;
        private AspectRatioImageView previewView;
        private ImageView cameraIcon;
        private TextView durationView;
        private TextView sizeView;
        private ImageView downloadIcon;
        private ImageView lockIcon;
        private ImageView progressIcon;
        private View checkingView;
        private CheckBox checkBox;
        /**
         * Photos smaller than 524288 bytes (512 KiB) are previewed from their full URL instead of
         * their thumbnail URL.
         */
        private static final int LARGE_FILE_SIZE = 1024 * 512;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.dateView = (TextView) itemView.findViewById(R.id.date);
            this.timeView = (TextView) itemView.findViewById(R.id.time);
            this.previewView = (AspectRatioImageView) itemView.findViewById(R.id.preview);
            this.progressIcon = (ImageView) itemView.findViewById(R.id.progress_icon);
            this.cameraIcon = (ImageView) itemView.findViewById(R.id.camera_indicator);
            this.lockIcon = (ImageView) itemView.findViewById(R.id.lock_icon);
            this.durationView = (TextView) itemView.findViewById(R.id.duration);
            this.downloadIcon = (ImageView) itemView.findViewById(R.id.download_ok_icon);
            this.sizeView = (TextView) itemView.findViewById(R.id.size);
            this.checkingView = itemView.findViewById(R.id.checking_view);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // previewView is null for header rows, which is how the constructor skips preview
            // setup for them. Video previews use a 16:9 ratio and photos 4:3 (1.3333333).
            if (previewView != null) {
                if (subMediaTab.video) {
                    previewView.setWidthHeightRatio(16f / 9);
                } else {
                    previewView.setWidthHeightRatio(1.3333333f);
                }
                // Hide lock icon when the tab allows deleting
                lockIcon.setVisibility(subMediaTab.action.hasDelete() ? View.GONE : View.VISIBLE);
            }
            // Always hide time for pic.
            if (!subMediaTab.video) {
                // hideView tolerates null because header rows have no time view.
                hideView(timeView);
            }
        }

        private void hideView(View view) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        private void hideChildView(View view, int res) {
            if (view != null) {
                View child = view.findViewById(res);
                if (child != null) {
                    child.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Local items load straight from item.thumbnail through Glide, without the thumbnailPaths
         * cache or the worker.
         */
        private void loadLocalPreview(MediaItem item, int position) {
            Glide.with(selfRef)
                    .load(item.thumbnail)
                    .placeholder(R.mipmap.default_pic)
                    .dontAnimate()
                    .into(previewView);
        }

        /**
         * Chooses the preview from the thumbnailPaths state. With no key it queues a download and
         * shows the default picture, and a null value means a download is still pending. A stored
         * path is loaded as a bitmap if the file still exists.
         */
        private void loadRemotePreview(final MediaItem item, int position) {
            // Items with no thumbnail URL or a size of 0 never enter the cache and always show the
            // default picture.
            if (!TextUtils.isEmpty(item.thumbnail) && item.size != 0) {

                if (!subMediaTab.video && item.size < LARGE_FILE_SIZE) {
                    // This overwrites the item's thumbnail field, so from now on the full URL is
                    // this photo's cache key. For example, a 300000-byte photo is previewed and
                    // cached under item.url.
                    item.thumbnail = item.url;
                }
                // Checked after the size rule so the lookup uses whichever URL the item now
                // carries.
                if (thumbnailPaths.containsKey(item.thumbnail)) {
                    String imagePath = thumbnailPaths.get(item.thumbnail);
                    if (imagePath == null) {
                        previewView.setImageResource(R.mipmap.default_pic);
                        return;
                    }
                    File thumbnailFile = new File(imagePath);
                    // A stored path goes stale if its file leaves the disk. The else branch drops
                    // the key, so the next bind queues a fresh download.
                    if (thumbnailFile.exists()) {

                        Glide.with(selfRef).load(thumbnailFile)
                                .asBitmap()
                                .placeholder(R.mipmap.default_pic)
                                .dontAnimate()
                                .listener(new RequestListener<File, Bitmap>() {

                                    @Override
                                    public boolean onException(Exception e, File model, Target target, boolean isFirstResource) {
                                        TimaLogUtil.d("Show image error:" + e);
                                        if (e != null) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Deleting the file that failed to load, together with
                                            // dropping the key below, makes the next bind download
                                            // it again instead of retrying the same broken file.
                                            model.delete();
                                        } catch (Exception eDel) {
                                            eDel.printStackTrace();
                                        }
                                        // 异常情况，明确删除对应的key，方便下次调用
                                        thumbnailPaths.remove(item.thumbnail);
                                        // Returning false lets Glide carry on with its normal
                                        // handling of the failed load on the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, File model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        TimaLogUtil.d("Show Image OK");
                                        return false;
                                    }
                                })
                                .into(previewView);
                    } else {
                        previewView.setImageResource(R.mipmap.default_pic);
                        // 不存在的情况，明确删除对应的key
                        thumbnailPaths.remove(item.thumbnail);
                    }
                } else {
                    previewView.setImageResource(R.mipmap.default_pic);
                    // After the download, the worker's posted refresh rebinds this row with the
                    // stored path.
                    queueThumbnail(item, position);
                }
            } else {
                previewView.setImageResource(R.mipmap.default_pic);
            }
        }

        /**
         * Header rows get their date label. Content rows get time, duration, size, preview,
         * download markers, checkbox state and an optional camera indicator.
         */
        public void bind(MediaItem item, final int position) {

            if (item.header) {
                // todayLabel and the header labels both come from formatDate, so equal strings
                // mean the section is the day the fragment was created.
                if (todayLabel.equals(item.showTime)) {
                    dateView.setText(R.string.media_today);
                } else {
                    dateView.setText(item.showTime);
                }
            } else {
                timeView.setText(item.showTime);
                durationView.setText(item.duration);
                if (subMediaTab.local) {
                    loadLocalPreview(item, position);
                } else {
                    loadRemotePreview(item, position);
                }
                boolean isDownloaded = false;
                boolean isDownloading = false;
                // Download state is checked only for remote sub-tabs, so local rows always hide
                // both markers. MediaUtils looks under mediaRootPath for a finished copy and for a
                // partial download cache.
                if (!subMediaTab.local) {
                    isDownloaded = MediaUtils.isDownloaded(item, mediaRootPath);
                    isDownloading = MediaUtils.hasDownloadCache(item, mediaRootPath);
                }
                downloadIcon.setVisibility(isDownloaded ? View.VISIBLE : View.INVISIBLE);
                progressIcon.setVisibility(isDownloading ? View.VISIBLE : View.INVISIBLE);
                this.sizeView.setText(MediaUtils.formatFileSize(item.size));
                // The checkbox area shows only in checking mode. INVISIBLE, unlike GONE, keeps its
                // space, so rows keep the same layout in both modes.
                if (adapter.isCheckingMode()) {
                    checkingView.setVisibility(View.VISIBLE);
                } else {
                    checkingView.setVisibility(View.INVISIBLE);
                }
                // Each of the camId values 8, 6, 4 and 2 shows its own indicator icon; any other
                // value hides the indicator with GONE.
                switch (item.camId) {
                    case 8:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.mipmap.front_icon);
                        break;
                    case 6:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.mipmap.right_icon);
                        break;
                    case 4:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.mipmap.left_icon);
                        break;
                    case 2:
                        cameraIcon.setVisibility(View.VISIBLE);
                        cameraIcon.setImageResource(R.mipmap.back_icon);
                        break;
                    default:
                        cameraIcon.setVisibility(View.GONE);
                        break;
                }
                // Setting checked on every bind keeps a recycled row from showing another item's
                // selection.
                checkBox.setChecked(item.checked);
            }
        }
    }

    /**
     * allItems holds the content items, sorted by MediaUtils.sort. visibleItems holds the same
     * items in display order, with a header item before each day. Adapter positions index
     * visibleItems, and checkingMode only changes how rows are drawn.
     */
    class MediaItemAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
        /**
         * View type ids returned by getItemViewType and tested in createItemView to pick the
         * layout.
         */
        private int TYPE_HEADER = 0;
        private int TYPE_CONTENT = 1;
        private LayoutInflater inflater;
        private OnMediaItemClickListener clickListener;
        private RecyclerView recyclerView;
        private ArrayList<MediaItem> allItems;
        private ArrayList<MediaItem> visibleItems;
        private boolean checkingMode = false;

        public MediaItemAdapter(Context context, RecyclerView recyclerView, OnMediaItemClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.recyclerView = recyclerView;
            this.clickListener = clickListener;
            allItems = new ArrayList<MediaItem>();
            visibleItems = new ArrayList<MediaItem>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            // getChildAdapterPosition returns NO_POSITION for a view no longer bound to an item,
            // such as one being removed, so such taps are dropped.
            int idx = recyclerView.getChildAdapterPosition(v);
            if (idx != RecyclerView.NO_POSITION) {
                MediaItem item = visibleItems.get(idx);
                clickListener.onItemClick(item, idx);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int idx = recyclerView.getChildAdapterPosition(v);
            if (idx != RecyclerView.NO_POSITION) {
                MediaItem item = visibleItems.get(idx);
                clickListener.onItemLongClick(item, idx);
            }
            // Returns true in every case, so the long press is consumed even when no item matched.
            return true;
        }

        /**
         * Sorts src in place with MediaUtils.sort, then inserts a header whenever the formatted
         * date changes, passing each item its header's position. For example, items on days A, A
         * and B give header A at 0 and items at 1 and 2 with header position 0. Header B then
         * lands at 2 + 1 = 3, and its item at 4 with header position 3.
         */
        private List<MediaItem> buildSectionedList(List<MediaItem> src) {
            ArrayList<MediaItem> dest = new ArrayList<MediaItem>();
            if (src != null) {
                MediaUtils.sort(src);
                int newIndex = 0;
                int headerNum = 0;
                int headerIdx = 0;
                String currentDate = null;
                for (MediaItem item : src) {
                    long itemTime = item.time;
                    String itemDate = MediaListFragment.this.formatDate(itemTime);
                    String itemClockTime = MediaListFragment.this.formatFileTime(itemTime);
                    // currentDate starts as null, so the first item always opens a section.
                    if (!itemDate.equals(currentDate)) {
                        currentDate = itemDate;
                        // newIndex counts the content items added and headerNum the headers, so
                        // their sum is the index the new header takes in dest.
                        headerIdx = newIndex + headerNum;
                        dest.add(new MediaItem().asHeaderItem(currentDate, headerIdx));
                        headerNum++;
                    }
                    dest.add(item.asContentItem(itemClockTime, headerIdx));
                    newIndex++;
                }
            }
            return dest;
        }

        public MediaItem getItemAt(int position) {
            return visibleItems.get(position);
        }

        /**
         * Both view types are wired to this adapter's click and long-click handlers, which resolve
         * the position and forward to the fragment's listener.
         */
        public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == TYPE_HEADER) {
                view = this.inflater.inflate(R.layout.media_item_header, parent, false);
            } else {
                view = this.inflater.inflate(R.layout.media_item_content, parent, false);

            }
            view.setOnClickListener(this);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);
            return new ItemViewHolder(view);
        }

        /**
         * Marks every content item checked and leaves headers unchecked, so headers never appear
         * in getCheckedItems.
         */
        public void checkAll() {
            for (MediaItem item : visibleItems) {
                if (!item.header) {
                    item.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Sets SuperSLiM grid layout params on every bind: 2 columns for video and 3 for photos.
         * item.sectionPos is passed as the section's first position, so the layout manager groups
         * the row under its header.
         */
        public void bindItem(ItemViewHolder itemView, int position) {
            final MediaItem item = visibleItems.get(position);

            final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.itemView.getLayoutParams());
            lp.headerEndMarginIsAuto = true;
            lp.headerStartMarginIsAuto = true;

            lp.setSlm(GridSLM.ID);
            if (subMediaTab.video) {
                lp.setNumColumns(2);
            } else {
                lp.setNumColumns(3);
            }
            lp.setFirstPosition(item.sectionPos);
            itemView.itemView.setLayoutParams(lp);
            itemView.bind(item, position);
        }

        /**
         * Header positions from buildSectionedList start at 0. They match adapter positions only
         * when visibleItems is empty beforehand, which both load listeners ensure by calling
         * clearItems first.
         */
        public void addItems(List<MediaItem> items) {
            this.allItems.addAll(items);
            MediaUtils.sort(allItems);
            this.visibleItems.addAll(buildSectionedList(items));
            notifyDataSetChanged();
        }

        /**
         * Removes the items from allItems and rebuilds every section from what remains, so headers
         * of emptied days disappear and positions are renumbered.
         */
        public void removeItems(List<MediaItem> items) {
            allItems.removeAll(items);

            List<MediaItem> dest = buildSectionedList(allItems);
            visibleItems.clear();
            visibleItems.addAll(dest);

            notifyDataSetChanged();
        }

        /**
         * Headers are skipped. With no content items the loop finds nothing unchecked and returns
         * true, so broadcastCheckingAll handles the empty case itself.
         */
        public boolean isAllChecked() {
            boolean allChecked = true;
            for (MediaItem item : visibleItems) {
                if (!item.header && !item.checked) {
                    allChecked = false;
                    break;
                }
            }
            return allChecked;
        }

        public void uncheckAll() {
            for (MediaItem item : visibleItems) {
                if (!item.header) {
                    item.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return visibleItems.size() == 0;
        }

        public boolean isCheckingMode() {
            return checkingMode;
        }

        public void enterCheckingMode() {
            checkingMode = true;
            notifyDataSetChanged();
        }

        /**
         * The mode is cleared before uncheckAll because uncheckAll's notifyDataSetChanged is what
         * redraws the rows without the checkbox area.
         */
        public void exitCheckingMode() {
            checkingMode = false;
            MediaListFragment.this.adapter.uncheckAll();
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return visibleItems.get(position).header ? TYPE_HEADER : TYPE_CONTENT;
        }

        public boolean hasCheckedItem() {
            boolean hasChecked = false;
            for (MediaItem item : visibleItems) {
                if (item.checked) {
                    hasChecked = true;
                    break;
                }
            }
            return hasChecked;
        }

        /**
         * Collects checked items in display order; the batch actions process this list.
         */
        public List<MediaItem> getCheckedItems() {
            List<MediaItem> checkedItems = new ArrayList<>();
            for (MediaItem item : visibleItems) {
                if (item.checked) {
                    checkedItems.add(item);
                }
            }
            return checkedItems;
        }

        public List<MediaItem> getVisibleItems() {
            return visibleItems;
        }

        public List<MediaItem> getAllItems() {
            return allItems;
        }

        public void clearItems() {
            visibleItems.clear();
            allItems.clear();
            notifyDataSetChanged();
        }

        public int getAllCount() {
            return allItems.size();
        }

        public int getVisibleCount() {
            return visibleItems.size();
        }
    }


    /**
     * Shows only the actions that the sub-tab's action set allows. The fragment's onClick serves
     * all four buttons.
     */
    private void updateActionButtons() {
        deleteButton.setVisibility(subMediaTab.action.hasDelete() ? View.VISIBLE : View.GONE);
        lockButton.setVisibility(subMediaTab.action.hasLock() ? View.VISIBLE : View.GONE);
        unlockButton.setVisibility(subMediaTab.action.hasUnlock() ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(subMediaTab.action.hasDownload() ? View.VISIBLE : View.GONE);

        deleteButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    /**
     * Local sub-tabs read their files through loadLocalFiles, remote ones through loadRemoteFiles.
     */
    private void reload(boolean fromSwipe) {
        if (subMediaTab.local) {
            loadLocalFiles();
        } else {
            loadRemoteFiles();
        }
    }

    /**
     * Deletes the checked items on the local or the remote side, as chosen by local, behind a
     * cancelable progress dialog. The listener's dialog and messageView fields are filled in
     * onPreAction, so onStep and onActionDone rely on it having run first.
     */
    private void deleteSelected(final boolean local) {
        // Cleared so that a cancel from an earlier action does not turn this action's failure
        // toast into a canceled toast.
        cancelRequested = false;
        List<MediaItem> items = adapter.getCheckedItems();
        mediaDataAccess.deleteFiles(mediaTab.type, local, items, new MediaDataAccess.FilesActionListener(uiHandler) {
            TimaDialog dialog;
            TextView messageView;

            // Progress is 1-based: the third of five items reads 3/5 after the deleting prefix.
            @Override
            public void onStep(MediaItem item, List<MediaItem> files) {
                if (isAdded()) {
                    messageView.setText(getString(R.string.media_deleting_is) + (files.indexOf(item) + 1) + "/" + files.size());
                }
            }

            @Override
            public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
                dialog = new TimaDialog(getContext(), R.layout.media_list_common_dialog);
                messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before cancel() so the failure callback, which reports
                        // what finished, can show the canceled message.
                        cancelRequested = true;
                        cancelable.cancel();
                        messageView.setText(R.string.media_canceling);
                    }
                });
                dialog.show();
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (isAdded()) {
                    MediaListActivity.doExitChecking(getContext());

                    // Removing the items rebuilds the sections. The remaining allItems are then
                    // saved under pageId so the cache matches the screen.
                    adapter.removeItems(items);
                    mediaDataAccess.saveItemsCache(pageId, adapter.getAllItems());

                    showToast(getString(R.string.media_delete_succeed));
                    // With nothing left, the empty view says what to do next, worded by whether
                    // the sub-tab is local.
                    if (adapter.getVisibleCount() == 0) {
                        if (subMediaTab.local) {
                            showEmptyView(getString(R.string.media_no_data_download_from_dvr));
                        } else {
                            showEmptyView(getString(R.string.media_no_data_refresh_latter));
                        }
                    }
                }
            }

            @Override
            public void onActionFailed(List<MediaItem> items, List<MediaItem> succeedItems, String msg) {
                if (isAdded()) {
                    // A partial failure still removes the items that did succeed: for example, 3
                    // deleted out of 5 removes those 3 and toasts a count of 3.
                    adapter.removeItems(succeedItems);
                    mediaDataAccess.saveItemsCache(pageId, adapter.getAllItems());
                    if (succeedItems.size() == 0) {
                        if (cancelRequested) {
                            showToast(getString(R.string.media_delete_canceled));
                        } else {
                            showToast(getString(R.string.media_delete_failed));
                        }
                    } else {
                        showToast(getString(R.string.media_file_deleted, succeedItems.size()));
                    }
                    if (adapter.getVisibleCount() == 0) {
                        if (subMediaTab.local) {
                            showEmptyView(getString(R.string.media_no_data_download_from_dvr));
                        } else {
                            showEmptyView(getString(R.string.media_no_data_refresh_latter));
                        }
                    }
                }
            }

            @Override
            public void onActionDone() {
                // isAdded guards these UI updates because the work can finish after the fragment
                // is detached.
                if (isAdded()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void loadLocalFiles() {
        // onPreAction clears the list and shows the loading text. Success refills the adapter or
        // shows an empty message, failure shows the loading-failed message, and onActionDone stops
        // the refresh spinner.
        mediaDataAccess.loadLocalFiles(this,
                new MediaDataAccess.LoadFilesActionListener(uiHandler) {
                    @Override
                    public void onActionFailed(String message) {
                        if (isAdded()) {
                            showEmptyView(getString(R.string.media_loading_falied));
                        }
                    }

                    // The list is replaced rather than appended to, because addItems needs an
                    // empty adapter for correct section positions.
                    @Override
                    public void onActionSucceed(List<MediaItem> items) {
                        if (isAdded()) {
                            adapter.clearItems();
                            adapter.addItems(items);
                            if (adapter.getVisibleCount() > 0) {
                                hideEmptyView();
                            } else {
                                if (subMediaTab.local) {
                                    showEmptyView(getString(R.string.media_no_data_download_from_dvr));
                                } else {
                                    showEmptyView(getString(R.string.media_no_data_refresh_latter));
                                }
                            }

                        }
                    }

                    @Override
                    public void onPreAction() {
                        showLoadingState();
                        adapter.clearItems();
                        showEmptyView(getString(R.string.media_loading));
                    }

                    @Override
                    public void onActionDone() {
                        hideLoadingState();
                    }
                });

    }

    private void loadRemoteFiles() {
        mediaDataAccess.loadRemoteFiles(this,
                new MediaDataAccess.LoadFilesActionListener(uiHandler) {

                    @Override
                    public void onActionSucceed(List<MediaItem> items) {
                        if (isAdded()) {
                            // Marks this pageId as loaded in HotStatus the first time remote data
                            // arrives.
                            if (!HotStatus.isLoaded(pageId)) {
                                HotStatus.markLoaded(pageId);
                            }
                            // Stores the fresh list as the page cache, which the batch actions and
                            // the photo-screen result later overwrite.
                            mediaDataAccess.saveItemsCache(pageId, items);
                            adapter.clearItems();
                            adapter.addItems(items);
                            if (adapter.getVisibleCount() > 0) {
                                hideEmptyView();
                            } else {
                                if (subMediaTab.local) {
                                    showEmptyView(getString(R.string.media_no_data_download_from_dvr));
                                } else {
                                    showEmptyView(getString(R.string.media_no_data_refresh_latter));
                                }
                            }

                        }
                    }

                    @Override
                    public void onPreAction() {
                        // The cached list for this page is dropped before fetching; only the
                        // success callback writes a new one.
                        mediaDataAccess.cleanCache(pageId);
                        showLoadingState();
                        adapter.clearItems();
                        showEmptyView(getString(R.string.media_loading));
                    }

                    @Override
                    public void onActionFailed(String message) {
                        if (isAdded()) {
                            try {
                                showEmptyView(getString(R.string.media_loading_falied));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onActionDone() {
                        hideLoadingState();
                    }
                });

    }

    /**
     * Posted through the refresh layout's queue, so setRefreshing runs on the UI thread after work
     * already queued for that view.
     */
    private void showLoadingState() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
    }

    private boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    private void hideLoadingState() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Tells the activity when the all-checked state flips, sending one broadcast per change. An
     * empty list counts as not all checked, because isAllChecked would return true for it.
     */
    private void broadcastCheckingAll() {
        boolean allNow = adapter.getVisibleCount() == 0 ? false : adapter.isAllChecked();
        if (allChecked != allNow) {
            allChecked = allNow;
            if (allNow) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MediaListActivity.ACTION_CHECKING_ALL_DONE));
            } else {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MediaListActivity.ACTION_CHECKING_ALL_CANCEL));
            }
        }
    }

    /**
     * The panel appears only in checking mode, and its buttons are enabled only when at least one
     * item is checked.
     */
    private void updateActionPanel() {
        boolean checkingMode = adapter.isCheckingMode();
        actionPanel.setVisibility(checkingMode ? View.VISIBLE : View.GONE);
        if (checkingMode && adapter.hasCheckedItem()) {

            setViewEnabled(deleteButton, true);
            setViewEnabled(lockButton, true);
            setViewEnabled(unlockButton, true);
            setViewEnabled(downloadButton, true);
        } else {
            setViewEnabled(deleteButton, false);
            setViewEnabled(lockButton, false);
            setViewEnabled(unlockButton, false);
            setViewEnabled(downloadButton, false);
        }
    }

    private void enterCheckingMode() {
        // Raising the trigger distance and disabling the layout together keep a pull-to-refresh
        // from reloading the list while items are being selected.
        refreshLayout.setDistanceToTriggerSync(99999999);
        refreshLayout.setEnabled(false);
        adapter.enterCheckingMode();
        updateActionPanel();
    }

    private void exitCheckingMode() {
        // Restores the distance computed in onCreateView. Resetting allChecked makes the next
        // change in select-all state broadcast again.
        refreshLayout.setDistanceToTriggerSync(refreshTriggerDistance);
        refreshLayout.setEnabled(true);
        allChecked = false;
        adapter.exitCheckingMode();
        updateActionPanel();
    }

    /**
     * Select-all acts as a toggle: if every content item is checked it clears them all, otherwise
     * it checks them all.
     */
    private void toggleCheckAll() {
        if (adapter.isAllChecked()) {
            adapter.uncheckAll();
        } else {
            adapter.checkAll();
        }
        broadcastCheckingAll();
        updateActionPanel();
    }


    /**
     * Builds and wires the list UI. The order matters: the adapter and uiHandler must exist before
     * autoLoadIfVisible can start a load at the end.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // onCreate left the fields unset (no tab config or data access), so no view is built.
        if (subMediaTab == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        this.actionPanel = view.findViewById(R.id.action_panel);
        this.deleteButton = view.findViewById(R.id.action_delete);
        this.lockButton = view.findViewById(R.id.action_lock);
        this.unlockButton = view.findViewById(R.id.action_unlock);
        this.downloadButton = view.findViewById(R.id.action_download);
        updateActionButtons();

        this.emptyView = view.findViewById(R.id.empty_view);
        this.emptyMessage = (TextView) view.findViewById(R.id.empty_view_message);

        // 64 dp converted to pixels, e.g. 128 px at density 2.0.
        refreshTriggerDistance = (int) (64 * getResources().getDisplayMetrics().density);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        this.adapter = new MediaItemAdapter(activity, recyclerView, this);
        // Created on the main thread, so runnables posted through it run on the UI thread.
        this.uiHandler = new Handler();
        LayoutManager sectionedGridLayoutManager = new LayoutManager(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(sectionedGridLayoutManager);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload(true);
            }
        });

        // Handles the selection commands the activity broadcasts: the select-all toggle, entering
        // checking mode and leaving it.
        this.checkingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case MediaListActivity.ACTION_CHECKING_ALL:
                        toggleCheckAll();
                        break;
                    case MediaListActivity.ACTION_ENTER_CHECKING:
                        enterCheckingMode();
                        break;
                    case MediaListActivity.ACTION_EXIT_CHECKING:
                        exitCheckingMode();
                        break;
                }
            }
        };

        this.groupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case MediaListActivity.GROUP_CHANGED_ACTION:
                        int idx = intent.getIntExtra("idx", -1);
                        // Only a broadcast whose idx matches this fragment's tabIndex counts; -1
                        // is the fallback when the extra is missing.
                        if (idx != -1 && idx == tabIndex) {
                            groupVisible = true;
                            autoLoadIfVisible();
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaListActivity.ACTION_ENTER_CHECKING);
        filter.addAction(MediaListActivity.ACTION_EXIT_CHECKING);
        filter.addAction(MediaListActivity.ACTION_CHECKING_ALL);
        filter.setPriority(2);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(checkingReceiver, filter);
        IntentFilter groupFilter = new IntentFilter(MediaListActivity.GROUP_CHANGED_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupReceiver, groupFilter);

        // The loading text stays until the first load result replaces it.
        this.showEmptyView(getString(R.string.media_loading));
        // The map covers a group that became visible before this receiver was registered; a
        // missing entry is treated as not visible.
        Boolean visible = MediaListActivity.GROUP_VISIBLE_MAP.get(tabIndex);
        this.groupVisible = visible == null ? false : visible.booleanValue();
        autoLoadIfVisible();
        return view;
    }


    @Override
    public void onItemClick(MediaItem item, int position) {
        // In checking mode a tap toggles the selection of an item rather than opening it; day
        // headers are not selectable.
        if (adapter.isCheckingMode()) {
            if (item.header) {
                return;
            }
            item.checked = !item.checked;
            adapter.notifyDataSetChanged();
            broadcastCheckingAll();
            updateActionPanel();
        } else if (!item.header) {
            if (subMediaTab.video) {
                playVideo(item);
            } else {
                openPhoto(item);
            }
        }
    }

    /**
     * Long press has no effect here, though the adapter still consumes it.
     */
    @Override
    public void onItemLongClick(MediaItem item, int position) {
    }

    /**
     * Only the two indexes are stored; onCreate turns them into the tab configuration.
     */
    public static MediaListFragment newInstance(int idx, int subIdx) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX_KEY, idx);
        args.putInt(ARG_SUB_INDEX_KEY, subIdx);
        fragment.setArguments(args);
        return fragment;
    }


    protected void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Prefers a downloaded copy under mediaRootPath. It falls back to the item's URL when that
     * file is missing or building the path throws.
     */
    protected void playVideo(final MediaItem item) {
        String url = null;
        try {
            url = MediaUtils.buildLocalPath(mediaRootPath, item);
            if (!((new File(url)).exists())) {
                url = item.url;
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = item.url;
        }
        // HotStatus carries the local flag to the player, because only url and name travel in the
        // intent.
        HotStatus.setLocal(subMediaTab.local);
        Intent intent = new Intent(activity, PlayVideoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", item.name);
        activity.startActivity(intent);
        // Zero animation ids switch to the player without a transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * PlayPhotoActivity receives no extras. The sorted content list and the tapped item's index go
     * through HotStatus, and onActivityResult handles the result.
     */
    protected void openPhoto(final MediaItem item) {
        List<MediaItem> items = adapter.getAllItems();
        // allItems holds no headers, so indexOf gives the photo's position among content items
        // only.
        HotStatus.setSwapData(items, items.indexOf(item), subMediaTab.local);
        Intent intent = new Intent(activity, PlayPhotoActivity.class);
        startActivityForResult(intent, REQUEST_PLAY_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, the list the photo screen left in HotStatus is saved as this page's cache
        // before the page reloads.
        if (requestCode == REQUEST_PLAY_PHOTO && resultCode == Activity.RESULT_OK) {
            mediaDataAccess.saveItemsCache(pageId, HotStatus.getItems());
            reload(false);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers act on views created in onCreateView, so they are unregistered together
        // with the view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(checkingReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(groupReceiver);
    }


    /**
     * With no config, this finishes the activity. With no MediaDataAccess it only shows a toast
     * and leaves subMediaTab null, so onCreateView returns null.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfRef = this;
        MediaConfig config = MediaConfig.getInstance();
        if (config == null || config.getMediaTabs() == null) {
            getActivity().finish();
        } else {
            this.mediaDataAccess = MediaDataAccess.getInstance();
            if (mediaDataAccess == null) {
                Toast.makeText(getActivity()
                        ,
                        "MediaDataAccess is gone!", Toast.LENGTH_SHORT).show();
            } else {
                this.activity = getActivity();
                // A locale-dependent short date, used as both section key and header label.
                this.dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                // 24-hour clock for content rows, e.g. 14:05.
                this.timeFormat = new SimpleDateFormat("HH:mm");
                this.scratchDate = new Date();
                // Needs dateFormat and scratchDate, so it must follow the two lines above.
                this.todayLabel = formatDate(System.currentTimeMillis());
                Bundle arguments = getArguments();
                this.tabIndex = arguments.getInt(ARG_INDEX_KEY);
                this.subTabIndex = arguments.getInt(ARG_SUB_INDEX_KEY);
                // The indexes read from the arguments pick the tab and then its sub-tab from
                // MediaConfig.
                this.mediaTab = config.getMediaTabs().getTab(tabIndex);
                this.subMediaTab = this.mediaTab.getSub(subTabIndex);
                this.mediaRootPath = subMediaTab.video ? config.getVideoPath() : config.getPhotoPath();
                this.pageId = (subMediaTab.local ? "LOCAL" : "REMOTE") + ":PAGE:" + tabIndex + ":" + subTabIndex;
                // One worker thread, so thumbnails download one at a time in submit order.
                // thumbnailPaths is synchronized because both this worker and the UI thread read
                // and write it.
                this.loaderExecutor = Executors.newFixedThreadPool(1);
                this.thumbnailPaths = Collections.synchronizedMap(new HashMap<String, String>());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loaderExecutor != null) {
            // shutdownNow interrupts a running thumbnail download and drops the queued ones.
            loaderExecutor.shutdownNow();
        }
    }

    public int getIdx() {
        return tabIndex;
    }

    public int getSubIdx() {
        return subTabIndex;
    }

    public MediaTab getTab() {
        return mediaTab;
    }

    public SubMediaTab getSubTab() {
        return subMediaTab;
    }


    public void setPageID(String pageID) {
        this.pageId = pageID;
    }

    public void setIdx(int idx) {
        this.tabIndex = idx;
    }

    public void setSubIdx(int subIdx) {
        this.subTabIndex = subIdx;
    }

    /**
     * Needs onCreateView to have run, since emptyMessage and emptyView are null before then.
     */
    public void showEmptyView(String message) {
        emptyMessage.setText(message);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Shares scratchDate with formatDate, so formatDate's UI-thread rule applies here as well.
     */
    public String formatFileTime(long time) {
        scratchDate.setTime(time);
        return timeFormat.format(scratchDate);
    }

    /**
     * Asks for confirmation before lockSelected runs; the cancel button only closes the dialog.
     */
    private void showLockDialog() {
        TimaDialog dialog = new TimaDialog(getContext(), R.layout.media_list_common_yes_no_dialog);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_ok) {
                    dialog.dismiss();
                    lockSelected();
                } else {
                    dialog.dismiss();
                }
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(listener);
        ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(R.string.media_note_lock_selected_files);
        ((TextView) dialog.findViewById(R.id.tv_dialog_sub_msg)).setText(R.string.media_msg_locked_files_will_move_to_locked_list);
        dialog.show();
    }

    /**
     * Asks for confirmation before unlockSelected runs; the cancel button only closes the dialog.
     */
    private void showUnlockDialog() {
        TimaDialog dialog = new TimaDialog(getContext(), R.layout.media_list_common_yes_no_dialog);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_ok) {
                    dialog.dismiss();
                    unlockSelected();
                } else {
                    dialog.dismiss();
                }
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(listener);
        ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(R.string.media_note_unlock_selected_files);
        ((TextView) dialog.findViewById(R.id.tv_dialog_sub_msg)).setText(R.string.media_msg_unlocked_files_will_move_to_normal_list);
        dialog.show();
    }

    private void showDeleteDialog() {
        // The local flag is captured when the dialog opens. The message names which side the files
        // will be deleted from.
        final boolean fromLocal = subMediaTab.local;
        TimaDialog dialog = new TimaDialog(getContext(), R.layout.media_list_common_yes_no_dialog);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_ok) {
                    dialog.dismiss();
                    deleteSelected(fromLocal);
                } else {
                    dialog.dismiss();
                }
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(listener);
        // The delete confirmation has no secondary message, so that view is hidden.
        dialog.findViewById(R.id.tv_dialog_sub_msg).setVisibility(View.GONE);
        TextView messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
        if (fromLocal) {
            messageView.setText(R.string.media_note_delete_selected_from_downloaded);
        } else {
            messageView.setText(R.string.media_note_delete_selected_from_dvr);
        }
        dialog.show();
    }

    /**
     * Follows the same flow as deleteSelected, but the progress dialog is not cancelable by the
     * usual dismiss paths. An emptied list always shows the refresh-later message.
     */
    private void lockSelected() {
        cancelRequested = false;
        List<MediaItem> items = adapter.getCheckedItems();
        mediaDataAccess.lockFiles(items, new MediaDataAccess.FilesActionListener(uiHandler) {
            TimaDialog dialog;
            TextView messageView;

            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (isAdded()) {
                    messageView.setText(getString(R.string.media_locking_is) + (items.indexOf(item) + 1) + "/" + items.size());
                }
            }

            @Override
            public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
                dialog = new TimaDialog(getContext(), R.layout.media_list_common_dialog);
                dialog.setCancelable(false);
                messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRequested = true;
                        cancelable.cancel();
                        messageView.setText(getString(R.string.media_canceling));
                    }
                });
                dialog.show();
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (isAdded()) {
                    MediaListActivity.doExitChecking(getContext());

                    adapter.removeItems(items);
                    mediaDataAccess.saveItemsCache(pageId, adapter.getAllItems());

                    showToast(getString(R.string.media_lock_succeed));
                    // Unlike delete, the empty message here does not depend on whether the sub-tab
                    // is local.
                    if (adapter.getVisibleCount() == 0) {
                        showEmptyView(getString(R.string.media_no_data_refresh_latter));
                    }
                }
            }

            @Override
            public void onActionFailed(List<MediaItem> items, List<MediaItem> succeedItems, String msg) {
                if (isAdded()) {
                    adapter.removeItems(succeedItems);
                    mediaDataAccess.saveItemsCache(pageId, adapter.getAllItems());
                    if (succeedItems.size() == 0) {
                        if (cancelRequested) {
                            showToast(getString(R.string.media_lock_canceled));
                        } else {
                            showToast(getString(R.string.media_lock_failed));
                        }
                    } else {
                        showToast(getString(R.string.media_file_locked, succeedItems.size()));
                    }
                    if (adapter.getVisibleCount() == 0) {
                        showEmptyView(getString(R.string.media_no_data_refresh_latter));
                    }
                }
            }

            @Override
            public void onActionDone() {
                if (isAdded()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void unlockSelected() {
        cancelRequested = false;
        List<MediaItem> items = adapter.getCheckedItems();
        // unlockFiles also receives this fragment; otherwise the flow matches lockSelected.
        mediaDataAccess.unlockFiles(this, items, new MediaDataAccess.FilesActionListener(uiHandler) {
            TimaDialog dialog;
            TextView messageView;

            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (isAdded()) {
                    messageView.setText(getString(R.string.media_unlocking_is) + (items.indexOf(item) + 1) + "/" + items.size());
                }
            }

            @Override
            public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
                dialog = new TimaDialog(getContext(), R.layout.media_list_common_dialog);
                dialog.setCancelable(false);
                messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRequested = true;
                        cancelable.cancel();
                        messageView.setText(getString(R.string.media_canceling));
                    }
                });
                dialog.show();
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (isAdded()) {
                    MediaListActivity.doExitChecking(getContext());

                    adapter.removeItems(items);
                    mediaDataAccess.saveItemsCache(pageId, adapter.getAllItems());

                    showToast(getString(R.string.media_unlock_succeed));
                    if (adapter.getVisibleCount() == 0) {
                        showEmptyView(getString(R.string.media_no_data_refresh_latter));
                    }
                }
            }

            @Override
            public void onActionFailed(List<MediaItem> items, List<MediaItem> succeedItems, String msg) {
                if (isAdded()) {
                    adapter.removeItems(succeedItems);
                    mediaDataAccess.saveItemsCache(pageId, adapter.getAllItems());
                    if (succeedItems.size() == 0) {
                        if (cancelRequested) {
                            showToast(getString(R.string.media_unlock_canceled));
                        } else {
                            showToast(getString(R.string.media_unlock_failed));
                        }
                    } else {
                        showToast(getString(R.string.media_file_unlocked, succeedItems.size()));
                    }
                    if (adapter.getVisibleCount() == 0) {
                        showEmptyView(getString(R.string.media_no_data_refresh_latter));
                    }
                }
            }

            @Override
            public void onActionDone() {
                if (isAdded()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Downloads the checked items without a confirmation step. On success the items stay in the
     * list, and rebinding shows their download markers.
     */
    private void downloadSelected() {
        cancelRequested = false;
        List<MediaItem> items = adapter.getCheckedItems();
        mediaDataAccess.downloadFiles(items, subMediaTab.video, new MediaDataAccess.FilesActionListener(uiHandler) {
            TimaDialog dialog;
            TextView messageView;
            ProgressBar progressBar;
            TextView progressText;

            // Each new file resets the percentage, so onSubStep then reports progress within that
            // file.
            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (isAdded()) {
                    messageView.setText(getString(R.string.media_downloding_is) + (items.indexOf(item) + 1) + "/" + items.size());
                    progressText.setText("0%");
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onSubStep(long downloaded, long total) {
                // Converts byte counts to a whole percent, e.g. 512 of 2048 bytes gives 25.
                int percent = (int) (downloaded * 100.0f / total);
                progressText.setText(percent + "%");
                progressBar.setProgress(percent);
            }

            @Override
            public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
                dialog = new TimaDialog(getContext(), R.layout.media_list_download_dialog);
                messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
                progressBar = (ProgressBar) dialog.findViewById(R.id.dialog_progress_bar);
                progressText = (TextView) dialog.findViewById(R.id.dialog_progress_text);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRequested = true;
                        cancelable.cancel();
                        messageView.setText(getString(R.string.media_canceling));
                    }
                });
                progressText.setText("0%");
                progressBar.setProgress(0);
                dialog.show();
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (isAdded()) {
                    MediaListActivity.doExitChecking(getContext());
                    // The refresh makes bind check MediaUtils again, so the downloaded marker now
                    // shows on the finished items.
                    adapter.notifyDataSetChanged();

                    showToast(getString(R.string.media_download_succeed));
                }
            }

            @Override
            public void onActionFailed(List<MediaItem> items, List<MediaItem> succeedItems, String msg) {
                if (isAdded()) {
                    // Files that did download are unchecked, so the items still checked are the
                    // ones not yet downloaded.
                    for (MediaItem item : succeedItems) {
                        item.checked = false;
                    }
                    adapter.notifyDataSetChanged();
                    if (succeedItems.size() == 0) {
                        if (cancelRequested) {
                            showToast(getString(R.string.media_download_canceled));
                        } else {
                            showToast(msg);
                        }
                    } else {
                        if (cancelRequested) {
                            showToast(getString(R.string.media_download_canceled));
                        } else {
                            showToast(msg);
                        }
                        // When some files succeeded, two toasts follow: first the cancel or error
                        // message, then the count downloaded.
                        showToast(getString(R.string.media_file_downloaded, succeedItems.size()));
                    }
                }
            }

            @Override
            public void onActionDone() {
                if (isAdded()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Handles the four action-panel buttons. Delete, lock and unlock ask for confirmation first;
     * download starts at once.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_delete) {
            showDeleteDialog();
        } else if (id == R.id.action_lock) {
            showLockDialog();
        } else if (id == R.id.action_unlock) {
            showUnlockDialog();
        } else if (id == R.id.action_download) {
            downloadSelected();
        }
    }
}
