/*
 * Abstract base for settings screens. On creation it loads the id/text tables from DefaultConfig
 * and creates a SettingProxy with this activity as its listener. It then waits until TimaSettings
 * reports that all settings are fetched before calling the subclass hook onSettingsReady. A
 * main-thread Handler is the only route by which the background poll timer shows or dismisses the
 * blocking wait dialog and triggers loading. preCallAPI and afterCallAPI wrap each setting request
 * in that same dialog, and ResultCallback turns a request's outcome into a UI-thread refresh plus
 * a toast. Helper dialogs collect text, a password or a radio choice, and a disconnect broadcast
 * closes the screen.
 */
package com.quarero.dr.eyes.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.setting.config.DefaultConfig;
import com.quarero.dr.eyes.setting.proxy.SettingProxy;
import com.quarero.dr.eyes.setting.proxy.SettingProxyListener;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.ToastUtil;
import com.quarero.dr.view.BlockedDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置界面基类
 */
public abstract class SettingsBaseActivity extends TimaActivity implements View.OnClickListener,
        SettingProxyListener {
    private static final String TAG = "SettingsBaseActivity.java";
    protected DefaultConfig config; // 下表-值匹配文件
    protected Activity activity;
    /**
     * Created in onCreate with this activity as its listener, so preCallAPI and afterCallAPI below
     * receive its request callbacks.
     */
    protected SettingProxy settingProxy;
    private BlockedDialog blockedDialog;

    /**
     * Used as both the first delay and the period of the readiness poll, so the first check runs
     * 400 ms after loadSettingsWhenReady.
     */
    private final int POLL_DELAY_MS = 400;
    /**
     * These three negative message codes are handled only by the Handler built in onCreate; any
     * other what value falls through to default and is ignored.
     */
    private final int MSG_SHOW_DIALOG = -1; // 显示等待Dialog
    private final int MSG_DISMISS_DIALOG = -2; // 关闭等待Dialog
    private final int MSG_LOAD_SETTINGS = -3; // 回调已设置值
    private BroadcastReceiver disconnectReceiver;
    /**
     * Non-null only once polling has started; cancelled by the poll task itself when settings are
     * ready, or in onDestroy.
     */
    private Timer timer;
    /**
     * Bound to the main looper in onCreate, so messages sent from the Timer thread are handled on
     * the UI thread.
     */
    private Handler handler;

    /**
     * The isShowing check keeps repeated requests from preCallAPI and the poll from showing the
     * dialog twice; nothing is shown once the activity is finishing.
     */
    private void showBlockedDialog() {
        if (!isFinishing() && !blockedDialog.isShowing())
            blockedDialog.show();
    }

    private void dismissBlockedDialog() {
        if (!isFinishing())
            blockedDialog.dismiss();
    }

    /**
     * Shows a one-field input dialog prefilled with defaultStr; the callback gets the field text
     * on either button, and the dialog closes itself before calling back.
     */
    protected void showTextInputDialog(String title, String defaultStr, String hint,
            final String notEmptyNote, final InputCallback callback) {
        final TimaDialog dialog = new TimaDialog(this, R.layout.settings_text_input_dialog);
        TextView titleTv = dialog.findViewById(R.id.tv_dialog_text_title);
        final EditText editText = dialog.findViewById(R.id.et_dialog_text);
        TextView hintTv = dialog.findViewById(R.id.tv_dialog_text_hit);
        titleTv.setText(title);
        editText.setText(defaultStr);
        // Places the cursor after the prefilled text; skipped for a null or empty defaultStr,
        // since defaultStr.length() would throw on null.
        if (!TextUtils.isEmpty(defaultStr))
            editText.setSelection(defaultStr.length());
        hintTv.setText(hint);

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnSure = dialog.findViewById(R.id.btn_sure);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel still reports whatever the user has typed, not defaultStr.
                callback.onCancel(editText.getText().toString());
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // Empty input is rejected only when a notEmptyNote is given. With a null or empty
                // note, an empty string reaches onConfirm. On rejection the dialog stays open.
                if (!TextUtils.isEmpty(notEmptyNote) && TextUtils.isEmpty(text)) {
                    ToastUtil.showToast(SettingsBaseActivity.this, notEmptyNote);
                    return;
                }
                dialog.dismiss();
                callback.onConfirm(editText.getText().toString());
            }
        });
        Window window = dialog.getWindow();
        // Opens the soft keyboard together with the dialog so the user can type at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    protected void showRadioDialog(String title, List<String> radioNames, int checkedIndex,
            final OptionSelectListener listener, DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnClickListener sureListener) {
        // A null or empty option list shows no dialog at all, and no listener is called.
        if (radioNames == null || radioNames.size() == 0)
            return;
        TimaDialog dialogNormal = new TimaDialog(activity).buildDialog(title,
                "", getString(R.string.dialog_cancel), cancelListener, getString(R.string.dialog_ok),
                sureListener);

        View dialogCommon = LayoutInflater.from(activity).inflate(
                R.layout.settings_radiobutton_dialog_common,
                null);
        RadioGroup radioGroup = dialogCommon.findViewById(R.id.rg_container);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Passes on the id that RadioGroup reports for the newly checked button, on every
                // change, before OK or Cancel is pressed.
                listener.onSelected(id);
            }
        });

        // TimaDialog builds the radio buttons from radioNames into radioGroup and marks
        // checkedIndex as selected.
        dialogNormal.setSettingsDialogContentView(dialogCommon, radioGroup, radioNames,
                checkedIndex);
        dialogNormal.show();
    }

    /**
     * 设置监听
     *
     * @param views View列表
     */
    protected void setClickListeners(View... views) {
        // Null entries are skipped, so subclasses can pass views that a given layout may not
        // contain.
        for (View view : views) {
            if (view != null)
                view.setOnClickListener(this);
        }
    }

    @Override
    public void afterCallAPI() {
        // 延迟500毫秒关闭等待Dialog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissBlockedDialog();
            }
        }, 500);
    }

    /**
     * Subclass hook that fills views from the current settings. It runs on the main thread:
     * directly when settings are already fetched, on each 400 ms poll tick while waiting, and
     * again after every ResultCallback outcome, so it must cope with repeated calls.
     */
    protected abstract void onSettingsReady();

    /**
     * 密码输入
     *
     * @param title 标题
     * @param pwdHint 密码提示
     * @param confirmHint 确认密码提示
     * @param emptyNote 密码为空提示
     * @param callback 回调
     */
    protected void showPasswordInputDialog(String title, String pwdHint, String confirmHint, final String emptyNote, final InputCallback callback) {
        // Two-field password dialog. The callback's onConfirm receives the password only after
        // both fields match and the checks below pass.
        final TimaDialog dialog = new TimaDialog(this, R.layout.settings_pwd_input_dialog);
        TextView titleTv = dialog.findViewById(R.id.tv_dialog_pwd_title);
        titleTv.setText(title);
        final EditText pwd1Et = dialog.findViewById(R.id.et_dialog_pwd);
        final EditText pwd2Et = dialog.findViewById(R.id.et_dialog_pwd2);
        if (!TextUtils.isEmpty(pwdHint))
            pwd1Et.setHint(pwdHint);
        if (!TextUtils.isEmpty(confirmHint))
            pwd2Et.setHint(confirmHint);

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnSure = dialog.findViewById(R.id.btn_sure);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onCancel(pwd1Et.getText().toString());
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd1Str = pwd1Et.getText().toString();
                String pwd2Str = pwd2Et.getText().toString();
                // The fields are compared first; the empty and length rules apply only to a
                // matching pair, and every rejection leaves the dialog open.
                if (pwd1Str.equals(pwd2Str)) {
                    if (!TextUtils.isEmpty(emptyNote) && TextUtils.isEmpty(pwd1Str)) {
                        toastOnUI(emptyNote);
                        return;
                    }
                    // 密码至少8位
                    if (pwd1Str.length() < 8) {
                        // For example, a matching "abc123" (6 characters) gets this toast. An
                        // empty pair with no emptyNote lands here too, since 0 < 8.
                        toastOnUI(getString(R.string.setting_input_new_pwd_not_enough));
                        return;
                    }
                    dialog.dismiss();
                    callback.onConfirm(pwd1Str);
                } else {
                    // Mismatched fields show only this toast, whatever their lengths.
                    toastOnUI(getString(R.string.setting_wifi_pwd_not_match_note));
                }
            }
        });
        Window window = dialog.getWindow();
        // Unlike the text dialog, a null window is tolerated here; the dialog is still shown.
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Called once from onCreate; the handler and blockedDialog must already exist because the
     * not-ready branch uses both.
     */
    protected void loadSettingsWhenReady() {
        // 状态集未完成时轮询等待，否则直接加载
        if (!TimaSettings.getInstance().mIsGetAllSettings) {
            handler.sendEmptyMessage(MSG_SHOW_DIALOG);
            timer = new Timer();
            // TimerTask runs on the Timer's own thread, so all dialog and UI work is sent to the
            // handler instead of being done here.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 状态集已完成
                    if (TimaSettings.getInstance().mIsGetAllSettings) {
                        timer.cancel();
                        handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                    }
                    // Sent on every tick whether or not settings are ready, so onSettingsReady
                    // runs once per tick while waiting and once more on the tick that sees the
                    // flag set.
                    handler.sendEmptyMessage(MSG_LOAD_SETTINGS);
                }
            }, POLL_DELAY_MS, POLL_DELAY_MS);
        } else {
            // Already fetched: loads at once on the calling thread with no wait dialog and no
            // timer.
            onSettingsReady();
        }
    }

    /**
     * Cancel only closes the dialog. OK sends a local switch-device broadcast and then finishes
     * this screen.
     */
    protected void showSwitchDeviceDialog() {
        new TimaDialog(this)
                .buildDialog(getString(R.string.setting_switch_device),
                        getString(R.string.setting_note_switch_device_will_disconnect_from_current_one),
                        getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // LocalBroadcastManager delivers only to receivers registered with
                                // it inside this app process.
                                LocalBroadcastManager.getInstance(SettingsBaseActivity.this)
                                        .sendBroadcast(new Intent(
                                                "com.quarero.forward.eyes.PluginActivity.ACTION_SWITCH_DEVICE"));
                                finish();
                            }
                        }).show();
    }

    /**
     * These lookups delegate to config; BaseConfig defines the case-insensitive, first-match rules
     * and the null or -1 results for no match.
     */
    public List<String> getIds(String key) {
        return config.getIds(key);
    }

    public List<String> getTexts(String key) {
        return config.getTexts(key);
    }

    public String idToText(String key, String id) {
        return config.idToText(key, id);
    }

    public int indexId(String key, String id) {
        return config.indexId(key, id);
    }

    public int indexText(String key, String text) {
        return config.indexText(key, text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Alias of this activity, used by the radio dialog and by toastOnUI inside anonymous
        // classes.
        activity = this;
        // Handler created without a Looper binds to the calling thread's looper, which is the main
        // thread inside onCreate.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_DISMISS_DIALOG:
                        dismissBlockedDialog();
                        break;
                    case MSG_LOAD_SETTINGS:
                        onSettingsReady();
                        break;
                    case MSG_SHOW_DIALOG:
                        showBlockedDialog();
                        break;
                    default:
                        break;
                }
                // Returning true marks every message as handled, including unknown codes.
                return true;
            }
        });
        // Must exist before loadSettingsWhenReady and before any preCallAPI, since both show this
        // dialog.
        blockedDialog = new BlockedDialog(this);

        settingProxy = new SettingProxy(getApplication(), this);
        //默认下位机
        config = DefaultConfig.load(this);

        disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SettingsBaseActivity.this.finish();
            }
        };
        IntentFilter filter = new IntentFilter("com.quarero.forward.eyes.conn.CONNECTIVITY_DISCONNECTED");
        // Registered through the context rather than LocalBroadcastManager; it must be paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(disconnectReceiver, filter);

        // Runs last, so the handler, the dialog and config are all set up before onSettingsReady
        // can run.
        loadSettingsWhenReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops further poll ticks so the task no longer posts messages after destroy.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Dismissed here and not through the handler: dismissBlockedDialog skips when finishing,
        // and a dialog left showing leaks its window.
        blockedDialog.dismiss();
        unregisterReceiver(disconnectReceiver);
    }

    @Override
    public void preCallAPI() {
        // Shows the wait dialog before a request; afterCallAPI dismisses it 500 ms after the
        // request ends.
        showBlockedDialog();
    }

    public String textToId(String key, String text) {
        return config.textToId(key, text);
    }

    /**
     * Calls Toast directly, so it must run on the main thread; ResultCallback calls it only inside
     * runOnUiThread.
     */
    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Can be called from any thread: the toast is posted to the UI thread via runOnUiThread.
     */
    public void toastOnUI(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(activity, text);
            }
        });
    }

    /**
     * Concrete class with empty methods, so callers override only onConfirm or onCancel as needed.
     */
    class InputCallback {
        public void onConfirm(String text) {

        }

        public void onCancel(String text) {

        }
    }

    /**
     * Receives the RadioGroup checked id from showRadioDialog.
     */
    interface OptionSelectListener {
        void onSelected(int id);
    }

    /**
     * Request callback that can be invoked off the UI thread. Both outcomes hop to the UI thread,
     * schedule the dialog dismissal, refresh through onSettingsReady and show a toast, then call
     * the overridable hook.
     */
    class ResultCallback implements ICallbackListener {
        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                afterCallAPI(); // 先关闭Dialog
                // Refreshing after the result lets the screen show the value now held, on success
                // or on failure.
                onSettingsReady();
                toast(getString(R.string.set_success));
                onSucceeded();
            }
        };
        Runnable failureRunnable = new Runnable() {
            @Override
            public void run() {
                afterCallAPI();  // 先关闭Dialog
                onSettingsReady();
                toast(getString(R.string.set_fail));
                onFailed();
            }
        };

        /**
         * 设置成功
         */
        public void onSucceeded() {

        }

        /**
         * 设置失败
         */
        public void onFailed() {

        }

        @Override
        public void onFailure(int code, String msg) {
            // The code and msg are not used; every failure gets the same set_fail toast.
            runOnUiThread(failureRunnable);
        }

        @Override
        public void onSuccess(TimaResponse response) {
            // The response content is not read here; the refresh comes from onSettingsReady.
            runOnUiThread(successRunnable);
        }
    }
}
