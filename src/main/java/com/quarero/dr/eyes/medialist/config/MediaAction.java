/*
 * Wraps an int of bit flags that names what a media list may do with a file; each has-method tests
 * one bit.
 */
package com.quarero.dr.eyes.medialist.config;

public class MediaAction {
    public static final int DELETE = 2;
    public static final int DOWNLOAD = 16;
    public static final int LOCK = 4;
    public static final int UNLOCK = 8;
    /**
     * Flags combine with OR. For example, DELETE | DOWNLOAD gives 18, for which hasDelete and
     * hasDownload are true and hasLock and hasUnlock are false.
     */
    public final int actions;

    /************************
     * supports
     * & 0x02(DELETE): 	delete operation;
     * & 0x04(LOCK):		protect this file;
     * & 0x08(UNLOCK):	unprotect this file;
     * & 0x10(DOWNLOAD):	download operation;
     ****************************/
    public MediaAction(int actions) {
        this.actions = actions;
    }

    public boolean hasDelete() {
        return (this.actions & DELETE) != 0;
    }

    public boolean hasDownload() {
        return (this.actions & DOWNLOAD) != 0;
    }

    public boolean hasLock() {
        return (this.actions & LOCK) != 0;
    }

    public boolean hasUnlock() {
        return (this.actions & UNLOCK) != 0;
    }
}
