/*
 * Carries a cancel flag that batch loops check between items, and stops whichever Downloader was
 * attached last.
 */
package com.quarero.dr.eyes.medialist.dao;

public class Cancelable {
    public boolean canceled = false;

    public void cancel() {
        canceled = true;
        if(downloader != null) {
            downloader.stop();
        }
    }

    private Downloader downloader;

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }
}
