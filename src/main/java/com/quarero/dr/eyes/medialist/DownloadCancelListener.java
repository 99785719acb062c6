/*
 * Handles the Cancel button of the download progress dialog the same way as for delete: it sets
 * the activity's cancelRequested flag, cancels the running task and shows the canceling message.
 */
package com.quarero.dr.eyes.medialist;

import android.view.View;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.dao.Cancelable;

class DownloadCancelListener implements View.OnClickListener {
	
	final DownloadActionListener owner;
	final Cancelable cancelable;
	
	DownloadCancelListener(DownloadActionListener owner, Cancelable cancelable) {
		this.owner = owner;
		this.cancelable = cancelable;
	}

	@Override
	public void onClick(View v) {
		owner.activity.cancelRequested = true;
		cancelable.cancel();
		owner.messageView.setText(R.string.media_canceling);
	}
}
