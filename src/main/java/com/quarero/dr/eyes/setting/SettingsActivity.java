/*
 * Drives a device settings screen. It binds the layout's rows and toggles, fills them from the
 * TimaSettings singleton when onSettingsReady is called, and turns each click into a settingProxy
 * call whose outcome returns through a ResultCallback. List-style settings share one pattern:
 * getTexts gives the labels shown in a radio dialog, the getIds entry at the same index is what
 * gets sent, and idToText turns stored ids back into labels for display. Toggles send "1" or "0"
 * from their checked state, except the time watermark, which sends the id paired with the "ON" or
 * "OFF" label. A successful Wi-Fi SSID or password change opens a reconnect dialog.
 */
package com.quarero.dr.eyes.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.setting.proxy.SettingProxyListener;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.TimaUtil;
import com.quarero.dr.utils.ToastUtil;

import java.util.List;

/**
 * Specially developed for Novatek, SettingsActivity
 */
public class SettingsActivity extends SettingsBaseActivity implements View.OnClickListener, SettingProxyListener {
    private static final String sourceFileName = "SettingsActivity.java";
    /**
     * Label and toggle views bound once in initViews. onSettingsReady writes device values into
     * them, and the radio dialogs read the current label back to choose the preselected row.
     */
    private TextView wifiSsidNowText;
    private TextView videoResolutionText;
    private TextView photoResolutionText;
    private TextView recordLoopText;
    private TextView gsensorText;
    private TextView soundIndicatorText;
    private ToggleButton wdrToggle;
    private ToggleButton autoRecordToggle;
    private ToggleButton moveObserveToggle;
    private ToggleButton timeWatermarkToggle;
    private TextView versionText;
    private TextView parkingModeText;


    /**
     * Treats list and values as parallel lists and returns the value at the position where text
     * sits in list. For example, list ["A","B"], values ["x","y"] and text "B" give "y". Null
     * lists or lists of different sizes give the fallback "1" with no lookup.
     */
    private String findMappedValueOrOne(List<String> list, List<String> values, String text) {
        if (list == null || values == null || list.size() != values.size()) {
            return "1";
        }

        try {
            // A text not found in list makes indexOf return -1, so get throws
            // IndexOutOfBoundsException, which lands in the catch and falls through to the final
            // "1".
            return values.get(list.indexOf(text));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "1";
    }

    /**
     * Same parallel-list lookup as findMappedValueOrOne, but every failure path (null lists, size
     * mismatch, text not found) yields "0" instead of "1".
     */
    private String findMappedValueOrZero(List<String> list, List<String> values, String text) {
        if (list == null || values == null || list.size() != values.size()) {
            return "0";
        }

        try {
            return values.get(list.indexOf(text));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and would
     * return null for every id before it.
     */
    private void initViews() {
        setClickListeners(findViewById(R.id.btn_back), findViewById(R.id.rl_switch_device));

        wifiSsidNowText = findViewById(R.id.tv_wifi_ssid_now);
        videoResolutionText = findViewById(R.id.tv_video_Resolution);
        photoResolutionText = findViewById(R.id.tv_photo_Resolution);
        recordLoopText = findViewById(R.id.tv_record_loop);
        parkingModeText = findViewById(R.id.tv_parking_mode);
        gsensorText = findViewById(R.id.tv_gsensor);
        soundIndicatorText = findViewById(R.id.tv_sound_indicator);
        wdrToggle = findViewById(R.id.tglbtn_wdr);
        autoRecordToggle = findViewById(R.id.tglbtn_auto_record);
        moveObserveToggle = findViewById(R.id.tglbtn_move_observe);
        timeWatermarkToggle = findViewById(R.id.tglbtn_time_watermark);
        versionText = findViewById(R.id.tv_version);

        // Every setting row and toggle reports to this activity's onClick, which picks the action
        // by view id. The toggles are registered too, so a tap both flips them and sends the new
        // state.
        setClickListeners(
                findViewById(R.id.rl_sync_time),
                findViewById(R.id.rl_wifi_ssid),
                findViewById(R.id.rl_wifi_pwd),
                findViewById(R.id.rl_video_Resolution),
                findViewById(R.id.rl_photo_Resolution),
                findViewById(R.id.rl_gsensor),
                findViewById(R.id.rl_record_loop),
                findViewById(R.id.rl_parking_mode),
                findViewById(R.id.rl_sound_indicator),
                findViewById(R.id.tglbtn_wdr),
                findViewById(R.id.tglbtn_auto_record),
                findViewById(R.id.tglbtn_move_observe),
                findViewById(R.id.tglbtn_time_watermark),
                findViewById(R.id.rl_format),
                findViewById(R.id.rl_factory_reset)
        );
    }

    /**
     * 用于在 "Wi-Fi SSID" 和 "Wi-Fi 密码" 设置之后显示提示对话框
     */
    final void showReconnectDialog() {
        // Built with one button only. Pressing it starts the Wi-Fi reconnect through the proxy,
        // and the result is reported later by a toast.
        TimaDialog dialog = new TimaDialog(activity).buildDialog(
                getString(R.string.setting_dialog_title_note),
                getString(R.string.setting_setting_wifi_reconnect_notice),
                getString(R.string.dialog_button_sure_name),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reconnect result arrives through the callback, not here, so success
                        // or failure is shown only by the toastOnUI messages.
                        settingProxy.reconnectWifi(new ICallbackListener() {
                            @Override
                            public void onFailure(int status, String reason) {
                                toastOnUI(getString(R.string.setting_reconnect_reset_error));
                            }

                            @Override
                            public void onSuccess(TimaResponse response) {
                                toastOnUI(getString(R.string.setting_reconnect_reset_ok));
                            }
                        });

                        // Dismissed right after the reconnect is requested, without waiting for
                        // onSuccess or onFailure.
                        dialog.dismiss();
                    }
                });
        // With outside touches and cancel both disabled, the confirm button is the only way to
        // close the dialog, so closing it always requests a reconnect.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void syncDeviceTime() {
        // Passes null as the value, so this screen supplies no time of its own to the proxy call.
        settingProxy.setDeviceTime(null, new ResultCallback());
    }

    private void showVideoResolutionDialog() {
        // A one-element array lets the anonymous listener write the chosen index. The preselected
        // row reports its index as it is added to the dialog, so confirming without touching a
        // row sends the currently shown option.
        final int[] position = {0};
        // A null label list means no dialog is shown and nothing is sent.
        List<String> texts = getTexts("video_resolution");
        if (texts != null) {
            // Preselects the row whose label matches the text now shown. A label that matches no
            // entry gives -1.
            int index = texts.indexOf(videoResolutionText.getText().toString());
            showRadioDialog(getString(R.string.setting_video), texts, index, new OptionSelectListener() {
                @Override
                public void onSelected(int which) {
                    position[0] = which;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ids are fetched again at confirm time under the same key as the labels.
                    // position indexes both lists, so texts and ids must stay aligned.
                    List<String> ids = getIds("video_resolution");
                    if (ids != null) {
                        // For example, with labels ["1080P","720P"] and ids ["a","b"], choosing
                        // row 1 sends "b".
                        settingProxy.setVideoResolution(ids.get(position[0]), new ResultCallback());
                    }

                    dialog.dismiss();
                }
            });
        }
    }

    private void showPhotoResolutionDialog() {
        // Same flow as the video dialog, keyed by "photo_resolution": the shown label picks the
        // preselected row, and on confirm the id at the chosen index goes to setPhotoResolution.
        final int[] position = {0};
        List<String> texts = getTexts("photo_resolution");
        if (texts != null) {
            int index = texts.indexOf(photoResolutionText.getText().toString());
            showRadioDialog(getString(R.string.setting_photo_novatek), texts, index, new OptionSelectListener() {
                @Override
                public void onSelected(int which) {
                    position[0] = which;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> ids = getIds("photo_resolution");
                    if (ids != null) {
                        settingProxy.setPhotoResolution(ids.get(position[0]), new ResultCallback());
                    }

                    dialog.dismiss();
                }
            });
        }
    }

    private void showGSensorDialog() {
        // Same flow keyed by "gsensor". The chosen row's id from getIds("gsensor") is passed to
        // setGSensor on confirm.
        final int[] position = {0};
        List<String> texts = getTexts("gsensor");
        if (texts != null) {
            int index = texts.indexOf(gsensorText.getText().toString());
            showRadioDialog(getString(R.string.setting_gsensor_novatek), texts, index, new OptionSelectListener() {
                @Override
                public void onSelected(int which) {
                    position[0] = which;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> ids = getIds("gsensor");
                    if (ids != null) {
                        settingProxy.setGSensor(ids.get(position[0]), new ResultCallback());
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    private void showLoopingVideoDialog() {
        // Same flow keyed by "looping_video". The label in recordLoopText picks the preselected
        // row, and the matching id goes to setLoopingVideo.
        final int[] position = {0};
        List<String> texts = getTexts("looping_video");
        if (texts != null) {
            int index = texts.indexOf(recordLoopText.getText().toString());
            showRadioDialog(getString(R.string.setting_record_loop_novatek), texts, index, new OptionSelectListener() {
                @Override
                public void onSelected(int which) {
                    position[0] = which;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> ids = getIds("looping_video");
                    if (ids != null) {
                        settingProxy.setLoopingVideo(ids.get(position[0]), new ResultCallback());
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    private void showParkingModeDialog() {
        final int[] position = {0};
        List<String> texts = getTexts("parking_mode");
        // An empty label list returns early, so no dialog opens.
        if (texts.size() == 0) {
            return;
        }
        int index = texts.indexOf(parkingModeText.getText().toString());
        showRadioDialog(getString(R.string.setting_parking_mode), texts, index, new OptionSelectListener() {
            @Override
            public void onSelected(int which) {
                position[0] = which;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> ids = getIds("parking_mode");
                if (ids != null) {
                    // Of all the setters on this screen, only parking mode calls preCallAPI()
                    // before the proxy request.
                    preCallAPI();
                    settingProxy.setParkingMode(ids.get(position[0]), new ResultCallback());
                }
                dialog.dismiss();
            }
        });
    }

    private void showSoundIndicatorDialog() {
        // Same flow keyed by "sound_indicator". The chosen id is passed to setSoundIndicator.
        final int[] position = {0};
        List<String> texts = getTexts("sound_indicator");
        if (texts != null) {
            int index = texts.indexOf(soundIndicatorText.getText().toString());
            showRadioDialog(getString(R.string.setting_sound_indicator), texts, index, new OptionSelectListener() {
                @Override
                public void onSelected(int which) {
                    position[0] = which;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> ids = getIds("sound_indicator");
                    if (ids != null) {
                        settingProxy.setSoundIndicator(ids.get(position[0]), new ResultCallback());
                    }

                    dialog.dismiss();
                }
            });
        }
    }

    private void toggleWdr() {
        // A ToggleButton flips its checked state before its click listener runs, so isChecked here
        // is already the new state. Checked sends "1" and unchecked sends "0".
        String enable = wdrToggle.isChecked() ? "1" : "0";
        settingProxy.setWDR(enable, new ResultCallback());
    }

    private void toggleAutoRecord() {
        // Same "1"/"0" encoding as WDR, taken from the toggle's new checked state.
        String enable = autoRecordToggle.isChecked() ? "1" : "0";
        settingProxy.setAutoRecord(enable, new ResultCallback());
    }

    private void toggleMoveObserve() {
        // Same "1"/"0" encoding, sent through setMoveObserve.
        String enable = moveObserveToggle.isChecked() ? "1" : "0";
        settingProxy.setMoveObserve(enable, new ResultCallback());
    }

    private void toggleWatermark() {
        // The watermark codes come from config, not fixed strings. The "timestamp" labels must
        // contain exactly "ON" and "OFF", and the id at the same index is used. A missing label
        // gives indexOf -1, and get then throws.
        String on = getIds("timestamp").get(getTexts("timestamp").indexOf("ON"));
        String off = getIds("timestamp").get(getTexts("timestamp").indexOf("OFF"));
        String code = timeWatermarkToggle.isChecked() ? on : off;
        settingProxy.setWatermark(code, new ResultCallback());
    }

    /**
     * Confirmation dialog. Cancel only dismisses, and OK dismisses first and then sends the format
     * request with a null value.
     */
    private void showFormatDialog() {
        (new TimaDialog(this)).buildDialog(getString(R.string.setting_format_novatek),
                getString(R.string.setting_format_message_novatek),
                getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        settingProxy.setFormat(null, new ResultCallback());
                    }
                }).show();
    }

    /**
     * Same two-button shape as the format dialog. Here OK sends the reset request with a null
     * value before dismissing.
     */
    private void showFactoryResetDialog() {
        (new TimaDialog(this)).buildDialog(getString(R.string.setting_factory_reset),
                getString(R.string.setting_reset_message_novatek),
                getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settingProxy.setFactoryReset(null, new ResultCallback());
                        dialog.dismiss();
                    }
                }).show();
    }

    private void editWifiSsid() {
        // The current SSID label is passed to the input dialog as its starting text.
        String oldSSID = wifiSsidNowText.getText().toString();
        showTextInputDialog(getString(R.string.setting_wifi_ssid_novatek), oldSSID,
                getString(R.string.setting_wifi_ssid_hit),
                getString(R.string.setting_wifi_ssid_empty_note),
                new InputCallback() {
                    @Override
                    public void onConfirm(String message) {
                        // Empty input only shows a toast. No request reaches the device.
                        if (TextUtils.isEmpty(message)) {
                            ToastUtil.showToast(SettingsActivity.this, "SSID IS EMPTY!");
                        } else {
                            // Overrides onSucceeded alone, so the reconnect dialog appears only
                            // after the device accepts the new SSID. Other outcomes keep the base
                            // ResultCallback handling.
                            ResultCallback callback = new ResultCallback() {
                                @Override
                                public void onSucceeded() {
                                    showReconnectDialog();
                                }
                            };
                            settingProxy.setWifiSSID(message, callback);
                        }
                    }
                });
    }

    private void editWifiPwd() {
        // The input dialog gets two prompts, one for the new password and one for repeating it.
        // Only the single confirmed string reaches onConfirm.
        showPasswordInputDialog(getString(R.string.setting_wifi_pwd_novatek),
                getString(R.string.setting_input_new_pwd),
                getString(R.string.setting_input_new_pwd_again),
                getString(R.string.setting_wifi_pwd_empty_note),
                new InputCallback() {
                    @Override
                    public void onConfirm(String message) {
                        // An empty password shows a toast through toastOnUI and sends nothing.
                        if (TextUtils.isEmpty(message)) {
                            toastOnUI("PASSWORD IS EMPTY!");
                        } else {
                            // As with the SSID, a success opens the reconnect dialog.
                            ResultCallback callback = new ResultCallback() {
                                @Override
                                public void onSucceeded() {
                                    showReconnectDialog();
                                }
                            };
                            settingProxy.setWifiPwd(message, callback);
                        }
                    }
                });
    }

    @Override
    protected void onSettingsReady() {
        // Skips all view updates once the activity is finishing.
        if (!isFinishing()) {
            TimaSettings settings = TimaSettings.getInstance();
            // The device's dynamic config is merged into config first, ahead of every id-to-label
            // conversion and getIds/getTexts lookup that follows.
            config.mix(settings.mDynamicConfig);
            wifiSsidNowText.setText(settings.mWifiSSID);
            // Stored ids are turned into labels under the same keys the dialogs use, so a later
            // dialog finds the shown label in its list and preselects it.
            videoResolutionText.setText(idToText("video_resolution", settings.mVideoRes));
            photoResolutionText.setText(idToText("photo_resolution", settings.mImageRes));
            gsensorText.setText(idToText("gsensor", settings.mGSensor));
            recordLoopText.setText(idToText("looping_video", settings.mLoopingVideo));
            parkingModeText.setText(idToText("parking_mode", settings.mParkingMode));
            soundIndicatorText.setText(idToText("sound_indicator", settings.mSoundIndicator));
            // "1".equals(...) treats any other value, including null, as unchecked.
            wdrToggle.setChecked("1".equals(settings.mWDR));
            autoRecordToggle.setChecked("1".equals(settings.mRecordMode));
            moveObserveToggle.setChecked("1".equals(settings.mMotionDetect));
            // The watermark is checked only when the stored value equals the id paired with the
            // "ON" label, so this needs the same label rule as toggleWatermark.
            String on = getIds("timestamp").get(getTexts("timestamp").indexOf("ON"));
            timeWatermarkToggle.setChecked(on.equals(settings.mWatermark));
            // Version text is shown as stored, with no mapping.
            versionText.setText(settings.mVersion);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that TimaUtil.isQuickClick() reports as too quick are dropped before any action
        // runs.
        if (TimaUtil.isQuickClick()) {
            return;
        }

        // Dispatch is an if/else chain on the view id. Each branch opens a dialog, sends a toggle
        // state, or finishes the activity.
        int id = v.getId();
        if (id == R.id.btn_back) {
            // Back
            finish();
        } else if (id == R.id.rl_switch_device) {
            // Change camera
            showSwitchDeviceDialog();
        } else if (id == R.id.rl_sync_time) {
            // Sync device time
            syncDeviceTime();
        } else if (id == R.id.rl_wifi_ssid) {
            // Change Wi-Fi SSID
            editWifiSsid();
        } else if (id == R.id.rl_wifi_pwd) {
            // Change Wi-Fi password
            editWifiPwd();
        } else if (id == R.id.rl_video_Resolution) {
            // Video resolution
            showVideoResolutionDialog();
        } else if (id == R.id.rl_photo_Resolution) {
            // Photo resolution
            showPhotoResolutionDialog();
        } else if (id == R.id.rl_gsensor) {
            // G-SENS
            showGSensorDialog();
        } else if (id == R.id.rl_record_loop) {
            // Loop recording
            showLoopingVideoDialog();
        } else if (id == R.id.rl_sound_indicator) {
            // Beep
            showSoundIndicatorDialog();
        } else if (id == R.id.tglbtn_wdr) {
            // WDR
            toggleWdr();
        } else if (id == R.id.tglbtn_auto_record) {
            // Auto recording mode
            toggleAutoRecord();
        } else if (id == R.id.tglbtn_move_observe) {
            // Move observe
            toggleMoveObserve();
        } else if (id == R.id.tglbtn_time_watermark) {
            // Time watermark
            toggleWatermark();
        } else if (id == R.id.rl_format) {
            // Format
            showFormatDialog();
        } else if (id == R.id.rl_factory_reset) {
            // Factory reset
            showFactoryResetDialog();
        } else if (id == R.id.rl_parking_mode) {
            // Parking mode opens its radio dialog. The row is registered in the second
            // setClickListeners call in initViews.
            showParkingModeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated and every field bound before the base onCreate runs, so the
        // fields are already set by the time the base class's onCreate executes.
        setContentView(R.layout.settings_activity);
        initViews();
        super.onCreate(savedInstanceState);
    }
}
