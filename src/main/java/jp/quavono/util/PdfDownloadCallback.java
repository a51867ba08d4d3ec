/*
 * Reports PdfDownloadTask's result: the saved file, or an error code.
 */
package jp.quavono.util;

import java.io.File;

public interface PdfDownloadCallback {
    public void onDownloadFailure(int error);
    public void onDownloadSuccess(File file);
}
