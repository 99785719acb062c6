// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7): hands on to the working
// copy com.android.internal.widget.RecyclerView in android-all. The nested ViewHolder and Adapter
// are re-declared; Adapter fixes the hidden adapter's holder type to this ViewHolder, so the
// app's onCreateViewHolder/onBindViewHolder typed with RecyclerView.ViewHolder override it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public static final int NO_POSITION = com.android.internal.widget.RecyclerView.NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class ViewHolder extends com.android.internal.widget.RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class Adapter extends com.android.internal.widget.RecyclerView.Adapter<ViewHolder> {
    }
}
