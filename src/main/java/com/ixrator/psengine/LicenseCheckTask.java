package com.ixrator.psengine;

import android.os.AsyncTask;

import com.ixrator.stubs.LicensingService;

/**
 * Asks the store's licensing service for the expansion file's download address in the background
 * and hands the answer to the downloader on the UI thread.
 */
final class LicenseCheckTask extends AsyncTask<Void, Void, LicensingService.Answer> {
    private final ObbDownloader owner;
    /**
     * Only the patch file is missing.
     */
    boolean patchMode;

    LicenseCheckTask(ObbDownloader owner) {
        this.owner = owner;
    }

    @Override
    protected LicensingService.Answer doInBackground(Void... params) {
        return LicensingService.requestExpansionUrl(owner.engine.getPackageName(), owner.engine.gameVersion,
                DeviceSerial.getSerial(), patchMode);
    }

    @Override
    protected void onPostExecute(LicensingService.Answer answer) {
        owner.onStatusChanged(answer.licensed ? DownloadStatus.SUCCESS : DownloadStatus.NOT_LICENSED,
                answer.text, answer.url);
    }
}
