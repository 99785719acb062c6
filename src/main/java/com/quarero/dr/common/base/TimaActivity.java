package com.quarero.dr.common.base;

import android.app.Activity;

/**
 * Common base of the app's screens. Each screen sets its own content view and draws its own title
 * bar, so nothing is added here.
 */
public class TimaActivity extends Activity {
}
