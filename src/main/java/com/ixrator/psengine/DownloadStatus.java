package com.ixrator.psengine;

/**
 * Codes that LicenseCheckTask hands to ObbDownloader.onStatusChanged.
 */
final class DownloadStatus {
    static final int SUCCESS = 0;
    static final int INACTUAL_VERSION = 1;
    /**
     * The licence check was refused.
     */
    static final int NOT_LICENSED = 2;
    /**
     * The download's connection or read failed.
     */
    static final int DOWNLOAD_FAILED = 3;
}
