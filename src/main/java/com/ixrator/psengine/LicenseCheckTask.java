package com.ixrator.psengine;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.ixrator.stubs.LicensingService;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the store's licensing service for the expansion file's download address in the background
 * and hands the answer to the downloader on the UI thread. Once a grant has given the address, it
 * downloads the file from there instead, and hands on the download's result.
 */
final class LicenseCheckTask extends AsyncTask<Void, Void, LicensingService.Answer> {
    private final ObbDownloader owner;
    /**
     * Only the patch file is missing.
     */
    boolean patchMode;
    /**
     * The download's DownloadStatus code and its message.
     */
    private int status;
    private String message;

    LicenseCheckTask(ObbDownloader owner) {
        this.owner = owner;
    }

    @Override
    protected LicensingService.Answer doInBackground(Void... params) {
        if (owner.downloadUrl != null) {
            download(owner.downloadUrl);
            return null;
        }
        return LicensingService.requestExpansionUrl(owner.engine.getPackageName(), owner.engine.gameVersion,
                DeviceSerial.getSerial(), patchMode);
    }

    /**
     * Downloads address into the chosen card, going on from downloadedBytes after a partial file,
     * until the file is whole or the activity finishes.
     */
    private void download(String address) {
        File file = new File(owner.storageDirs[owner.chosenCard] + (patchMode ? owner.patchObbName : owner.mainObbName));
        long expected = patchMode ? 0 : owner.engine.mainObbSize;
        if (!owner.partial) {
            owner.downloadedBytes = 0;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (owner.partial) {
                connection.setRequestProperty("Range", "bytes=" + owner.downloadedBytes + "-");
            }
            try (InputStream in = connection.getInputStream()) {
                // A server that ignores the range sends the whole file again.
                boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!resumed) {
                    owner.downloadedBytes = 0;
                }
                if (owner.downloadedBytes + connection.getContentLengthLong() != expected) {
                    status = DownloadStatus.INACTUAL_VERSION;
                    message = address;
                    return;
                }
                long start = SystemClock.elapsedRealtime();
                long received = 0;
                try (OutputStream out = new FileOutputStream(file, resumed)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0 && !owner.engine.isFinishing()) {
                        out.write(buffer, 0, count);
                        received += count;
                        owner.downloadedBytes += count;
                        owner.speed = received * 1000 / Math.max(1, SystemClock.elapsedRealtime() - start);
                        publishProgress();
                    }
                }
            }
            if (owner.downloadedBytes != expected) {
                throw new EOFException("Download of " + address + " stopped at " + owner.downloadedBytes);
            }
            status = DownloadStatus.SUCCESS;
        } catch (IOException e) {
            status = DownloadStatus.DOWNLOAD_FAILED;
            message = e.toString();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        owner.updateProgressViews();
    }

    @Override
    protected void onPostExecute(LicensingService.Answer answer) {
        if (answer != null) {
            owner.onStatusChanged(answer.licensed ? DownloadStatus.SUCCESS : DownloadStatus.NOT_LICENSED,
                    answer.text, answer.url);
        } else if (!owner.engine.isFinishing()) {
            // A download stopped by the finishing activity reports nothing; its file stays.
            owner.onStatusChanged(status, message, owner.downloadUrl);
        }
    }
}
