/*
 * Response holding a list of FileInfo entries; FileInfo is an inner class, so getFileInfo creates
 * entries bound to this response, and isValid screens entries before use.
 */
package com.quarero.dr.library.framework.response;

import java.util.List;

public class TimaFileListResponse extends TimaResponse {
  public class FileInfo {
    public int camId = -1;
    public String path;
    public String url; // full url of file
    public String thumbUrl; // full url of thumbnail

    public String name;
    public String time;
    public String attr;
    public String duration;
    public int size;

    public FileInfo() {

    }

  }

  public List<FileInfo> mFileList;

  public TimaFileListResponse() {

  }

  public FileInfo getFileInfo() {
    return new FileInfo();
  }


  /**
   * Only path and attr are required; url, name, size and the other fields may be unset.
   */
  public static boolean isValid(FileInfo info) {
    if (info == null || info.path == null || info.attr == null) {
      return false;
    }

    return true;
  }
}
