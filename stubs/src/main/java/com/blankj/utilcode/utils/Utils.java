// Stand-in for com.blankj.utilcode.utils.Utils (AndroidUtilCode 1.3): keeps the application
// context given at start-up.
package com.blankj.utilcode.utils;

import android.content.Context;

public class Utils {

    private static Context context;

    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }
}
