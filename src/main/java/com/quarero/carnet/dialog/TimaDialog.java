/*
 * Shows a non-cancelable Android dialog with a title area, a message or custom content area, and
 * up to three bottom buttons. The one-argument constructor inflates the generic layout, looks up
 * its views and sends clicks from all three buttons to onClick, which calls the listener stored
 * for that button with index 0, 1 or 2. The buildDialog overloads all pass through configure: it
 * shows or hides the top area, title and message, then setupButtons chooses which buttons appear
 * and gives them left, middle, right or single backgrounds. The constructor that takes a resource
 * ID does not look up views or bind clicks, so members that use the view fields need the first
 * constructor.
 */
package com.quarero.carnet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Handles its own button clicks as a View.OnClickListener, while the unqualified OnClickListener
 * fields below are the dialog-style listeners that receive the dialog and a button index.
 */
public class TimaDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Kept so the content-view methods can inflate layouts after construction.
     */
    private Context context;

    private LinearLayout rootLayout;
    private LinearLayout topLayout;
    private LinearLayout titleLayout;
    private TextView titleText;
    private View titleLine;
    private LinearLayout contentLayout;
    private TextView messageText;
    private LinearLayout bottomLayout;
    private Button button1;
    private Button button2;
    private Button button3;

    /**
     * Each stays null until setupButtons or the matching setButtonN assigns it; onClick skips a
     * null listener, so that button does nothing when clicked.
     */
    private OnClickListener listener1;
    private OnClickListener listener2;
    private OnClickListener listener3;

    public TimaDialog(Context context) {

        super(context, R.style.dialogTheme);
        this.context = context;
        setContentView(R.layout.tima_dialog_generic);
        // The back key and outside touches do not dismiss the dialog, so a button listener or the
        // caller has to close it.
        setCancelable(false);
        // Must run after setContentView, because findViewById searches only the content that has
        // been set; bindClickListeners then depends on the buttons found here.
        initViews();
        bindClickListeners();
    }

    /**
     * 自定义Dialog View的构造方法
     *
     * @param context
     * @param resourceID
     */
    public TimaDialog(Context context, int resourceID) {

        super(context, R.style.dialogTheme);
        this.context = context;
        // Only the layout is set here; view lookup and click binding are skipped, so every view
        // field stays null on this path.
        setContentView(resourceID);
        setCancelable(false);
    }

    private int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5F);
    }


    /**
     * Returns this so a caller can chain show() after a buildDialog overload.
     */
    private TimaDialog configure(CharSequence title,
                                 CharSequence message,
                                 CharSequence text1, OnClickListener listener1,
                                 CharSequence text2, OnClickListener listener2,
                                 CharSequence text3, OnClickListener listener3) {

        // When both title and message are null, the top area is hidden and the title and message
        // views keep whatever the layout gave them.
        if (titleAndMessageIsExist(title, message)) {
            setTitle(title);
            setMessage(message);
        }

        setupButtons(text1, listener1, text2, listener2, text3, listener3);
        return this;
    }

    private void initViews() {

        rootLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_root);
        topLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_top);
        titleLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_title);
        titleText = (TextView) findViewById(R.id.dialog_generic_htv_title);
        titleLine = findViewById(R.id.dialog_generic_view_titleline);
        contentLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_content);
        messageText = (TextView) findViewById(R.id.dialog_generic_htv_message);

        bottomLayout = (LinearLayout) findViewById(R.id.dialog_generic_layout_bottom);
        button1 = (Button) findViewById(R.id.dialog_generic_btn_button1);
        button2 = (Button) findViewById(R.id.dialog_generic_btn_button2);
        button3 = (Button) findViewById(R.id.dialog_generic_btn_button3);

        // The null check lets this run against a layout that has no root view with that ID.
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        }

        // The line under the title is visible by default; setTitleLineVisibility can change it
        // later.
        setTitleLineVisibility(View.VISIBLE);
    }


    /**
     * A slot counts as present when its text or its listener is non-null, which is looser than
     * setButtonN and buttonIsExist, both of which need both values. A present slot with null text
     * shows a button with empty text.
     */
    private void setupButtons(
            CharSequence text1, OnClickListener listener1,
            CharSequence text2, OnClickListener listener2,
            CharSequence text3, OnClickListener listener3) {
        int count = 0;
        if (text1 != null || listener1 != null) {
            count++;
        }
        if (text2 != null || listener2 != null) {
            count++;
        }
        if (text3 != null || listener3 != null) {
            count++;
        }

        // With a count of zero, nothing is changed, so the bottom area and buttons keep their
        // current visibility.
        if (count > 0) {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        // A single button takes the full-width background, whichever slot it came from; for
        // example, only text2 gives a visible button2 and hides buttons 1 and 3.
        if (count == 1) {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            if (text1 != null || listener1 != null) {
                button1.setBackgroundResource(R.drawable.btn_sure_normal_new);
                button1.setVisibility(View.VISIBLE);
                button1.setText(text1);
                this.listener1 = listener1;
            } else if (text2 != null || listener2 != null) {
                button2.setBackgroundResource(R.drawable.btn_sure_normal_new);
                button2.setVisibility(View.VISIBLE);
                button2.setText(text2);
                this.listener2 = listener2;
            } else if (text3 != null || listener3 != null) {
                button3.setBackgroundResource(R.drawable.btn_sure_normal_new);
                button3.setVisibility(View.VISIBLE);
                button3.setText(text3);
                this.listener3 = listener3;
            }
        } else if (count == 2) {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            boolean ifButton1IsEmpty = true;
            if (text1 != null || listener1 != null) {
                ifButton1IsEmpty = false;
                button1.setBackgroundResource(R.drawable.btn_left_normal_new);
                button1.setVisibility(View.VISIBLE);
                button1.setText(text1);
                this.listener1 = listener1;
            }
            if (text2 != null || listener2 != null) {
                if (ifButton1IsEmpty) {
                    button2.setBackgroundResource(R.drawable.btn_left_normal_new);
                    button2.setVisibility(View.VISIBLE);
                    button2.setText(text2);
                    this.listener2 = listener2;
                } else {
                    button2.setBackgroundResource(R.drawable.btn_right_normal_new);
                    button2.setVisibility(View.VISIBLE);
                    button2.setText(text2);
                    this.listener2 = listener2;
                }
            }
            if (text3 != null || listener3 != null) {
                button3.setBackgroundResource(R.drawable.btn_right_normal_new);
                button3.setVisibility(View.VISIBLE);
                button3.setText(text3);
                this.listener3 = listener3;
            }
        } else if (count == 3) {
            button1.setBackgroundResource(R.drawable.btn_left_normal_new);
            button1.setVisibility(View.VISIBLE);
            button1.setText(text1);
            this.listener1 = listener1;
            button2.setBackgroundResource(R.drawable.btn_middle_normal_new);
            button2.setVisibility(View.VISIBLE);
            button2.setText(text2);
            this.listener2 = listener2;
            button3.setBackgroundResource(R.drawable.btn_right_normal_new);
            button3.setVisibility(View.VISIBLE);
            button3.setText(text3);
            this.listener3 = listener3;
        }
    }

    /**
     * 为按钮添加点击事件
     */
    private void bindClickListeners() {
        // One handler serves all three buttons and tells them apart by view ID in onClick.
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
    }

    /**
     * 创建最简单的提示对话框
     *
     * @param title
     * @param message
     */
    public TimaDialog buildDialog(String title, String message) {

        // With no buttons, setupButtons leaves the button row untouched.
        return configure(title, message,
                null, null,
                null, null,
                null, null
        );
    }

    /**
     * 创建标准的提示对话框
     *
     * @param title
     * @param message
     * @param text1
     * @param listener1
     */
    public TimaDialog buildDialog(String title, String message, CharSequence text1,
                                  OnClickListener listener1) {

        return configure(title, message, text1, listener1,
                null, null,
                null, null
        );
    }

    /**
     * 创建经典提示对话框
     *
     * @param title
     * @param message
     * @param text1
     * @param listener1
     * @param text2
     * @param listener2
     */
    public TimaDialog buildDialog(String title, String message, CharSequence text1,
                                  OnClickListener listener1, CharSequence text2,
                                  OnClickListener listener2) {

        return configure(title, message, text1, listener1, text2, listener2, null, null);
    }

    /**
     * 创建可以有三个按钮的对话框, 按钮根据没一个按钮的Text和点击事件的处理是否为空来出现
     *
     * @param title
     * @param message
     * @param text1
     * @param listener1
     * @param text2
     * @param listener2
     * @param text3
     * @param listener3
     */
    public TimaDialog buildDialog(String title, String message, CharSequence text1, OnClickListener listener1,
                                  CharSequence text2, OnClickListener listener2, CharSequence text3, OnClickListener listener3) {
        return configure(title, message, text1, listener1, text2, listener2, text3, listener3);
    }

    /**
     * 检查按钮是否存在, 若存在则返回true, 否则返回false
     *
     * @param text1
     * @param listener1
     * @param text2
     * @param listener2
     * @param text3
     * @param listener3
     * @return boolean
     */
    public boolean buttonIsExist(CharSequence text1, OnClickListener listener1, CharSequence text2,
                                 OnClickListener listener2, CharSequence text3, OnClickListener listener3) {

        boolean flag = false;

        // A slot counts only when both its text and its listener are non-null. The method also
        // sets the visibility of the bottom area as a side effect, not just the return value.
        if ((text1 != null && listener1 != null) ||
                (text2 != null && listener2 != null) ||
                (text3 != null && listener3 != null)) {

            bottomLayout.setVisibility(View.VISIBLE);
            flag = true;
        } else {

            bottomLayout.setVisibility(View.GONE);
        }

        return flag;
    }

    @Override
    public void onClick(View view) {

        // The index passed to a listener is 0, 1 or 2 for button1, button2 or button3. The dialog
        // is not dismissed here; a listener has to do that itself if needed.
        int id = view.getId();

        if (id == R.id.dialog_generic_btn_button1) {

            if (listener1 != null) {

                listener1.onClick(this, 0);
            }
        } else if (id == R.id.dialog_generic_btn_button2) {

            if (listener2 != null) {

                listener2.onClick(this, 1);
            }
        } else if (id == R.id.dialog_generic_btn_button3) {

            if (listener3 != null) {

                listener3.onClick(this, 2);
            }
        }
    }

    /**
     * 对话框之第一个按钮的文本和监听器
     *
     * @param text      按钮显示的文本
     * @param listener1 按钮的监听器
     */
    public void setButton1(CharSequence text, OnClickListener listener1) {

        // Needs both values. Otherwise only the button is hidden: the earlier listener and the
        // bottom area's visibility are left as they were. The background is not changed either, so
        // it keeps whatever setupButtons assigned.
        if (text != null && listener1 != null) {

            bottomLayout.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button1.setText(text);
            this.listener1 = listener1;

        } else {

            button1.setVisibility(View.GONE);
        }
    }

    /**
     * 设置Dialog第一个按钮的背景图
     */
    public void setButton1Background(int resId) {
        button1.setBackgroundResource(resId);

    }

    /**
     * 设置button1的背景样式
     *
     * @param drawable
     */
    public void setButton1BackgroundResource(int drawable) {
        button1.setBackgroundResource(drawable);
    }

    /**
     * 设置button1是否能够被点击
     *
     * @param isEnabled
     */
    public void setButton1Clickable(boolean isEnabled) {
        // This affects only whether clicks are handled, not the enabled state or how the button
        // looks.
        button1.setClickable(isEnabled);
    }

    /**
     * 设置Dialog第一个按钮的文本内容
     */
    public void setButton1Text(CharSequence text) {

        button1.setText(text);
    }

    /**
     * 添加第二个按钮
     *
     * @param text
     * @param listener2
     */
    public void setButton2(CharSequence text, OnClickListener listener2) {

        // Same rules as setButton1: both values are needed, and a failed call only hides button2.
        if (text != null && listener2 != null) {

            bottomLayout.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button2.setText(text);
            this.listener2 = listener2;
        } else {
            button2.setVisibility(View.GONE);
        }
    }

    /**
     * 设置Dialog第二个按钮的背景图
     */
    public void setButton2Background(int resId) {

        button2.setBackgroundResource(resId);
    }

    public void setButton2Clickable(boolean isEnabled) {
        button2.setClickable(isEnabled);
    }

    public void setButton2Text(CharSequence text) {

        button2.setText(text);
    }

    public void setButton3(CharSequence text, OnClickListener listener3) {

        // Same rules as setButton1, applied to button3.
        if (text != null && listener3 != null) {

            bottomLayout.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button3.setText(text);
            this.listener3 = listener3;
        } else {
            button3.setVisibility(View.GONE);
        }
    }

    /**
     * 设置Dialog第三个按钮的背景图
     */
    public void setButton3Background(int resId) {

        button3.setBackgroundResource(resId);
    }

    public void setButton3Clickable(boolean isEnabled) {
        button3.setClickable(isEnabled);
    }

    public void setButton3Text(CharSequence text) {

        button3.setText(text);
    }

    public void setContentGravity(int gravity) {
        // Moves only the message text; views added with the content-view methods are not affected.
        messageText.setGravity(gravity);
    }

    public void setContentTextSize(float size) {
        // TextView reads this plain float size as scaled pixels.
        messageText.setTextSize(size);
    }

    public void setDialogContentView(int resId) {
        // Inflating with no parent drops the root's XML layout parameters, so the view gets
        // LinearLayout defaults. Removing the existing children also takes out the message view,
        // so a later setMessage still shows or hides the content area, but its text no longer
        // appears.
        View view = LayoutInflater.from(this.context).inflate(resId, null);
        if (this.contentLayout.getChildCount() > 0) {
            this.contentLayout.removeAllViews();
        }
        this.contentLayout.addView(view);
    }

    /**
     * 可以自定控件的大小
     *
     * @param resID
     * @param params
     */
    public void setDialogContentView(int resID, LinearLayout.LayoutParams params) {
        // Same as the single-argument version, except the caller's params size the inflated view
        // inside the content area.
        View view = LayoutInflater.from(this.context).inflate(resID, null);
        if (this.contentLayout.getChildCount() > 0) {
            this.contentLayout.removeAllViews();
        }
        this.contentLayout.addView(view, params);
    }

    /**
     * 自定消息
     *
     * @param message
     */
    public void setMessage(CharSequence message) {

        // A null message hides the whole content area, including any custom view put there.
        if (message != null) {

            contentLayout.setVisibility(View.VISIBLE);
            messageText.setText(message);
        } else {

            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 用于设置的Dialog的内容View
     *
     * @param contentView
     * @param contentGroup
     * @param data
     * @param def
     */
    public void setSettingsDialogContentView(View contentView, RadioGroup contentGroup, List<String> data, int def) {

        // Null or empty data leaves the content area and the group unchanged. The radio buttons go
        // into contentGroup, and contentView is what gets shown, so contentGroup has to be inside
        // contentView for the items to be visible.
        if (data != null && data.size() >= 1) {
            for (int i = 0; i < data.size(); i++) {

                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.common_radiobutton_item, null);
                RadioButton radioButton = (RadioButton) itemLayout.findViewById(R.id.rb_item);
                // The button is detached from the template it was inflated with, because a view
                // that already has a parent cannot be added to the group.
                itemLayout.removeView(radioButton);
                // Each ID equals the item's list index, so the group's checked ID maps straight
                // back to data. If def is outside 0 to size-1, no item starts checked.
                radioButton.setId(i);
                radioButton.setText(data.get(i));
                if (i == def) {
                    radioButton.setChecked(true);
                }

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                // The dimension resource is already scaled to pixels for the screen's density.
                int dimensionPx = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_item_padding);
                // Every item gets a top margin, and the last one also gets a bottom margin. With
                // three items, items 0 and 1 get top only and item 2 gets both; a single item gets
                // both.
                if (data.size() != 1 && i != data.size() - 1) {
                    params.setMargins(0, dimensionPx, 0, 0);
                } else {
                    params.setMargins(0, dimensionPx, 0, dimensionPx);
                }

                contentGroup.addView(radioButton, params);
            }

            // Replaces anything already in the content area, including the message view, with the
            // caller's content view.
            if (this.contentLayout.getChildCount() > 0) {
                this.contentLayout.removeAllViews();
            }

            this.contentLayout.addView(contentView);
        }
    }

    @Override
    public void setTitle(CharSequence title) {

        // This overrides Dialog.setTitle and writes into the layout's title view, not the window
        // title. A null title hides the title row.
        if (title != null) {

            titleLayout.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {

            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置标题下面的线
     *
     * @param flag
     */
    public void setTitleLineVisibility(int flag) {
        // Takes a View visibility constant: VISIBLE, INVISIBLE or GONE.
        titleLine.setVisibility(flag);
    }

    /**
     * 判断标题和内容是否存在
     *
     * @param title
     * @param message
     * @return
     */
    public boolean titleAndMessageIsExist(CharSequence title, CharSequence message) {

        boolean flag = false;

        // The top area is hidden only when both values are null; if either is present it is shown,
        // and the method returns true.
        if (title == null && message == null) {

            topLayout.setVisibility(View.GONE);
        } else {

            topLayout.setVisibility(View.VISIBLE);
            flag = true;
        }

        return flag;
    }
}
