/*
 * Drives ObbDownloader through the activity under Robolectric. The tests cover finding and
 * cleaning expansion files on several volumes, a saved card that is gone, missing network, free
 * space and size texts, and the progress screen. A local HttpServer stands in for the download
 * address, which lets them check resuming with a Range header, a file of another size, a server
 * failure with retry, and cancelling halfway. Storage, network and dialogs come from
 * EngineTestBase helpers.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertArrayEquals;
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
import android.os.Looper;
import android.os.storage.IStorageManager;
import android.view.View;
import android.widget.TextView;

import com.ixrator.polda5cze.R;
import com.ixrator.stubs.ShadowPSEngineRenderer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class DownloaderTest extends EngineTestBase {
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them; each entry is the path followed by the Range header, or null.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds back the second half of /slow until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Releasing the latch first lets a handler still blocked on /slow finish, so stop does not
        // leave it hanging.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves content on this machine at /main (from a Range's start, 206), its first half then the
     * rest once released at /slow, a file of another size at /old, and a failure at /fail.
     */
    private String serve(byte[] content) throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which is read back for
        // the base address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            // Keeps only the digits of the Range header; for example, "bytes=1000-" gives 1000,
            // and no header gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            if (path.equals("/fail")) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                // For /old, the end index runs one past the content, which pads a zero byte, so
                // 5000 bytes are served as 5001. A start of 1000 on 5000 bytes leaves 4000 bytes.
                byte[] body = Arrays.copyOfRange(content, from, content.length + (path.equals("/old") ? 1 : 0));
                // Any Range header gets 206 with the remaining length, and a plain request gets
                // 200.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (path.equals("/slow")) {
                        out.write(body, 0, body.length / 2);
                        out.flush();
                        // The flush makes the first half reach the client before the handler
                        // waits, so the app can show partial progress.
                        release.await();
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    } else {
                        out.write(body);
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            exchange.close();
        });
        server.start();
        // Returns the base address, and tests append /main, /old, /fail or /slow to it.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Two empty mounted volumes, each with that many free 4 kB blocks (Robolectric keeps their folder). */
    private File[] volumes(int freeBlocks) {
        // Deletes leftovers because Robolectric keeps the folders between tests. Each volume
        // reports 1<<20 blocks in total and freeBlocks free; for example, 1<<19 free blocks of 4
        // kB give 2 GB, which shows as "2.0 GB free".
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
        // Only the primary OBB folder gets free-space figures here.
        ShadowStatFs.registerStats(primaryObbDir(), 1 << 20, freeBlocks, freeBlocks);
        return launch();
    }

    @Test
    public void filesOnAVolumeStartTheGameAndStrayFilesAreDeleted() throws Exception {
        // An older-version name and an uppercase name of the wrong size are expected to be
        // deleted. A file one byte short is kept, so the download can resume from it. The whole
        // file on card 2 wins, and its index 1 is saved as ChosenCard.
        File[] dirs = volumes(1 << 19);
        File stray = placeFile(dirs[0], "main.4.com.ixrator.polda5cze.obb", 10);
        File partial = placeFile(dirs[0], mainObbName(), mainObbSize() - 1);
        File tooLong = placeFile(dirs[1], "MAIN.5.COM.IXRATOR.POLDA5CZE.OBB", mainObbSize() + 1);
        placeFile(dirs[1], mainObbName(), mainObbSize());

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
        // The saved card 2 is reported as removed, yet the ready screen still names it.
        ShadowEnvironment.setExternalStorageState(dirs[1], Environment.MEDIA_REMOVED);
        app.getSharedPreferences(PSEngine.class.getName(), 0).edit().putInt("ChosenCard", 1).commit();
        network("WIFI");
        PSEngine engine = launch();
        assertEquals(engine.getString(R.string.card_unavailable2) + "'removed'", message(dialog()));
        assertTrue(text(engine, R.id.textReady6).startsWith("SD card 2"));
    }

    @Test
    public void savedCardWithNoObbFolderIsReportedAndTheFirstCardIsUsed() throws Exception {
        // Every call to the "mount" storage service throws, so the storage manager cannot be asked
        // about volumes.
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, (IStorageManager) Proxy.newProxyInstance(
                IStorageManager.class.getClassLoader(), new Class<?>[] {IStorageManager.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("no storage service");
                }));
        File blocked = volumes(1 << 19)[1].getParentFile();
        new File(blocked, app.getPackageName()).delete();
        blocked.delete();
        // A plain file where card 2's parent folder was means the OBB folder cannot exist there.
        // It is deleted in the finally block, so other tests see a clean folder.
        blocked.createNewFile();
        app.getSharedPreferences(PSEngine.class.getName(), 0).edit().putInt("ChosenCard", 1).commit();
        network("WIFI");
        PSEngine engine;
        try {
            engine = launch();
        } finally {
            blocked.delete();
        }
        assertEquals(engine.getString(R.string.card_unavailable2) + " 'NOT EXISTS'", message(dialog()));
        assertEquals("SD card (2.0 GB free)", text(engine, R.id.textReady6));
    }

    @Test
    public void aMainFileOverAGigabyteWithAPatchAddsUpWithoutOverflow() {
        PSEngine engine = readyScreen("WIFI", 1 << 19);
        // The shown 2.8 GB is about 3.0e9 bytes, beyond int's 2147483647, so the total only comes
        // out right when the sizes are added as long.
        engine.mainObbSize = 1500000000;
        engine.startMode = 0;
        engine.downloader.checkStorageAndStart();
        assertEquals("2.8 GB", text(engine, R.id.textReady4));
    }

    @Test
    public void noNetworkShowsTheClosingDialog() {
        mountAndAllowStorage();
        // No active network shows the closing dialog, and its positive button finishes the
        // activity.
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
        // With only the primary volume there is no card to choose, so the SD button is hidden.
        assertEquals(View.GONE, engine.findViewById(R.id.buttonSD).getVisibility());
    }

    @Test
    public void choosingTheOtherCardUpdatesFreeSpaceAndSize() throws Exception {
        File[] dirs = volumes(1 << 19);
        network("WIFI");
        PSEngine engine = launch();
        assertEquals(engine.getString(R.string.dw_chosen_card), text(engine, R.id.textReady5));
        assertEquals("SD card 1 (2.0 GB free)", text(engine, R.id.textReady6));
        // The whole file is placed on card 2 after launch, so choosing that card drops the size
        // left to download to 0.0 kB.
        placeFile(dirs[1], mainObbName(), mainObbSize());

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
        // The licensing stub refuses, so the error text carries "Not licensed". Its positive
        // button repeats the check, and the same message comes back.
        engine.findViewById(R.id.buttonReady0).performClick();
        waitFor(() -> dialog() != null);
        AlertDialog refusal = dialog();
        String shown = message(refusal).toString();
        assertTrue(shown, shown.startsWith(engine.getString(R.string.dw_error) + "\n(Not licensed"));

        click(refusal, DialogInterface.BUTTON_POSITIVE);
        // Waits for a new dialog object, because the retry replaces the refusal dialog.
        waitFor(() -> dialog() != refusal);
        assertEquals(shown, message(dialog()).toString());
    }

    @Test
    public void tooLittleFreeSpaceWarnsBeforeTheDownload() throws Exception {
        // 1000 free blocks of 4 kB are about 3.9 MB, well under the 128 MB to download, so the
        // warning appears; going on anyway opens the progress screen and ends in the download
        // error.
        PSEngine engine = readyScreen("WIFI", 1000);
        engine.findViewById(R.id.buttonReady0).performClick();
        AlertDialog warning = dialog();
        assertEquals(engine.getString(R.string.no_space_capt), shadowOf(warning).getTitle());

        click(warning, DialogInterface.BUTTON_POSITIVE);
        assertEquals("128.0 MB", text(engine, R.id.textView7));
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
        // Sizes step up a unit only above 1024 of the lower one, so 1024*1024 bytes stays "1024.0
        // kB". 3 GB plus 200 MB is 3.195 GB, shown as "3.2 GB".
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
        // 90,000,000 bytes at 10,000 bytes per second leave 9000 s, shown as 2:30:00.
        assertEquals("2:30:00", text(engine, R.id.textView10));

        downloader.speed = 0;
        downloader.updateProgressViews();
        assertEquals(engine.getString(R.string.time_unknown), text(engine, R.id.textView10));
        // Waits for the dialog from the check that the screen started, so that work ends inside
        // the test.
        waitFor(() -> dialog() != null);
    }

    @Test
    public void grantedDownloadGoesOnFromThePartialFileAndStartsTheGame() throws Exception {
        byte[] content = new byte[5000];
        new Random(1).nextBytes(content);
        // The first 1000 bytes are zeroed to match the 1000-byte partial file that placeFile
        // creates, so comparing the whole file checks the resumed bytes.
        Arrays.fill(content, 0, 1000, (byte) 0);
        String address = serve(content);
        File main = placeFile(primaryObbDir(), mainObbName(), 1000);
        PSEngine engine = readyScreen("WIFI", 1 << 19);
        engine.mainObbSize = content.length;
        engine.findViewById(R.id.buttonReady0).performClick();
        assertEquals("128.0 MB", text(engine, R.id.textView7));
        assertEquals(engine.getString(R.string.cancel), text(engine, R.id.button1));
        TextView downloaded = engine.findViewById(R.id.textView5);
        waitFor(() -> dialog() != null);
        assertTrue(message(dialog()).toString().contains("Not licensed"));

        // Stands in for a granted licence that carries the address, which makes the task download.
        engine.downloader.onStatusChanged(DownloadStatus.SUCCESS, null, address + "/main");
        waitFor(() -> engine.glSurface != null);
        // A single request, starting at byte 1000, shows that the partial file was resumed rather
        // than fetched again.
        assertEquals(Arrays.asList("/main bytes=1000-"), requests);
        assertArrayEquals(content, Files.readAllBytes(main.toPath()));
        // 5000 bytes downloaded show as 4.9 kB.
        assertEquals("4.9 kB", downloaded.getText().toString());
        display(engine).onSurfaceCreated(null, null);
        assertEquals(main.getPath(), ShadowPSEngineRenderer.initArguments.get(0));
    }

    @Test
    public void aFileOfAnotherSizeIsOutOfDateAndAFailureOffersToTryAgain() throws Exception {
        String address = serve(new byte[5000]);
        PSEngine engine = readyScreen("WIFI", 1 << 19);
        engine.mainObbSize = 5000;
        engine.downloader.onStatusChanged(DownloadStatus.SUCCESS, null, address + "/old");
        waitFor(() -> dialog() != null);
        AlertDialog outOfDate = dialog();
        // The 5001 bytes offered differ from the expected 5000, so the version is reported out of
        // date before any file is written.
        assertEquals(engine.getString(R.string.dw_inactual), message(outOfDate));
        assertFalse(new File(primaryObbDir(), mainObbName()).exists());

        engine.downloader.onStatusChanged(DownloadStatus.SUCCESS, null, address + "/fail");
        waitFor(() -> dialog() != outOfDate);
        AlertDialog failed = dialog();
        // The server's 500 makes reading the response fail, and the error text carries the code.
        // The positive button retries the same address, and the requests carry no Range because no
        // partial file exists.
        assertTrue(message(failed).toString().contains("500"));
        click(failed, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != failed);
        assertEquals(Arrays.asList("/old null", "/fail null", "/fail null"), requests);
    }

    @Test
    public void cancelDuringTheDownloadFinishesAndKeepsThePartialFile() throws Exception {
        String address = serve(new byte[5000]);
        PSEngine engine = readyScreen("WIFI", 1 << 19);
        engine.mainObbSize = 5000;
        // Setting downloadUrl directly makes the task download at once, without asking for the
        // licence.
        engine.downloader.downloadUrl = address + "/slow";
        ObbDownloader.showProgressScreen(engine.downloader);
        // 2.4 kB is the first 2500 bytes, so the download is waiting on the held-back second half.
        waitFor(() -> text(engine, R.id.textView5).equals("2.4 kB"));
        // Cancel finishes the activity, so the read loop stops and the finishing activity
        // suppresses the result dialog.
        engine.findViewById(R.id.button1).performClick();
        assertTrue(engine.isFinishing());

        release.countDown();
        // The sleep gives the background task time to end, and idling the main looper then runs
        // its onPostExecute.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first half was written, and the partial file is kept for a later resume.
        assertEquals(2500, new File(primaryObbDir(), mainObbName()).length());
        assertEquals(null, dialog());
    }
}
