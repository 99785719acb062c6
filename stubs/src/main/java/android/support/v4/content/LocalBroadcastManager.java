// Stand-in for android.support.v4.content.LocalBroadcastManager (Android support library v4):
// in-process broadcasts, matched with the platform's IntentFilter.match, delivered in
// registration order.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;

    private final Handler mMainHandler;

    /** Registrations in the order they were made; guarded by itself. */
    private final List<Record> mRecords = new ArrayList<>();

    private static final class Record {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Set on unregister so a pending asynchronous delivery skips it. */
        volatile boolean dead;

        Record(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRecords) {
            mRecords.add(new Record(receiver, filter));
        }
    }

    /** Removes every registration of receiver; a null receiver is ignored. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (mRecords) {
            for (int i = mRecords.size() - 1; i >= 0; i--) {
                Record record = mRecords.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    mRecords.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for the receivers that match it now; they run on the main looper.
     * Returns false when nothing matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<Record> matched = match(intent);
        if (matched.isEmpty()) {
            return false;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, matched);
            }
        });
        return true;
    }

    /** Delivers the intent on the calling thread before returning. */
    public void sendBroadcastSync(Intent intent) {
        // Delivers only this intent; the support library's version also runs every broadcast still
        // queued by earlier sendBroadcast calls.
        deliver(intent, match(intent));
    }

    private List<Record> match(Intent intent) {
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        List<Record> matched = new ArrayList<>();
        synchronized (mRecords) {
            for (Record record : mRecords) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(record);
                }
            }
        }
        return matched;
    }

    private void deliver(Intent intent, List<Record> records) {
        for (Record record : records) {
            if (!record.dead) {
                record.receiver.onReceive(mAppContext, intent);
            }
        }
    }
}
