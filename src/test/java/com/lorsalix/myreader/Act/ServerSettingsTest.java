/*
 * Runs the bookshelf against a local book server started with its settings file, so the start's
 * settings request fills AdCacheStore before each test. The tests check the tips bar in three
 * cases. The server's notice shows with its link and close button. The default search-engine tip
 * shows when the notice has ended or its end time cannot be read. The disk-space tip shows when
 * storage runs short.
 */
package com.lorsalix.myreader.Act;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestSupport;
import com.lorsalix.myreader.util.AdCacheStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The settings that the server sends at start, and the notice among them, on the shelf's tips bar. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest extends TestSupport
{
    /**
     * AdCacheStore is a singleton, so values the tests write here are the ones each started shelf
     * reads.
     */
    private final AdCacheStore settings = AdCacheStore.getInstance();

    @BeforeClass
    public static void server() throws java.io.IOException
    {
        // Passing true keeps settings.properties in the copied data, so the server answers the
        // settings request.
        startServer(true);
    }

    @Before
    public void settled()
    {
        // One key from the server's settings serves as the sign that they arrived; without this
        // wait the shelf could start before the notice is known.
        waitFor(() -> settings.getString("UI.ShowBookShelfTips", null) != null);
        // Registers ample free space on the files directory so the disk-space tip does not replace
        // the notice; the storage test registers small numbers instead.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 1000000, 1000000);
    }

    private static String tip(ActBookShelf shelf)
    {
        return text(shelf.findViewById(R.id.layoutInfo), R.id.tvDeclare);
    }

    @Test
    public void noticeShowsWithItsLinkUntilClosed()
    {
        assertTrue(settings.getBoolean("Share.EnableShowRateDlg", false));
        assertEquals("2099-12-31 23:59:59", settings.getString("Logic.Notify.EndTime", ""));

        ActBookShelf shelf = start(ActBookShelf.class);
        assertEquals("New chapters are added every Friday.", tip(shelf));
        shelf.findViewById(R.id.tvAction).performClick();
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/notice.html", link.getDataString());

        // Closing the notice drops back to the default tip and records Logic.Notify.IGet, so a
        // freshly started shelf keeps the default tip as well.
        shelf.findViewById(R.id.vClose).performClick();
        assertEquals(string(R.string.label_tips_about_search_engine), tip(shelf));
        assertFalse(settings.getString("Logic.Notify.IGet", "").isEmpty());
        assertEquals(string(R.string.label_tips_about_search_engine), tip(start(ActBookShelf.class)));
    }

    @Test
    public void endedOrUnreadableNoticeShowsTheDefaultTip()
    {
        settings.putString("Logic.Notify.EndTime", "2000-01-01 00:00:00");
        assertEquals(string(R.string.label_tips_about_search_engine), tip(start(ActBookShelf.class)));
        // An end time that does not parse is handled like an ended notice, and its close button is
        // hidden.
        settings.putString("Logic.Notify.EndTime", "soon");
        ActBookShelf shelf = start(ActBookShelf.class);
        assertEquals(string(R.string.label_tips_about_search_engine), tip(shelf));
        assertEquals(View.GONE, shelf.findViewById(R.id.vClose).getVisibility());
    }

    @Test
    public void shortStorageShowsTheDiskSpaceTip()
    {
        // Clearing the notice content leaves only the storage check to decide the tip.
        settings.putString("Logic.Notify.Content", "");
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100, 10, 10);
        assertEquals(string(R.string.toast_lack_disk_space), tip(start(ActBookShelf.class)));
    }
}
