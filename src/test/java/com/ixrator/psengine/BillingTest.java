/*
 * Runs the purchase flow that follows a video under Robolectric. An unpaid video end shows the
 * purchase screen with the engine stopped, and Continue, Skip and Retry each lead back to the
 * running game. Info opens a dialog with one button, and a paid game returns straight to play.
 */
package com.ixrator.psengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.ixrator.polda5cze.R;
import com.ixrator.stubs.BillingService;

import org.junit.Test;

import java.time.Duration;

public class BillingTest extends EngineTestBase {

    private PSEngine purchaseScreenAfterVideoEnd() throws Exception {
        PSEngine engine = launchGame();
        playVideo(engine);
        // Advances the main looper 100 ms past the video's length, so the player reports its
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 100));
        return engine;
    }

    private static void assertGameResumed(PSEngine engine) {
        // The game frame exists only while gameView is the content again.
        assertNotNull(engine.findViewById(R.id.gameFrame));
        assertTrue(engine.nativeHelper.running.get());
    }

    @Test
    public void unpaidVideoEndShowsPurchaseScreenAndContinueOrSkipResume() throws Exception {
        PSEngine engine = purchaseScreenAfterVideoEnd();
        assertNull(engine.player);
        // The purchase screen has replaced the game view, and the engine has not been set running.
        assertNull(engine.findViewById(R.id.gameFrame));
        assertFalse(engine.nativeHelper.running.get());
        engine.findViewById(R.id.buttonContinue).performClick();
        assertGameResumed(engine);

        playVideo(engine);
        send(engine, 5, 0);
        engine.findViewById(R.id.buttonSkip).performClick();
        assertGameResumed(engine);
    }

    @Test
    public void buyShowsTheStoreAnswerAndRetryResumes() throws Exception {
        PSEngine engine = purchaseScreenAfterVideoEnd();
        engine.findViewById(R.id.buttonBuy).performClick();
        String answer = ((TextView) engine.findViewById(R.id.purchaseAnswer)).getText().toString();
        // The store's answer is shown exactly as returned, and the game stays unpaid, so Retry is
        // the way back.
        assertEquals(BillingService.purchase(BillingController.FULL_GAME), answer);
        assertFalse(BillingService.isPaid(BillingController.FULL_GAME));
        engine.findViewById(R.id.buttonRetry).performClick();
        assertGameResumed(engine);
    }

    @Test
    public void infoShowsADialogWithOneButton() throws Exception {
        PSEngine engine = purchaseScreenAfterVideoEnd();
        engine.findViewById(R.id.buttonInfo).performClick();
        AlertDialog info = dialog();
        assertTrue(info.isShowing());
        assertEquals(engine.getString(R.string.cancel), info.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Only the positive button is shown, so the dialog has one button.
        assertFalse(info.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(info, DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
    }

    @Test
    public void paidVideoEndLeadsStraightBackToTheGame() throws Exception {
        // Marked paid before launch, so the end of the video skips the purchase screen.
        BillingService.setPaid(true);
        PSEngine engine = purchaseScreenAfterVideoEnd();
        assertNull(engine.player);
        assertGameResumed(engine);
    }
}
