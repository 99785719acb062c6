package com.quarero.dr.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal waiting dialog: a progress indicator that the user cannot dismiss.
 */
public class BlockedDialog extends Dialog {
    public BlockedDialog(Context context) {
        super(context);
        // requestWindowFeature must run before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // With both flags off, neither back nor an outside tap closes it; only dismiss() does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
