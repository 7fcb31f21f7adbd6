/*
 * Tests DialogScheduler through the resume and pause of real screens. The tests cover how active
 * time accumulates and how the daily counters stored as strings raise the rate and group prompt
 * flags. They also check the order in which the legitimacy, reading, group and rate prompts show
 * on the settled screen. The scheduler keeps state in static fields, dialogThread and
 * lastCheckTime, and in AdCacheStore. Each test therefore waits for a previous prompt thread to
 * end and resets lastCheckTime first.
 */
package com.lorsalix.myreader.Driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.lorsalix.myreader.Act.ActAbout;
import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestSupport;
import com.lorsalix.myreader.util.AdCacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** DialogScheduler as every screen's resume and pause join it. */
@RunWith(RobolectricTestRunner.class)
public class DialogSchedulerTest extends TestSupport
{
    /**
     * One hour in milliseconds, used for active time amounts and to move a stored time back a day.
     */
    private static final long   HOUR        = 3600 * 1000L;
    private final AdCacheStore  settings    = AdCacheStore.getInstance();

    @Before
    public void firstCheck()
    {
        waitFor(() -> field(DialogScheduler.class, "dialogThread") == null);
        // -1 keeps the next check from being skipped as too soon after the last one.
        setField(DialogScheduler.class, "lastCheckTime", -1L);
    }

    /** Checks again at once, as if 30 s had passed; true when a prompt is on its way. */
    private static boolean check()
    {
        setField(DialogScheduler.class, "lastCheckTime", -1L);
        DialogScheduler.checkShowDialogs();
        // dialogThread is non-null only while a prompt is scheduled.
        return field(DialogScheduler.class, "dialogThread") != null;
    }

    /** The prompt that shows once the top screen has settled. */
    private static Dialog prompt(int textId)
    {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(textId), text(dialog.getWindow().getDecorView(), R.id.tvNoticeText));
        return dialog;
    }

    @Test
    public void activeTimeAddsUpOnceBetweenResumeAndPause() throws Exception
    {
        ActivityController<ActAbout> about = Robolectric.buildActivity(ActAbout.class).setup();
        Thread.sleep(300);
        about.pause();
        long afterPause = settings.getLong("UI.ActiveTimeAmount", 0);
        // The 300 ms between resume and pause is added once; the upper bound catches it being
        // counted twice.
        assertTrue(afterPause >= 300 && afterPause < 1000);

        about.resume();
        Thread.sleep(300);
        check();
        long afterCheck = settings.getLong("UI.ActiveTimeAmount", 0);
        assertTrue(afterCheck - afterPause >= 300);
        about.pause();
        // The check already added the time up to then, so the pause adds less than 200 ms instead
        // of counting the same span again.
        assertTrue(settings.getLong("UI.ActiveTimeAmount", 0) - afterCheck < 200);
    }

    @Test
    public void dailyCountersRaiseTheRateAndGroupPrompts()
    {
        long now = System.currentTimeMillis();
        settings.putBoolean("Share.EnableShowRateDlg", true);
        settings.putBoolean("Share.EnableShowQQGroupDlg", true);
        // The info string has three fields: time, count and flag. From count 8, the first onActive
        // gives 9 and no prompt. The second reaches 10, sets the flag field to 1 and sets
        // NeedShowRateDlg.
        settings.putString("Share.ShowRateDlgInfo", now + ";8;0");
        DialogScheduler.onActive();
        assertFalse(settings.getBoolean("Share.NeedShowRateDlg", false));
        assertTrue(settings.getString("Share.ShowRateDlgInfo", "").endsWith(";9;0"));
        // The group info starts empty, and the first onActive writes count 1.
        assertTrue(settings.getString("Share.ShowQQGroupDlgInfo", "").endsWith(";1;0"));
        DialogScheduler.onActive();
        assertTrue(settings.getBoolean("Share.NeedShowRateDlg", false));
        assertTrue(settings.getString("Share.ShowRateDlgInfo", "").endsWith(";10;1"));
        assertTrue(settings.getBoolean("Share.NeedShowQQGroupDlg", false));

        settings.putBoolean("Share.NeedShowRateDlg", false);
        // A stored time a day old restarts the count at 1 rather than going on to 10.
        settings.putString("Share.ShowRateDlgInfo", (now - 24 * HOUR) + ";9;0");
        DialogScheduler.onActive();
        assertTrue(settings.getString("Share.ShowRateDlgInfo", "").endsWith(";1;0"));
        // A count that does not parse also restarts at 1.
        settings.putString("Share.ShowRateDlgInfo", now + ";nine;0");
        DialogScheduler.onActive();
        assertTrue(settings.getString("Share.ShowRateDlgInfo", "").endsWith(";1;0"));

        // While the rate prompt is disabled, NeedShowRateDlg stays false. Even with RateCount set,
        // the info ends at count 10 with its flag field 0.
        settings.putBoolean("Share.EnableShowRateDlg", false);
        settings.putString("Share.ShowRateDlgInfo", now + ";9;0");
        DialogScheduler.onActive();
        assertFalse(settings.getBoolean("Share.NeedShowRateDlg", false));
        settings.putLong("Share.RateCount", 5);
        DialogScheduler.onActive();
        assertTrue(settings.getString("Share.ShowRateDlgInfo", "").endsWith(";10;0"));
    }

    @Test
    public void legitimacyDialogShowsOnTheSettledScreenAndOpensTheStore()
    {
        settings.putBoolean("UI.NeedShowLegitimacyDlg", true);
        ActAbout about = start(ActAbout.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing shows while the screen is starting; the prompt waits until it has settled.
        assertNull(dialog);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.dlg_notice_text_spymodify), text(dialog.getWindow().getDecorView(), R.id.tvNoticeText));
        // The legitimacy dialog cannot be cancelled, and its flag is cleared as soon as it shows.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(settings.getBoolean("UI.NeedShowLegitimacyDlg", true));
        dialog.findViewById(R.id.btnOK).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(DialogHelper.STORE_URL, store.getDataString());
    }

    @Test
    public void longUseShowsTheReadingNoticeThenTheGroupThenTheRatePrompt()
    {
        // Nine hours of active time with every flag set brings the reading notice first.
        settings.putLong("UI.ActiveTimeAmount", 9 * HOUR);
        settings.putBoolean("Share.ShowDlgReadInDay", true);
        settings.putBoolean("Share.NeedShowQQGroupDlg", true);
        settings.putBoolean("Share.NeedShowRateDlg", true);
        Robolectric.buildActivity(ActBookRead.class, new Intent().putExtra("BookName", "A").putExtra("BookAuthor", "B")).setup();
        prompt(R.string.dlg_notice_text_reading).dismiss();
        assertFalse(settings.getBoolean("Share.ShowDlgReadInDay", true));
        // Showing a prompt records the active time amount in UI.ShowNoticeDlgTime.
        assertTrue(settings.getLong("UI.ShowNoticeDlgTime", 0) >= 9 * HOUR);

        ActAbout about = start(ActAbout.class);
        // Right after a prompt no other is scheduled, because too little active time has passed
        // since UI.ShowNoticeDlgTime; resetting it to 0 lets the group prompt come.
        assertFalse(check());
        settings.putLong("UI.ShowNoticeDlgTime", 0);
        assertTrue(check());
        prompt(R.string.dlg_notice_text_qqgroup).findViewById(R.id.btnOK).performClick();
        // OK raises the group count to 1, clears the group flag and opens a link.
        assertEquals(1, settings.getLong("Share.QQGroupCount", 0));
        assertFalse(settings.getBoolean("Share.NeedShowQQGroupDlg", true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        settings.putLong("UI.ShowNoticeDlgTime", 0);
        // BlockPrompt holds back the rate prompt even though it is due.
        settings.putBoolean("Share.BlockPrompt", true);
        assertFalse(check());
        settings.putBoolean("Share.BlockPrompt", false);
        assertTrue(check());
        prompt(R.string.dlg_notice_text_rate).findViewById(R.id.btnOK).performClick();
        assertEquals(1, settings.getLong("Share.RateCount", 0));
        assertEquals(DialogHelper.STORE_URL, shadowOf(about).getNextStartedActivity().getDataString());

        settings.putLong("UI.ActiveTimeAmount", 7 * HOUR);
        settings.putLong("UI.ShowNoticeDlgTime", 0);
        settings.putBoolean("Share.NeedShowRateDlg", true);
        // At seven hours of active time the pending rate prompt is not scheduled.
        assertFalse(check());
        settings.putLong("UI.ActiveTimeAmount", 9 * HOUR);
        // Called without resetting lastCheckTime, the check runs too soon after the previous one
        // and schedules nothing, even at nine hours.
        DialogScheduler.checkShowDialogs();
        assertNull(field(DialogScheduler.class, "dialogThread"));
    }
}
