/*
 * A TextView that always reports itself focused, so a title set to marquee ellipsizing keeps
 * scrolling without real input focus.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleTextView extends TextView {

    public TitleTextView(Context context) {
        super(context);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 始终视为已获得焦点
    @Override
    public boolean isFocused() {
        return true;
    }

}
