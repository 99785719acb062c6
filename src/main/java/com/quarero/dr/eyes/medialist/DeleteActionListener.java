/*
 * Reacts to the progress of a delete run in the photo viewer. onPreAction opens a non-cancelable
 * dialog whose Cancel button gets a DeleteCancelListener, onStep updates its message, and
 * onActionDone dismisses it. On success the deleted items are removed from the pager, and the
 * viewer then either reselects the page now showing or leaves the screen when no photos remain. A
 * failure with no deleted item shows a canceled or failed toast, chosen by the activity's
 * cancelRequested flag. dialog and messageView exist only after onPreAction, so the other
 * callbacks rely on it running first.
 */
package com.quarero.dr.eyes.medialist;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.dao.Cancelable;
import com.quarero.dr.eyes.medialist.dao.MediaDataAccess;

import java.util.List;

class DeleteActionListener extends MediaDataAccess.FilesActionListener {
	
	TimaDialog dialog;
	TextView messageView;
	final PlayPhotoActivity activity;
	final List selectedItems;
	
	DeleteActionListener(PlayPhotoActivity activity, Handler handler, List items) {
		super(handler);
		this.activity = activity;
		selectedItems = items;
	}

	@Override
	public void onActionDone() {
		dialog.dismiss();
	}

	@Override
	public void onActionFailed(List<MediaItem> items, List<MediaItem> succeedItems, String summaryMessage) {
		// A partial failure still counts the deleted items as a success, so they leave the list
		// too.
		if (succeedItems.size() == 0) {
			if (activity.cancelRequested) {
				activity.showToast(activity.getString(R.string.media_delete_canceled));
			} else {
				activity.showToast(activity.getString(R.string.media_delete_failed));
			}
		} else {
			onActionSucceed(succeedItems);
		}
		activity.updateControls();
	}

	@Override
	public void onActionSucceed(List<MediaItem> items) {
		activity.resultChanged = true;
		activity.showToast(activity.getString(R.string.media_delete_succeed));
		activity.photoAdapter.removeItems(items);
		activity.items.removeAll(items);
		if (activity.photoAdapter.getCount() > 0) {
			activity.currentPosition = activity.viewPager.getCurrentItem();
			activity.currentItem = activity.items.get(activity.currentPosition);
			activity.updateControls();
		} else {
			activity.onBackPressed();
		}
	}

	@Override
	public void onPreAction(List<MediaItem> items, Cancelable cancelable) {
		dialog = new TimaDialog(activity.activity, R.layout.media_list_common_dialog);
		dialog.setCancelable(false);
		messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new DeleteCancelListener(this, cancelable));
		dialog.show();
	}


	@Override
	public void onStep(MediaItem item, List<MediaItem> items) {
		messageView.setText(R.string.media_deleting_photo);
	}

}
