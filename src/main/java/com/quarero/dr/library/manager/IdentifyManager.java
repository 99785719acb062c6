package com.quarero.dr.library.manager;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.utils.AppUtils;
import com.quarero.dr.utils.PackageUtil;
import com.quarero.dr.utils.PreferencesUtil;

public class IdentifyManager {
  private Context context;

  /**
   * Holds only the context; every value is read fresh from preferences or package info on each
   * call.
   */
  public IdentifyManager(Context context) {
    this.context = context;
  }

  /**
   * Returns the app version code, or the version name digits (at most 9) if the code is empty.
   */
  private static String getVersionCodeOrName(Context context) {
    String versionNo;

    versionNo = String.valueOf(PackageUtil.getAppVersionCode(context));
    if (TextUtils.isEmpty(versionNo)) {
      versionNo = PackageUtil.getAppVersionName(context).replace(".", "");
      // A name of 10 or more digits is cut to its first 9, e.g. 1234567890 becomes 123456789.
      if (versionNo.length() >= 10) {
        versionNo = versionNo.substring(0, 9);
      }
    }
    return versionNo;

  }

  /**
   * Returns the app version name without dots and without the "-debug" suffix.
   */
  private static String getVersionNameDigits(Context context) {
    return AppUtils.getAppVersionName(context).replace(".", "").replace("-debug", "");
  }

  public String getDeviceID() {
    return PreferencesUtil.getInstance(context).getString("DEVICE_ID", "");
  }

  /**
   * Builds the identification code from fixed vendor parts and the app version digits.
   */
  public String getIdentifyCode() {
    StringBuffer sb = new StringBuffer();

    // Fixed prefix followed by the version digits; a version name of 1.2.3-debug appends 123.
    return sb.append("M").append("R").append("L00").append("NTFF").append("D037").append("00").append("M040")
            .append(getVersionNameDigits(context)).toString();
  }

  /**
   * Maps the stored device IC chip code to its OS type, LINUX by default.
   */
  public String getSystemType() {
    String deviceOsType = "LINUX";
    // A missing or unrecognised chip code leaves the LINUX default.
    String icType = PreferencesUtil.getInstance(context).getString("DEVICE_IC_CHIP");

    if (icType != null) {
      if (icType.equals("L00")) {
        deviceOsType = "LINUX";
      } else if (icType.equals("A00")) {
        deviceOsType = "ANDROID";
      } else if (icType.equals("W00")) {
        deviceOsType = "WINCE";
      } else if (icType.equals("I00")) {
        deviceOsType = "IOS";
      }
    }

    return deviceOsType;
  }
}
