/*
 * Defines a full-screen video player screen and the parcelable data it is launched with: a
 * playback Config, a PlayList of PlayItem entries, and a current index. Callers use the static
 * play methods, which pack the config and list into the launch Intent; onCreate unpacks them,
 * applies each setting to a TimaPlayerNew, and plays the list's current item. Previous/next clicks
 * and playback completion move the list's index and play the new current item. While the screen is
 * open, local broadcasts from stop and updatePlayList can close it or swap in a new list.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TimaPlayerActivity extends Activity implements PlayerActionListener {

    /**
     * Both actions travel only through LocalBroadcastManager, so only a receiver registered in
     * this process by a running player screen sees them.
     */
    private static final String STOP_PLAYER_ACTION = "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER";
    private static final String UPDATE_PLAYLIST_ACTION = "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST";
    /**
     * 播放配置，类型：{@link Config}
     */
    public static final String EXT_CONFIG = "config";
    /**
     * 播放列表，类型：{@link PlayList}
     */
    public static final String EXT_PLAY_LIST = "play_list";
    /**
     * Stays null when TimaPlayerNew construction throws, which is why every lifecycle and click
     * handler checks it before use.
     */
    private TimaPlayerNew player;
    /**
     * Replaced wholesale by an update broadcast rather than edited in place, so later skips read
     * the new list and its own stored index.
     */
    private PlayList playList;
    private BroadcastReceiver receiver;
    private Config config;

    /**
     * Returns a Config holding the field defaults, ready for a caller to adjust before passing it
     * to play.
     */
    public static Config newConfig() {
        return new Config();
    }

    /**
     * 播放视频
     * @param config 配置
     * @param item 视频数据信息
     */
    public static void play(Activity activity, Config config, PlayItem item) {
        // Wraps a single item in a one-entry list, so both play variants reach the screen through
        // the same list-based extra.
        PlayList playList = new PlayList();
        playList.add(item);
        play(activity, config, playList);
    }

    /**
     * 播放视频
     * @param config 配置
     * @param playList 播放列表
     */
    public static void play(Activity activity, Config config, PlayList playList) {
        // Launched from an Activity context, so no new-task flag is needed; the Config and
        // PlayList are parcelled into the Intent and rebuilt in onCreate.
        Intent intent = new Intent(activity, TimaPlayerActivity.class);
        intent.putExtra(EXT_CONFIG, config);
        intent.putExtra(EXT_PLAY_LIST, playList);
        activity.startActivity(intent);
    }

    /**
     * 播放视频
     * @param item 视频数据信息
     */
    public static void play(Activity activity, PlayItem item) {
        play(activity, newConfig(), item);
    }

    /**
     * 停止播放器
     */
    public static void stop(Context context) {
        // Has no effect if no player screen is running, since nothing is registered for the action
        // then.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(STOP_PLAYER_ACTION));
    }

    /**
     * 动态更新播放列表
     * @param context 上下文
     * @param playList 播放列表
     */
    public static void updatePlayList(Context context, PlayList playList) {
        // The list is parcelled, so the running screen receives a copy; later changes to the
        // caller's object do not reach it.
        Intent intent = new Intent(UPDATE_PLAYLIST_ACTION);
        intent.putExtra(EXT_PLAY_LIST, playList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tima_player);
        Intent intent = getIntent();
        // 加载配置
        config = intent.getParcelableExtra(EXT_CONFIG);
        // 获取播放列表
        playList = intent.getParcelableExtra(EXT_PLAY_LIST);
        // A launch without either extra, for example an Intent built by hand, closes the screen
        // right after a short message.
        if (config == null || playList == null) {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // If construction fails, the screen shows the toast and closes, before a receiver exists.
        try {
            player = new TimaPlayerNew(this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.not_support, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        player.setActionListener(this);
        player.volumeAndBrightness(config.enableMore);
        player.setRetryTime(config.defaultRetryTime);
        player.gesture(config.enableGesture);
        player.setFullScreenOnly(config.fullScreenOnly);
        player.setShowNavIcon(config.enableNavIcon);
        player.preNext(config.enablePreNext);
        // A Config whose scaleType was set to null or empty still gets the same fitParent default
        // the field starts with.
        player.setScaleType(TextUtils.isEmpty(config.scaleType) ? "fitParent" : config.scaleType);
        // 设置播放完成监听
        player.onComplete(new Runnable() {
            @Override
            public void run() {
                // 如果开启了自动下一个则执行
                if (config.enableAutoNext && player != null) {
                    // Auto-next wraps at the end of the list, so a one-item list replays the same
                    // item after each completion.
                    player.refresh();
                    playItem(playList.next());
                }
            }
        });
        // 添加播放器控制广播接收器
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matches on the action strings, which both came from the filter registered below.
                switch (intent.getAction()) {
                    case STOP_PLAYER_ACTION:
                        // 停止播放器
                        finish();
                        break;
                    // Only the list is swapped; the video now playing keeps going until the next
                    // skip or completion reads from the new list.
                    case UPDATE_PLAYLIST_ACTION:
                        // 更新视频数据源
                        playList = intent.getParcelableExtra(EXT_PLAY_LIST);
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered only after the player was built, so the receiver is live just while a usable
        // player exists.
        IntentFilter filter = new IntentFilter(STOP_PLAYER_ACTION);
        filter.addAction(UPDATE_PLAYLIST_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // 准备播放
        playItem(playList.current());
    }

    /**
     * 播放视频
     * @param item 视频数据信息
     */
    private void playItem(PlayItem item) {
        // A null item means the list is empty, because current, next and previous return null only
        // when it has no items; the screen then closes.
        if (player == null || item == null) {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The title is set before play starts the stream for the item's url.
        player.setTitle(item.title);
        player.play(item.url);
    }

    @Override
    public void onBackPressed() {
        // When the player reports that it handled back itself, the activity stays open.
        if (player != null && player.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Pause and resume are forwarded so playback follows the activity's visibility.
            player.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (player != null) {
            // The player is told to release its resources as the activity is destroyed.
            player.onDestroy();
        }
    }

    @Override
    public void onPreviousClicked() {
        if (player != null) {
            // Refresh runs before the next item's title and url are handed to the player, as in
            // the completion callback.
            player.refresh();
            playItem(playList.previous());
        }
    }

    @Override
    public void onNextClicked() {
        if (player != null) {
            player.refresh();
            // Next wraps from the last item to the first; with three items at index 2 it moves to
            // index 0.
            playItem(playList.next());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for changes the activity is declared to handle itself; otherwise
        // the activity is recreated and onCreate runs again.
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
        // 横屏时隐藏系统ui
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape switches to immersive mode; any other orientation restores the bars.
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    // 隐藏系统ui
    private void hideSystemUi() {
        // Immersive sticky mode needs API 19, so older devices keep their system bars; the layout
        // flags let content extend under the bars so it does not resize when they briefly
        // reappear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // 显示系统ui
    private void showSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Replaces the whole visibility value, clearing every flag set by hideSystemUi.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 播放items类
     */
    public static class PlayItem implements Parcelable {

        /**
         * 播放地址
         */
        public String url;
        /**
         * 播放标题
         */
        public String title;

        public PlayItem(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written and read in the same order, url then title; a null string is
            // written and read back as null.
            dest.writeString(this.url);
            dest.writeString(this.title);
        }

        protected PlayItem(Parcel in) {
            this.url = in.readString();
            this.title = in.readString();
        }

        public static final Parcelable.Creator<PlayItem> CREATOR = new Parcelable.Creator<PlayItem>() {
            @Override
            public PlayItem createFromParcel(Parcel source) {
                return new PlayItem(source);
            }

            @Override
            public PlayItem[] newArray(int size) {
                return new PlayItem[size];
            }
        };
    }

    /**
     * 播放列表类
     */
    public static class PlayList implements Parcelable {
        /**
         * The add, clear and navigation methods all synchronize on the list instance, so index
         * moves and item changes do not interleave.
         */
        protected List<PlayItem> items;
        /**
         * May hold any value, including one outside the item range, after setCurrentIdx or
         * parcelling; current pulls it back into range when it reads.
         */
        protected int index;

        public PlayList() {
            this.items = new ArrayList<>();
            this.index = 0;
        }

        /**
         * 增加播放项到播放列表
         * @param playItem 播放项数据对象
         */
        public synchronized void add(PlayItem playItem) {
            items.add(playItem);
        }

        /**
         * 增加播放项到播放列表
         * @param url 播放地址
         * @param title 播放标题
         */
        public synchronized void add(String url, String title) {
            items.add(new PlayItem(url, title));
        }

        /**
         * 增加播放播放项到播放列表
         * @param playItems 播放项数据对象列表
         */
        public synchronized void addAll(List<PlayItem> playItems) {
            items.addAll(playItems);
        }

        /**
         * 清除播放列表
         */
        public synchronized void clear() {
            items.clear();
        }

        /**
         * 获取播放项前一项数据
         * @return 返回播放数据项
         */
        private synchronized PlayItem previous() {
            int size = items.size();
            // Moving back from the first item wraps to the last; with three items, index 0 becomes
            // 2. On an empty list the index becomes -1 and current returns null.
            if (index <= 0) {
                index = size - 1;
            } else {
                index--;
            }
            return current();
        }

        /**
         * 获取播放项后一项数据
         * @return 返回播放数据项
         */
        private synchronized PlayItem next() {
            int size = items.size();
            // On an empty list size - 1 is -1, so the index resets to 0 and current returns null.
            if (index >= size - 1) {
                index = 0;
            } else {
                index++;
            }
            return current();
        }

        /**
         * 获取当前播放项数据
         * @return 返回播放数据项
         */
        private synchronized PlayItem current() {
            // Clamping writes the corrected index back, so setCurrentIdx(5) on a three-item list
            // leaves the index at 2 after this call.
            int size = items.size();
            if (size == 0) {
                return null;
            }
            if (index < 0) {
                index = 0;
            } else if (index > size - 1) {
                index = size - 1;
            }
            return items.get(index);
        }

        /**
         * 设置播放索引值
         * @param index 索引值
         */
        public synchronized void setCurrentIdx(int index) {
            // No range check here; an out-of-range value is corrected only when current next reads
            // it.
            this.index = index;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Items go first and the index last, matching the read order in the parcel
            // constructor.
            dest.writeTypedList(this.items);
            dest.writeInt(this.index);
        }

        protected PlayList(Parcel in) {
            // The list is rebuilt with the PlayItem creator, so the receiving side gets new
            // PlayItem objects.
            this.items = in.createTypedArrayList(PlayItem.CREATOR);
            this.index = in.readInt();
        }

        public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {
            @Override
            public PlayList createFromParcel(Parcel source) {
                return new PlayList(source);
            }

            @Override
            public PlayList[] newArray(int size) {
                return new PlayList[size];
            }
        };
    }

    /**
     * 播放器配置类
     */
    public static class Config implements Parcelable {
        /**
         * 当前视频源是否是直播流，false：不是
         */
        public boolean enableLive = false;
        /**
         * 是否启用音频，默认true
         */
        public boolean enableAudio = true;
        /**
         * 是否开启手势：true开启；false关闭
         */
        public boolean enableGesture = true;
        /**
         * 播放结束后是否自动播放播放列表中的下一项，默认true
         */
        public boolean enableAutoNext = true;
        /**
         * 是否显示导航图标，默认true
         */
        public boolean enableNavIcon = true;
        /**
         * 是否显示前一个,后一个按钮，默认true
         */
        public boolean enablePreNext = true;
        /**
         * 是否允许音量和亮度调节，默认true
         */
        public boolean enableMore = true;
        /**
         * 重连计时毫秒数，默认5000
         */
        public long defaultRetryTime = 5000;
        /**
         * 缩放类型，默认fitParent
         */
        public String scaleType = "fitParent";
        /**
         * 是否只允许全屏，true：是，false：不是
         */
        public boolean fullScreenOnly = false;

        public Config() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Booleans are stored as one byte each, and the parcel constructor reads any nonzero
            // byte as true.
            dest.writeByte(this.enableLive ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableAudio ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableGesture ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableAutoNext ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableNavIcon ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enablePreNext ? (byte) 1 : (byte) 0);
            dest.writeByte(this.enableMore ? (byte) 1 : (byte) 0);
            dest.writeLong(this.defaultRetryTime);
            dest.writeString(this.scaleType);
            dest.writeByte(this.fullScreenOnly ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads must follow writeToParcel's order exactly; a new field has to be added at the same
         * position in both, or every later field is read wrongly.
         */
        protected Config(Parcel in) {
            this.enableLive = in.readByte() != 0;
            this.enableAudio = in.readByte() != 0;
            this.enableGesture = in.readByte() != 0;
            this.enableAutoNext = in.readByte() != 0;
            this.enableNavIcon = in.readByte() != 0;
            this.enablePreNext = in.readByte() != 0;
            this.enableMore = in.readByte() != 0;
            this.defaultRetryTime = in.readLong();
            // scaleType can come back null if it was written as null, which onCreate replaces with
            // fitParent.
            this.scaleType = in.readString();
            this.fullScreenOnly = in.readByte() != 0;
        }

        public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel source) {
                return new Config(source);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }
}
