package com.quarero.dr.eyes;

import android.content.Intent;
import android.os.Bundle;

import com.quarero.dr.common.base.TimaActivity;

/**
 * The launcher entry, also the target of App.restartApp: it opens the home screen and closes.
 */
public class BootActivity extends TimaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing right after starting the home screen keeps this entry off the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
