// Stand-in for com.blankj.utilcode.utils.FileUtils (AndroidUtilCode 1.3): file name extension and
// moving a file.
package com.blankj.utilcode.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * The text after the last '.' of the path's last name ('/' or '\' separated), "" when that
     * name has no '.'.
     */
    public static String getFileExtension(String filePath) {
        // A null path throws here; AndroidUtilCode returns a null or blank path unchanged.
        int dot = filePath.lastIndexOf('.');
        int separator = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        return dot > separator ? filePath.substring(dot + 1) : "";
    }

    /** Moves srcFile to destFile (replacing it), making destFile's folder; false on failure. */
    public static boolean moveFile(File srcFile, File destFile) {
        if (srcFile == null || destFile == null || !srcFile.isFile()) {
            return false;
        }
        File parent = destFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
