/*
 * Checks external storage, finds or creates the OBB folders and decides whether the expansion
 * files are already in place, then either starts the game or offers a download.
 * checkStorageAndStart is the entry point: it fills storageDirs, chosenCard, extraDirPath and the
 * two OBB names, deletes stray files, and then calls engine.startGame or shows the ready screen,
 * whose buttons go to the listener classes. showProgressScreen and prepareDownload check the files
 * again and run a LicenseCheckTask; onStatusChanged takes a result and on success calls
 * prepareDownload again. updateProgressViews redraws progress from the shared byte counters, so
 * checkStorageAndStart must run before any method that indexes storageDirs by chosenCard.
 */
package com.ixrator.psengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrator.polda5cze.R;

import java.io.File;

/**
 * Prepares the OBB expansion file download: checks storage, looks for
 * already present files and shows the download progress.
 */
public final class ObbDownloader {

    /**
     * Activity used for views, strings, preferences, the OBB size and version, and for starting
     * the game.
     */
    PSEngine engine;
    /**
     * These views and progressBar are set only by showProgressScreen; before that they are null,
     * which is why updateProgressViews checks each one.
     */
    TextView progressView;
    TextView speedView;
    TextView timeView;
    ProgressBar progressBar;
    /**
     * Length of a file that verifyFile found with the wrong size; reset to 0 by
     * checkStorageAndStart and added to verifiedBytes for the progress shown.
     */
    long downloadedBytes;

    /**
     * Bytes still needed, from computeRemainingBytes; showProgressScreen uses it in kB as the
     * progress bar maximum.
     */
    long totalSize;
    /**
     * Download speed in bytes per second; 0 makes updateProgressViews show the unknown-time text
     * instead of dividing.
     */
    long speed;
    /**
     * Sum of the lengths that verifyFile accepted; prepareDownload resets it first so repeated
     * checks don't count a file twice.
     */
    private long verifiedBytes;

    /**
     * The download address that the licence check granted, or null before a grant.
     */
    String downloadUrl;

    /**
     * Set to "main.<gameVersion>.<package>.obb" by checkStorageAndStart.
     */
    String mainObbName;
    /**
     * App external files folder with a trailing "/", or the hand-built
     * Android/data/<package>/files/ path when getExternalFilesDir returns null.
     */
    private String extraDirPath;

    /**
     * Each listener wraps this object so its click can act on the downloader.
     */
    View.OnClickListener cancelListener = new FinishClickListener(this);
    private View.OnClickListener startListener = new StorageCheckListener(this);
    private View.OnClickListener cardSwitchListener = new SdCardChooserListener(this);

    /**
     * Null when engine.startMode is negative, meaning no patch file is expected; verifyFile then
     * treats the patch as present.
     */
    String patchObbName;

    /**
     * Set by verifyFile: true only when the file exists, is non-empty and is shorter than
     * expected.
     */
    boolean partial;
    int pickedCard;
    long spareBytes;
    /**
     * One OBB folder per volume, each ending in "/", or null for a volume with no folder;
     * filenames are appended by plain concatenation.
     */
    String[] storageDirs;
    /**
     * Index into storageDirs, saved in preferences as "ChosenCard".
     */
    int chosenCard;
    /**
     * Reset to 0 each time showProgressScreen starts a download.
     */
    int attempts;


    /**
     * Scales to kB, MB or GB; the figure after the dot is the remainder in hundreds of the lower
     * unit, not a true decimal. Example: 1536 bytes gives counter 1, rest 512, digit 5, so "1.5
     * kB"; 2097152 bytes gives 2048 kB, which passes 1024 and becomes "2.0 MB". The test is
     * strictly greater, so exactly 1048576 bytes stays "1024.0 kB", and 500 bytes shows "0.5 kB".
     */
    public static String formatSize(long size) {

        long rest = size % 1024;
        long counter = size / 1024;
        String format = "%d.%d kB";

        if (counter > 1024) {
            rest = counter % 1024;
            counter /= 1024;
            format = "%d.%d MB";

            if (counter > 1024) {
                rest = counter % 1024;
                counter /= 1024;
                format = "%d.%d GB";
            }
        }

        // Reduces the remainder (0..1023) to a single shown digit; 1000..1023 show 9.
        rest = Math.min(rest / 100, 9);

        return String.format(format, counter, rest);
    }

    /**
     * Switches to the progress screen and starts the download.
     */
    static void showProgressScreen(ObbDownloader downloader) {
        // Swapping the layout first makes the findViewById calls below return views from
        // dw_progress.
        downloader.engine.setContentView(R.layout.dw_progress);
        // keep the screen on while downloading
        downloader.engine.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        downloader.engine.findViewById(R.id.button1).setOnClickListener(downloader.cancelListener);
        downloader.progressBar = downloader.engine.findViewById(R.id.progressBar1);
        // Measured in kB so that large totals fit in an int; updateProgressViews sets progress in
        // the same unit.
        downloader.progressBar.setMax((int) (downloader.totalSize / 1024L));
        downloader.speedView = downloader.engine.findViewById(R.id.textView7);
        // speedView is used only for a moment to write the total size into textView7; it is then
        // pointed at textView8, which updateProgressViews refreshes.
        downloader.speedView.setText(formatSize(downloader.totalSize));
        downloader.speedView = downloader.engine.findViewById(R.id.textView8);
        downloader.progressView = downloader.engine.findViewById(R.id.textView5);
        downloader.timeView = downloader.engine.findViewById(R.id.textView10);
        // Draws the starting values before any byte arrives.
        downloader.updateProgressViews();
        downloader.attempts = 0;
        // Checks the files again and, if any are missing, starts the licence check.
        downloader.prepareDownload();
    }

    /**
     * A null name means the file isn't expected and counts as present. Otherwise the file in the
     * chosen card's folder passes only at exactly the expected length, which is added to
     * verifiedBytes. Example with expected 1000: a 400-byte file sets partial true and
     * downloadedBytes 400; a 1200-byte file sets partial false and downloadedBytes 1200; both
     * return false.
     */
    private boolean verifyFile(String fileName, long expected) {
        if (fileName == null) {
            return true;
        }

        File file = new File(storageDirs[chosenCard] + fileName);
        if (!file.exists()) {
            return false;
        }

        if (file.length() != expected) {
            partial = file.length() > 0 && file.length() < expected;
            downloadedBytes = file.length();
            return false;
        }

        verifiedBytes += file.length();

        return true;
    }

    /**
     * Free bytes on storageDirs[index], or -1 on any exception. When showInView is true, also
     * writes the value into textReady6 if that view exists.
     */
    final long getAvailableBytes(boolean showInView, int index) {
        long freeBytes;
        try {
            StatFs statFs = new StatFs(storageDirs[index]);
            // The long-returning StatFs methods exist only from API 18.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeBytes = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            } else {
                // Casting the block size to long before multiplying keeps the product from
                // overflowing int; 4096-byte blocks times 1,000,000 already exceed the int range.
                freeBytes = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            }

            // modify free space view also
            if (showInView) {
                TextView textReady6 = engine.findViewById(R.id.textReady6);
                if (textReady6 != null) {
                    textReady6.setText(formatSize(freeBytes));
                }
            }

            return freeBytes;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Describes SD card: "Outter SD 1 (22m), "Unknown SD 2" etc
     */
    public final String describeStorage(int cardIndex) {
        // Gets its label in two passes over storageDirs. The first counts each kind of volume, so
        // a number is added only when two or more of that kind exist. The second numbers the
        // volumes of each kind in order until it reaches cardIndex. Example: [emulated, card,
        // card] with cardIndex 2 counts 2 external volumes; extIndex becomes 2 at i = 1, so the
        // label is the outer-card text plus " 2" and the free space.
        String result = null;
        if (cardIndex < 0 || cardIndex >= storageDirs.length) {
            return engine.getString(R.string.unknown_sd);
        }

        int externalCards = 0;
        int emulatedCount = 0;
        int unknownCount = 0;

        for (int i = 0; i < storageDirs.length; i++) {
            if (storageDirs[i] == null) {
                unknownCount++;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && Environment.isExternalStorageEmulated(new File(storageDirs[i]))) {
                emulatedCount++;
            } else {
                externalCards++;
            }
        }

        int intIndex = 1;
        int extIndex = 1;
        int unkIndex = 1;
        int storageType;

        for (int i = 0; i < storageDirs.length; i++) {
            storageType = StorageType.EXTERNAL;

            if (storageDirs[i] == null) {
                storageType = StorageType.UNKNOWN;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && Environment.isExternalStorageEmulated(new File(storageDirs[i]))) {
                storageType = StorageType.INTERNAL;
            }

            if (i == cardIndex) {
                if (storageType == StorageType.UNKNOWN) {
                    // An unknown volume has no path, so it gets no free-space suffix.
                    result = engine.getString(R.string.unknown_sd) + " "
                            + (unknownCount < 2 ? "" : " " + unkIndex);
                } else {
                    if (storageType == StorageType.INTERNAL) {
                        result = engine.getString(R.string.inner_sd)
                                + (emulatedCount < 2 ? "" : " " + intIndex);
                    } else {
                        result = engine.getString(R.string.outter_sd)
                                + (externalCards < 2 ? "" : " " + extIndex);
                    }

                    // append free space of the volume
                    long freeBytes = getAvailableBytes(false, i);

                    // A negative value is the failure result of getAvailableBytes.
                    if (freeBytes < 0) {
                        result += " " + engine.getString(R.string.inaccesible);
                    } else {
                        result += " (" + formatSize(freeBytes) + " " + engine.getString(R.string.free) + ")";
                    }
                }

                // Stopping here keeps the index counters of later volumes from mattering.
                break;
            }

            if (storageType == StorageType.INTERNAL) {
                intIndex++;
            } else if (storageType == StorageType.EXTERNAL) {
                extIndex++;
            } else {
                unkIndex++;
            }
        }

        return result;
    }

    /**
     * Checks the storage and already present OBB files, then the network;
     * starts the game or shows the download screen.
     */
    public final void checkStorageAndStart() {
        String errorBody = null;
        String obbPath = null;
        // Looks at primary shared storage first; a read-only mount still passes this check.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            if (Environment.MEDIA_SHARED.equals(state)) {
                errorBody = engine.getString(R.string.card_sharing);
            } else {
                errorBody = engine.getString(R.string.card_unavailable) + "'" + state + "'";
            }
        } else {
            File fileRoot = Environment.getExternalStorageDirectory();
            if (fileRoot != null) {
                String path = fileRoot.getAbsolutePath();
                if (!path.endsWith("/")) {
                    path += "/";
                }

                // Built by hand as a fallback for when the platform gives no OBB folder.
                obbPath = path + "Android/obb/" + engine.getPackageName() + "/";
                String dataPath = path + "Android/data/" + engine.getPackageName() + "/files/";

                // extraDirPath is set only from API 8. Below that it stays null, and the folder
                // step below then reports an error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    File extraFiles = engine.getExternalFilesDir(null);

                    if (extraFiles != null) {
                        extraDirPath = extraFiles.getAbsolutePath();
                        if (!extraDirPath.endsWith("/")) {
                            extraDirPath += "/";
                        }

                    } else {
                        extraDirPath = dataPath;
                    }
                }
            } else {
                errorBody = engine.getString(R.string.card_unavailable) + " 'CANNOT_GET_EXTERNAL'";
            }
        }

        if (errorBody != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(engine);
            dialog.setMessage(errorBody);
            // Setup stops here because no usable primary storage path exists.
            dialog.setPositiveButton(engine.getString(R.string.cancel), new FinishDialogListener(this));
            dialog.create().show();
            return;
        }

        // From KitKat every volume's OBB folder from getObbDirs is a candidate, and the saved card
        // choice is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A saved index below 0 is clamped here; one beyond the volume list is handled below.
            chosenCard = engine.getPreferences(Activity.MODE_PRIVATE).getInt("ChosenCard", 0);
            if (chosenCard < 0) {
                chosenCard = 0;
            }

            boolean foundObbDir = false;
            File[] additionalObbPaths = engine.getObbDirs();
            if (additionalObbPaths != null && additionalObbPaths.length > 0) {
                storageDirs = new String[additionalObbPaths.length];
                for (int i = 0; i < additionalObbPaths.length; i++) {
                    if (additionalObbPaths[i] != null) {
                        storageDirs[i] = additionalObbPaths[i].getAbsolutePath();
                        if (!storageDirs[i].endsWith("/")) {
                            storageDirs[i] += "/";
                        }

                        foundObbDir = true;
                    } else {
                        storageDirs[i] = null;
                    }
                }
            }

            // With no usable OBB dirs, falls back to the primary-storage path and card 0. This
            // also keeps the chosen-card check below from reading a null array.
            if (!foundObbDir) {
                storageDirs = new String[1];
                storageDirs[0] = obbPath;
                chosenCard = 0;
            }

            // An unavailable chosen card only gets an informational dialog. errorBody is cleared
            // so setup goes on with the same index; a card with no OBB dir falls back to card 0.
            if (chosenCard > 0) {
                if (chosenCard < additionalObbPaths.length && additionalObbPaths[chosenCard] != null) {
                    // Each volume's own mount state is checked; the KitKat branch is the only one
                    // that can run otherwise, since the outer block needs KitKat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        state = Environment.getExternalStorageState(additionalObbPaths[chosenCard]);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        state = Environment.getStorageState(additionalObbPaths[chosenCard]);
                    }

                    if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        if (Environment.MEDIA_SHARED.equals(state)) {
                            errorBody = engine.getString(R.string.card_sharing2);
                        } else {
                            errorBody = engine.getString(R.string.card_unavailable2) + "'" + state + "'";
                        }
                    } else {
                        errorBody = null;
                    }
                } else {
                    errorBody = engine.getString(R.string.card_unavailable2) + " 'NOT EXISTS'";
                    chosenCard = 0;
                }

                if (errorBody != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(engine);
                    dialog.setMessage(errorBody);
                    dialog.setPositiveButton(engine.getString(R.string.cancel), new DialogNoOpListener(this));
                    dialog.create().show();
                    errorBody = null;
                }
            }
        } else {
            // Before KitKat there is a single folder, so card 0 is the only choice.
            chosenCard = 0;
            storageDirs = new String[1];

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                File obb = engine.getObbDir();
                if (obb == null) {
                    storageDirs[0] = obbPath;
                } else {
                    storageDirs[0] = obb.getAbsolutePath();
                    if (!storageDirs[0].endsWith("/")) {
                        storageDirs[0] += "/";
                    }
                }
            } else {
                storageDirs[0] = obbPath;
            }
        }

        //create dirs if they don't exist
        if (errorBody == null) {
            // created[0] becomes true if at least one storage folder exists or was made,
            // created[1] if extraDirPath does; both are needed to go on.
            boolean[] created = new boolean[]{false, false};
            for (int counter = 0; counter < 2; counter++) {
                String[] paths;
                if (counter == 0) {
                    paths = storageDirs;
                } else {
                    paths = new String[1];
                    paths[0] = extraDirPath;
                }

                for (int i = 0; i < paths.length; i++) {
                    if (paths[i] != null) {
                        File folderPath = new File(paths[i]);
                        if (folderPath.exists()) {
                            created[counter] = true;
                        } else {
                            if (folderPath.mkdirs()) {
                                created[counter] = true;
                            }
                        }
                    }
                }
            }

            if (!created[0] || !created[1]) {
                errorBody = engine.getString(R.string.cannot_create_dir);
            }
        }

        if (errorBody != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(engine);
            dialog.setMessage(errorBody);
            // Unlike the dialog for an unavailable chosen card, this one ends setup.
            dialog.setPositiveButton(engine.getString(R.string.cancel), new ExitDialogListener(this));
            dialog.create().show();
            return;
        }

        // Both names are compared with lowercased directory entries in the scan below.
        mainObbName = "main." + engine.gameVersion + "." + engine.getPackageName() + ".obb";
        patchObbName = (engine.startMode >= 0)
            ? ("patch." + engine.gameVersion + "." + engine.getPackageName() + ".obb") : null;

        // cardIndex holds the chosen card if it has every needed file; matchIndex holds the last
        // other volume that does.
        int matchIndex = -1;
        int cardIndex = -1;

        // Every scanned file that isn't kept by the checks below is deleted, including OBBs named
        // for another gameVersion.
        for (int index = 0; index < storageDirs.length; index++) {
            boolean patchFound = (patchObbName == null); //no patch expected
            boolean mainFound = false;

            if (storageDirs[index] == null) {
                continue;
            }

            File storageDir = new File(storageDirs[index]);
            File[] files = storageDir.listFiles();
            if (files == null) {
                continue;
            }

            for (File file : files) {
                String fileName = file.getName();
                if (fileName == null) {
                    continue;
                }

                boolean deleteCurrentFile = true;

                // Names are compared lowercased. A main file equal to engine.mainObbSize bytes counts
                // as complete; a shorter one is kept as in progress; a longer one is deleted.
                if (fileName.toLowerCase().equals(mainObbName)) {
                    if (file.length() == engine.mainObbSize) {
                        mainFound = true;
                        deleteCurrentFile = false;
                    } else if (file.length() < engine.mainObbSize) {
                        // file is probably in progress
                        deleteCurrentFile = false;
                    }
                }

                if (patchObbName != null && fileName.toLowerCase().equals(patchObbName)) {
                    if (file.length() == 0L) {
                        patchFound = true;
                        deleteCurrentFile = false;
                    } else if (file.length() < 0) {
                        // file is probably in progress
                        deleteCurrentFile = false;
                    }
                }

                if (deleteCurrentFile) {
                    file.delete();
                }
            }

            // A match on the chosen card stops the scan at once; other matches only update
            // matchIndex, so the last one wins.
            if (mainFound && patchFound) {
                if (index == chosenCard) {
                    cardIndex = index;
                    break;
                } else {
                    matchIndex = index;
                }
            }
        }

        if (cardIndex < 0) {
            cardIndex = matchIndex;
        }

        // A complete set on a volume other than the chosen card switches the choice and saves it.
        if (cardIndex >= 0) {
            // restore chosen card in case of changes
            if (cardIndex != chosenCard) {
                chosenCard = cardIndex;
                SharedPreferences.Editor editor = engine.getPreferences(Activity.MODE_PRIVATE).edit();

                editor.putInt("ChosenCard", chosenCard);
                // commit writes synchronously, so the new index is stored before the game starts.
                editor.commit();
            }

            engine.startGame(storageDirs[chosenCard],
                    extraDirPath, mainObbName, patchObbName);
            return;
        }

        ConnectivityManager connMgr = (ConnectivityManager) engine
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        boolean networkReady = false;

        // With no active network the dialog is the only result and setup returns below.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(engine);
            dialog.setTitle(engine.getString(R.string.no_network_hdr));
            dialog.setMessage(engine.getString(R.string.no_network));
            dialog.setPositiveButton(engine.getString(R.string.cancel),
                new FinishOnOkListener(this));
            dialog.create().show();
        } else {
            networkReady = true;
            // A non-WiFi connection only warns: networkReady stays true and the ready screen is
            // still built behind the dialog.
            if (!networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(engine);
                dialog.setTitle(engine.getString(R.string.no_wifi_hdr));
                dialog.setMessage(engine.getString(R.string.no_wifi));
                dialog.setPositiveButton(engine.getString(R.string.continue_anyway),
                    new IgnoreDialogListener(this));
                dialog.setNegativeButton(engine.getString(R.string.cancel),
                    new FinishOnCancelListener(this));
                dialog.create().show();
            }
        }

        if (!networkReady) {
            return;
        }

        // Counters start from zero for this new download.
        downloadedBytes = 0;
        verifiedBytes = 0;
        speed = 0;

        engine.setContentView(R.layout.dw_ready);

        //show free space and compute sizes
        getAvailableBytes(true, chosenCard);

        totalSize = computeRemainingBytes();

        // now show size
        TextView textReady4 = engine.findViewById(R.id.textReady4);
        textReady4.setText(formatSize(totalSize));

        // add click listeners
        Button startButton = engine.findViewById(R.id.buttonReady0);
        startButton.setOnClickListener(startListener);

        Button cancelBtn = engine.findViewById(R.id.buttonReady1);
        cancelBtn.setOnClickListener(cancelListener);

        Button cardBtn = engine.findViewById(R.id.buttonSD);

        // With one volume the switch button is hidden; otherwise textReady6 is overwritten with
        // the storage label, replacing the free-space figure written above.
        if (storageDirs.length < 2) {
            cardBtn.setVisibility(View.GONE);
        } else {
            cardBtn.setOnClickListener(cardSwitchListener);

            // show current card
            TextView sdLabel = engine.findViewById(R.id.textReady5);
            sdLabel.setText(R.string.dw_chosen_card);

            sdLabel = engine.findViewById(R.id.textReady6);

            sdLabel.setText(describeStorage(chosenCard));
        }
    }

    /**
     * On SUCCESS errorText is cleared so no dialog appears, the granted address is stored and the
     * files are checked again. Any other code with a null errorText shows nothing.
     * INACTUAL_VERSION gets only the cancel button; other errors also offer a retry through
     * RefreshDialogListener.
     */
    public final void onStatusChanged(int errorCode, String errorText, String externalUrl) {
        if (errorCode == DownloadStatus.SUCCESS) {
            errorText = null;

            downloadUrl = externalUrl;

            prepareDownload();
        }

        if (errorText != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(engine);

            if (errorCode == DownloadStatus.INACTUAL_VERSION) {
                alertDialog.setMessage(engine.getString(R.string.dw_inactual));
            } else {
                alertDialog.setMessage(engine.getString(R.string.dw_error)
                        + "\n" + "(" + errorText + ")");
                alertDialog.setPositiveButton(engine.getString(R.string.try_again),
                    new RefreshDialogListener(this));
            }

            alertDialog.setNegativeButton(engine.getString(R.string.cancel), new QuitDialogListener(this));

            alertDialog.create().show();
        }
    }

    public final void updateProgressViews() {
        if (progressView != null) {
            progressView.setText(formatSize(downloadedBytes + verifiedBytes));
        }

        if (speedView != null) {
            speedView.setText(formatSize(speed) + "/s");
        }

        if (timeView != null) {
            String timeFormat;

            if (speed == 0) {
                timeFormat = engine.getString(R.string.time_unknown);
            } else {
                // Seconds left are the remaining bytes divided by speed. Example: 9,000,000 bytes
                // left at 1000 B/s gives 9000 s, which is shown as 2:30:00; hours are not wrapped
                // at 24.
                long timeLeft = (totalSize - downloadedBytes - verifiedBytes) / speed;

                //convert time to H:M:S
                long second = timeLeft % 60;
                long minute = (timeLeft / 60) % 60;
                long hour   = (timeLeft / 60) / 60;

                timeFormat = String.format("%d:%02d:%02d", hour, minute, second);
            }

            timeView.setText(timeFormat);
        }

        if (progressBar != null) {
            // Same kB unit as the maximum set in showProgressScreen.
            progressBar.setProgress((int)((downloadedBytes + verifiedBytes) / 1024));
        }
    }

    /**
     * Tries again after an error: checks the files and the licence once more.
     */
    public final void refresh() {
        prepareDownload();
    }

    /**
     * downloadMode is 0 when the main file is missing or the wrong size, 1 when only the patch
     * check fails, and 2 when both pass.
     */
    public final void prepareDownload() {

        //verify if obb is downloaded and correct
        int downloadMode = -1;
        verifiedBytes = 0;
        if (verifyFile(mainObbName, engine.mainObbSize)) {
            downloadMode = 1;
            // The patch is checked only after the main file passes, so verifiedBytes then holds
            // the main length.
            if (verifyFile(patchObbName, 0)) {
                downloadMode = 2;
            }
        } else {
            downloadMode = 0;
        }

        // Both files are in place, so the game starts and no licence check runs.
        if (downloadMode == 2) {
            // OK, both exist
            engine.startGame(storageDirs[chosenCard],
                extraDirPath, mainObbName, patchObbName);
            return;
        }

        // Any mode below 2 hands over to the licence check.
        LicenseCheckTask checker = new LicenseCheckTask(this);
        checker.patchMode = downloadMode == 1; //only the patch is missing
        checker.execute();
    }

    /**
     * Each file that is missing or has a wrong length adds engine.mainObbSize to the total, which is
     * returned as a long.
     */
    public final long computeRemainingBytes() {

        // Reads the files in the chosen card's folder, so storageDirs and chosenCard must already
        // be set.
        long remainingSize = 0;

        File file = new File(storageDirs[chosenCard] + mainObbName);
        if (!file.exists() || file.length() != engine.mainObbSize) {
            remainingSize += engine.mainObbSize;
        }

        // With no patch expected, only the main file counts.
        if (patchObbName == null) {
            return remainingSize;
        }

        file = new File(storageDirs[chosenCard] + patchObbName);
        if (!file.exists() || file.length() != 0) {
            remainingSize += engine.mainObbSize;
        }

        return remainingSize;
    }
}
