package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixrator.polda5cze.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class DownloaderTest extends EngineTestBase {

    /** Two empty mounted volumes, each with that many free 4 kB blocks (Robolectric keeps their folder). */
    private File[] volumes(int freeBlocks) {
        mountAndAllowStorage();
        ShadowEnvironment.addExternalDir("card1");
        ShadowEnvironment.addExternalDir("card2");
        File[] dirs = app.getObbDirs();
        for (File dir : dirs) {
            dir.mkdirs();
            for (File left : dir.listFiles()) {
                left.delete();
            }
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(dir, 1 << 20, freeBlocks, freeBlocks);
        }
        return dirs;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PSEngine readyScreen(String networkType, int freeBlocks) {
        mountAndAllowStorage();
        network(networkType);
        ShadowStatFs.registerStats(primaryObbDir(), 1 << 20, freeBlocks, freeBlocks);
        return launch();
    }

    @Test
    public void filesOnAVolumeStartTheGameAndStrayFilesAreDeleted() throws Exception {
        File[] dirs = volumes(1 << 19);
        File stray = placeFile(dirs[0], "main.4.com.ixrator.polda5cze.obb", 10);
        File partial = placeFile(dirs[0], mainObbName(), gameId() - 1);
        File tooLong = placeFile(dirs[1], "MAIN.5.COM.IXRATOR.POLDA5CZE.OBB", gameId() + 1);
        placeFile(dirs[1], mainObbName(), gameId());

        PSEngine engine = launch();
        assertFalse(stray.exists());
        assertFalse(tooLong.exists());
        assertTrue(partial.exists());
        assertEquals(dirs[1] + "/" + mainObbName(), ReflectionHelpers.getField(engine.glSurface.renderer, "assetPath"));
        assertEquals(1, engine.getPreferences(Activity.MODE_PRIVATE).getInt("ChosenCard", 0));
    }

    @Test
    public void savedCardThatIsGoneIsReportedAndTheSetupGoesOn() {
        File[] dirs = volumes(1 << 19);
        ShadowEnvironment.setExternalStorageState(dirs[1], Environment.MEDIA_REMOVED);
        app.getSharedPreferences(PSEngine.class.getName(), 0).edit().putInt("ChosenCard", 1).commit();
        network("WIFI");
        PSEngine engine = launch();
        assertEquals(engine.getString(R.string.card_unavailable2) + "'removed'", message(dialog()));
        assertTrue(text(engine, R.id.textReady6).startsWith("SD card 2"));
    }

    @Test
    public void noNetworkShowsTheClosingDialog() {
        mountAndAllowStorage();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PSEngine engine = launch();
        AlertDialog closing = dialog();
        assertEquals(engine.getString(R.string.no_network_hdr), shadowOf(closing).getTitle());
        click(closing, DialogInterface.BUTTON_POSITIVE);
        assertTrue(engine.isFinishing());
    }

    @Test
    public void mobileNetworkWarnsAndShowsTheReadyScreen() {
        PSEngine engine = readyScreen("MOBILE", 1 << 19);
        assertEquals(engine.getString(R.string.no_wifi_hdr), shadowOf(dialog()).getTitle());
        assertEquals("128.0 MB", text(engine, R.id.textReady4));
        assertEquals("2.0 GB", text(engine, R.id.textReady6));
        assertEquals(View.GONE, engine.findViewById(R.id.buttonSD).getVisibility());
    }

    @Test
    public void choosingTheOtherCardUpdatesFreeSpaceAndSize() throws Exception {
        File[] dirs = volumes(1 << 19);
        network("WIFI");
        PSEngine engine = launch();
        assertEquals(engine.getString(R.string.dw_chosen_card), text(engine, R.id.textReady5));
        assertEquals("SD card 1 (2.0 GB free)", text(engine, R.id.textReady6));
        placeFile(dirs[1], mainObbName(), gameId());

        engine.findViewById(R.id.buttonSD).performClick();
        AlertDialog chooser = dialog();
        shadowOf(chooser).clickOnItem(1);
        click(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals("SD card 2 (2.0 GB free)", text(engine, R.id.textReady6));
        assertEquals("0.0 kB", text(engine, R.id.textReady4));
    }

    @Test
    public void downloadReachesTheLicenceCheckWhoseRefusalOffersToTryAgain() throws Exception {
        PSEngine engine = readyScreen("WIFI", 1 << 19);
        engine.findViewById(R.id.buttonReady0).performClick();
        waitFor(() -> dialog() != null);
        AlertDialog refusal = dialog();
        String shown = message(refusal).toString();
        assertTrue(shown, shown.startsWith(engine.getString(R.string.dw_error) + "\n(Not licensed"));

        click(refusal, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != refusal);
        assertEquals(shown, message(dialog()).toString());
    }

    @Test
    public void tooLittleFreeSpaceWarnsBeforeTheDownload() throws Exception {
        PSEngine engine = readyScreen("WIFI", 1000);
        engine.findViewById(R.id.buttonReady0).performClick();
        AlertDialog warning = dialog();
        assertEquals(engine.getString(R.string.no_space_capt), shadowOf(warning).getTitle());

        click(warning, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != warning);
        assertTrue(message(dialog()).toString().startsWith(engine.getString(R.string.dw_error)));
    }

    @Test
    public void unmountedStorageShowsCardUnavailableAndItsButtonFinishes() {
        PSEngine engine = launch();
        AlertDialog unavailable = dialog();
        assertEquals(engine.getString(R.string.card_unavailable) + "'removed'", message(unavailable));
        click(unavailable, DialogInterface.BUTTON_POSITIVE);
        assertTrue(engine.isFinishing());
    }

    @Test
    public void formatSizeShowsOneDecimalAndStepsUpAbove1024() {
        assertEquals("1.5 kB", ObbDownloader.formatSize(1536));
        assertEquals("1024.0 kB", ObbDownloader.formatSize(1024 * 1024));
        assertEquals("1.5 MB", ObbDownloader.formatSize(1536 * 1024));
        assertEquals("3.2 GB", ObbDownloader.formatSize(3L * 1024 * 1024 * 1024 + 200 * 1024 * 1024));
    }

    @Test
    public void progressScreenShowsSizesAndTimeLeft() throws Exception {
        PSEngine engine = readyScreen("WIFI", 1 << 19);
        ObbDownloader downloader = engine.downloader;
        downloader.totalSize = 90000000;
        downloader.speed = 10000;
        ObbDownloader.showProgressScreen(downloader);
        assertEquals("85.8 MB", text(engine, R.id.textView7));
        assertEquals("9.7 kB/s", text(engine, R.id.textView8));
        assertEquals("2:30:00", text(engine, R.id.textView10));

        downloader.speed = 0;
        downloader.updateProgressViews();
        assertEquals(engine.getString(R.string.time_unknown), text(engine, R.id.textView10));
        waitFor(() -> dialog() != null);
    }
}
