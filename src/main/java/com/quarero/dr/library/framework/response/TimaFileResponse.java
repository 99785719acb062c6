/*
 * Response that carries its result as a File.
 */
package com.quarero.dr.library.framework.response;

import java.io.File;

public class TimaFileResponse extends TimaResponse {
    public File file;
}
