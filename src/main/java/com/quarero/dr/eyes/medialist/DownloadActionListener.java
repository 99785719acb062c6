/*
 * Drives the download progress dialog of the photo viewer. onPreAction builds the dialog, wires
 * its Cancel button to a DownloadCancelListener and resets progress to 0%. onStep resets progress
 * again for each file, onSubStep turns byte counts into a percentage, and onActionDone dismisses
 * the dialog. Success marks the activity's result as changed and refreshes the pager and controls
 * so the downloaded state shows.
 */
package com.quarero.dr.eyes.medialist;

import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.dao.Cancelable;
import com.quarero.dr.eyes.medialist.dao.MediaDataAccess;

import java.util.List;

class DownloadActionListener extends MediaDataAccess.FilesActionListener {
	
	TimaDialog dialog;
	TextView messageView;
	TextView progressText;
	ProgressBar progressBar;
	final PlayPhotoActivity activity;
	
	DownloadActionListener(PlayPhotoActivity activity, Handler handler) {
		super(handler);
		this.activity = activity;		
	}

	@Override
	public void onActionDone() {
		dialog.dismiss();
	}

	@Override
	public void onActionFailed(List<MediaItem> items, List<MediaItem> succeedItems, String summaryMessage) {
		// When nothing was downloaded, a cancel shows the fixed canceled text and any other
		// failure shows the summary message passed in, unlike the delete listener's fixed failure
		// text.
		if (succeedItems.size() == 0) {
			if (activity.cancelRequested) {
				activity.showToast(activity.getString(R.string.media_download_canceled));
			} else {
				activity.showToast(summaryMessage);
			}
			activity.updateControls();			
		} else {
			onActionSucceed(succeedItems);
		}
	}

	@Override
	public void onActionSucceed(List<MediaItem> items) {
		activity.resultChanged = true;
		activity.showToast(activity.getString(R.string.media_download_succeed));
		activity.photoAdapter.notifyDataSetChanged();
		activity.updateControls();
	}

	@Override
	public void onPreAction(List<MediaItem> items, Cancelable cancelable) {
		dialog = new TimaDialog(activity.activity, R.layout.media_list_download_dialog);
		dialog.setCancelable(false);
		messageView = (TextView) dialog.findViewById(R.id.tv_dialog_msg);
		progressBar = (ProgressBar) dialog.findViewById(R.id.dialog_progress_bar);
		progressText = (TextView) dialog.findViewById(R.id.dialog_progress_text);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new DownloadCancelListener(this, cancelable));
		progressText.setText("0%");
		progressBar.setProgress(0);
		dialog.show();
	}

	@Override
	public void onStep(MediaItem item, List<MediaItem> items) {
		messageView.setText(R.string.media_downloading_photo);
		progressText.setText("0%");
		progressBar.setProgress(0);
		
	}
	
	@Override
	public void onSubStep(long loaded, long total) {
		// Multiplying by 100.0f makes the division floating point before truncation, e.g. 512 of
		// 2048 bytes gives 25.
		int currentProgress = (int) (loaded * 100.0f / total);
		progressText.setText(currentProgress + "%");
		progressBar.setProgress(currentProgress);
	}
}
